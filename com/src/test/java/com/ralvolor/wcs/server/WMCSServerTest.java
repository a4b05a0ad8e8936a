/*
 * Runs the web application from src/main/webapp in an embedded Jetty, with init parameters that
 * point its configuration, logs, data store and Derby database into a temporary folder. Every test
 * goes through one RemoteAccesser to /WMCSServer, except the access-right test, which writes raw
 * HTTP from a chosen local address. The server is started once for the class. The last test stops
 * and restarts it to check that instructions and device data survive. Because of that restart, the
 * connector's port is pinned after the first start so the accesser's URL stays valid.
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped web application (src/main/webapp) in Jetty, each start in a class loader of its own as
 * a container loads it; the folders are this test's and the devices stay unconnected.
 */
class WMCSServerTest {
	@TempDir
	static File dir;
	static Server server;
	static RemoteAccesser wcs;

	@BeforeAll
	static void start() throws Exception {
		// Sends Derby's error log into the temporary folder.
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		File conf = new File(dir, "conf");
		new File(conf, "client.d").mkdirs();
		// client.xml is copied so that client_90.xml, client.d and secret.xml can sit at known
		// places relative to it.
		Files.copy(new File("src/main/webapp/WEB-INF/client.xml").toPath(), new File(conf, "client.xml").toPath());
		Files.writeString(new File(conf, "client_90.xml").toPath(), "<stock rotation=\"90\"/>");
		Files.writeString(new File(dir, "secret.xml").toPath(), "<secret/>");
		String[] params = { "fileStockXml.client", conf + "/client.xml", "fileStockXml.server", "src/main/webapp/WEB-INF/server.xml", "log.path", dir + "/log", "inventoryDataStoreDir",
				dir + "/data", "db.url", "jdbc:derby:" + dir + "/jkgl;create=true", "connect_device_on_startup", "false", "validClients", "127.0.0.1, 127.0.0.20" };
		StringBuilder override = new StringBuilder("<web-app><servlet><servlet-name>WMCSServer</servlet-name>");
		for (int i = 0; i < params.length; i += 2)
			override.append("<init-param><param-name>" + params[i] + "</param-name><param-value>" + params[i + 1] + "</param-value></init-param>");
		Files.writeString(new File(dir, "override.xml").toPath(), override + "</servlet></web-app>");
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setOverrideDescriptor(dir + "/override.xml");
		// Adds the location WMCSServer was loaded from to the web application's class path, so the
		// webapp's own class loader loads those classes.
		app.setExtraClasspath(new File(WMCSServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		// An exception while the webapp starts then fails server.start() instead of leaving an
		// unavailable servlet behind.
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		ServerConnector connector = (ServerConnector) server.getConnectors()[0];
		// Port 0 picks a free port, and a restart would pick another; fixing the one picked keeps
		// it the same after the restart.
		connector.setPort(connector.getLocalPort()); // the same port after a restart
		RemoteAccesser.setUser("");
		wcs = new RemoteAccesser("http://127.0.0.1:" + connector.getPort() + "/WMCSServer");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Fails the test, with the returned value as the message, unless the request succeeded.
	 */
	static Object call(int catalog, int opr, Object param) {
		ObjectFromServlet ofs = wcs.commitRequestInternal(catalog, opr, param, false);
		assertTrue(ofs.isSuccess(), () -> "" + ofs.getReturnedValue());
		return ofs.getReturnedValue();
	}

	/**
	 * Catalog 99, opr 0 with a rotation suffix answers an array whose first item is the layout
	 * Element.
	 */
	static Element layout(String rotation) {
		return (Element) ((Object[]) call(99, 0, rotation))[0];
	}

	@Test
	void layoutWithAccessRightAndRotations() {
		Object[] answer = (Object[]) call(99, 0, null);
		assertEquals("stock", ((Element) answer[0]).getTagName());
		assertEquals("true", ((Element) answer[0]).getAttributeValue("hasScreens"));
		assertEquals(Boolean.TRUE, answer[1]);
		assertEquals("90", layout("_90").getAttributeValue("rotation"));
		// A suffix that climbs out of conf must still give the stock layout, not the <secret/>
		// root of secret.xml.
		assertEquals("stock", layout(".d/../../secret").getTagName());
	}

	@Test
	void accessRightOnlyForListedAddresses() throws Exception {
		// a client at 127.0.0.2: a part of the listed 127.0.0.20, not listed itself
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The request body is written by hand (catalog, opr, a null param and an empty string) so
		// that the socket can bind its local end to 127.0.0.2.
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeInt(99);
			out.writeInt(0);
			out.writeObject(null);
			out.writeObject("");
		}
		int port = ((ServerConnector) server.getConnectors()[0]).getPort();
		try (Socket client = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0)) {
			client.getOutputStream().write(("POST /WMCSServer HTTP/1.0\r\nContent-Type: " + RemoteAccesser.CONTENT_TYPE + "\r\nContent-Length: " + body.size() + "\r\n\r\n").getBytes());
			body.writeTo(client.getOutputStream());
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			// Reads the header one byte at a time up to the blank line, so the rest of the stream
			// is exactly the serialized ObjectFromServlet.
			while (head.indexOf("\r\n\r\n") < 0)
				head.append((char) in.read());
			ObjectFromServlet ofs = (ObjectFromServlet) new ObjectInputStream(in).readObject();
			assertEquals(Boolean.FALSE, ((Object[]) ofs.getReturnedValue())[1]);
		}
	}

	@Test
	void runLogSearched() {
		// Makes a request whose log line contains "99/0 _searched".
		call(99, 0, "_searched");
		// Opr 64 searches today's run log for that text; only this request uses the param
		// "_searched", so exactly one line should match.
		String found = (String) call(99, 64, new Object[] { null, Calendar.getInstance(), "99/0 _searched" });
		assertEquals(1, found.split(System.lineSeparator()).length, found);
	}

	@Test
	void invalidCatalogRefused() {
		ObjectFromServlet ofs = wcs.commitRequestInternal(7, 0, null, false);
		assertFalse(ofs.isSuccess());
		assertEquals("java.lang.RuntimeException: invalid catalog", ofs.getReturnedValue());
	}

	@Test
	void instructionsAndDeviceStatesComeBackAfterRestart() throws Exception {
		Instruction order = new Instruction();
		order.setType("专机");
		order.setProducer("FH630JT1");
		order.setMesNO("M-restart");
		// a MES work order is kept and sent to the machine (JkManager.putInstruction)
		assertTrue(wcs.commitRequestInternal(99, 5, new Object[] { order, "" }, false).isSuccess());
		// Sets palletNo on ST1, to be read back after the restart.
		call(99, 3, new Object[] { "ST1", "set{palletNo:P-restart}" });
		// Stopping and starting the same Server reloads the webapp, so only data it persisted can
		// come back.
		server.stop();
		server.start();
		// _status.dat lies in the inventoryDataStoreDir given above.
		assertTrue(new File(dir, "data/_status.dat").exists());
		assertTrue(((List<Instruction>) call(99, 4, null)).stream().anyMatch(x -> "M-restart".equals(x.getMesNO())));
		// Opr 49 reads back the value set through opr 3 before the restart.
		assertEquals("P-restart", call(99, 49, new Object[] { "ST1", null }));
	}
}
