/*
 * Runs a ZCSecureServlet subclass in an embedded Jetty and sends RemoteAccesser requests to it.
 * The subclass lets only the empty user through without logging in, accepts only the password
 * "secret", and answers every other request with its opr. The tests check that an unreachable
 * server comes back as an unsuccessful result rather than an exception, and that any other user
 * must log in first. The context has sessions enabled, and the tests expect a successful login to
 * carry over to the accesser's later requests.
 */
package com.solrinix.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrinix.servlet.ZCSecureServlet;

import java.io.File;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RemoteAccesser与ZCSecureServlet(在嵌入的Jetty中)之间的请求 */
class RemoteAccesserTest {
	@TempDir
	static File logDir;
	static Server server;
	static String url;

	/**
	 * Public and static so that Jetty can create it from its class.
	 */
	public static class TestServlet extends ZCSecureServlet {
		@Override
		protected boolean exceptUser(String user, String ip) {
			return "".equals(user);
		}

		@Override
		protected Object login(HttpServletRequest req, int opr, Object param, String user, String ip) throws Exception {
			if (!"secret".equals(param))
				throw new IllegalAccessException("wrong password");
			return Boolean.TRUE;
		}

		@Override
		protected Object getObject2Applet(int catalog, int opr, Object param, String user, String ip, HttpServletResponse res) {
			return opr;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = context.addServlet(TestServlet.class, "/wms");
		// The servlet reads log.path as an init parameter; here it points into the temporary
		// folder.
		holder.setInitParameter("log.path", logDir.getPath());
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/wms";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void unreachableServerComesBackAsMessage() {
		// Nothing listens on port 1, so the connection fails; the failure comes back as an
		// unsuccessful result whose text names ConnectException.
		ObjectFromServlet ofs = new RemoteAccesser("http://127.0.0.1:1/none").commitRequestInternal(100, 1, null, false);
		assertFalse(ofs.isSuccess());
		assertTrue(((String) ofs.getReturnedValue()).contains("ConnectException"));
	}

	@Test
	void otherUserMustLogIn() {
		// setUser is static, so this user applies to every RemoteAccesser made afterwards.
		RemoteAccesser.setUser("operator");
		RemoteAccesser accesser = new RemoteAccesser(url);
		assertFalse(accesser.commitRequestInternal(100, 1, null, false).isSuccess());
		// Catalog 0 carries the login, with the password as param; "guess" makes login throw, so
		// the request fails.
		assertFalse(accesser.commitRequestInternal(0, 1, "guess", false).isSuccess());
		assertTrue(accesser.commitRequestInternal(0, 1, "secret", false).isSuccess());
		assertTrue(accesser.commitRequestInternal(100, 1, null, false).isSuccess());
	}
}
