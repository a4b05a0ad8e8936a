// Use: WcsRun.call(99, opr, param) asserts success and gives the answer (WcsRun.request for the
// ObjectFromServlet); WcsRun.type("xt ST1 store 1") types on the stand-ins' console; int m = WcsRun.mark(),
// then WcsRun.await(m, "text") waits for a stand-in (or the WCS) to print text on System.out.
// The first use starts, once per test JVM: the serial pairs (socat), every stand-in (StandIns), and
// WMCSServer in embedded Jetty on the shipped web.xml and server.xml (or the system property wcs.serverXml), data
// and log under <build dir>/wcs, debug 2.
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ralvolor.stubs.StandIns;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Device;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public class WcsRun {
	static final String CONF = "../com/src/main/webapp/WEB-INF/", SERVER = CONF + System.getProperty("wcs.serverXml", "server.xml");
	static final StringBuffer out = new StringBuffer();
	static PrintStream console;
	static RemoteAccesser wcs;
	static File dir; // data and log of the WCS

	static synchronized void start() throws Exception {
		if (wcs != null)
			return;
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				stdout.write(b, off, len);
				out.append(new String(b, off, len, StandardCharsets.UTF_8));
			}
		}, true, StandardCharsets.UTF_8));
		List<Process> socat = new ArrayList<>();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> socat.forEach(Process::destroy)));
		new File("/tmp/wcs").mkdirs();
		for (String tty : new String[] { StandIns.DDJ, StandIns.XT, StandIns.SCAN, StandIns.LED })
			socat.add(new ProcessBuilder("socat", "pty,raw,echo=0,ignoreeof,link=" + StandIns.TTY + tty, "pty,raw,echo=0,ignoreeof,link=" + StandIns.TTY + tty + "-sim")
					.inheritIO().start());
		for (String tty : new String[] { StandIns.DDJ, StandIns.XT, StandIns.SCAN, StandIns.LED })
			while (!new File(StandIns.TTY + tty + "-sim").exists())
				Thread.sleep(100);
		Pipe pipe = Pipe.open();
		console = new PrintStream(Channels.newOutputStream(pipe.sink()), true, StandardCharsets.UTF_8);
		System.setIn(Channels.newInputStream(pipe.source()));
		int m = out.length();
		Thread standIns = new Thread(() -> {
			try {
				StandIns.main(new String[] { SERVER });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "stand-ins");
		standIns.setDaemon(true);
		standIns.start();
		await(m, "stand-ins up");
		dir = new File(new File(WcsRun.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "wcs");
		if (dir.exists())
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		dir.mkdirs();
		System.setProperty("derby.stream.error.file", dir + "/derby.log");
		String[] params = { "fileStockXml.client", CONF + "client.xml", "fileStockXml.server", SERVER, "log.path", dir + "/log", "inventoryDataStoreDir",
				dir + "/data", "db.url", "jdbc:derby:" + dir + "/data/jkgl;create=true", "debug", "2" };
		StringBuilder override = new StringBuilder("<web-app><servlet><servlet-name>WMCSServer</servlet-name>");
		for (int i = 0; i < params.length; i += 2)
			override.append("<init-param><param-name>" + params[i] + "</param-name><param-value>" + params[i + 1] + "</param-value></init-param>");
		Files.writeString(new File(dir, "override.xml").toPath(), override + "</servlet></web-app>");
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext app = new WebAppContext("../com/src/main/webapp", "/");
		app.setOverrideDescriptor(dir + "/override.xml");
		// a class loader of its own, as a container loads it: other tests' JkManager.devices, RemoteAccesser and
		// HttpClientUtil settings stay apart from the WCS's
		app.setExtraClasspath(new File(WMCSServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
			}
		}));
		RemoteAccesser.setUser("");
		wcs = new RemoteAccesser("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/WMCSServer");
		for (int i = 0; i < 100 && !((Device[]) call(99, 1, new Object[] { "DDJ1" }))[0].isOnline(); i++)
			Thread.sleep(100); // ready once the stacker's first telegram is in
	}

	static void up() {
		try {
			start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static ObjectFromServlet request(int catalog, int opr, Object param) {
		up();
		return wcs.commitRequestInternal(catalog, opr, param, false);
	}

	public static Object call(int catalog, int opr, Object param) {
		ObjectFromServlet ofs = request(catalog, opr, param);
		assertTrue(ofs.isSuccess(), () -> catalog + "/" + opr + ": " + ofs.getReturnedValue());
		return ofs.getReturnedValue();
	}

	/** A line on the stand-ins' console (README, Stand-ins), carried out before this returns. */
	public static void type(String line) {
		int m = mark();
		console.println(line);
		console.println("?"); // the console answers with its usage line once the line before is done
		try {
			await(m, "commands:");
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the WCS logged (log.path) so far. */
	public static String log() {
		StringBuilder all = new StringBuilder();
		try {
			for (File f : new File(dir, "log").listFiles((d, name) -> name.startsWith("WMCSServer")))
				all.append(Files.readString(f.toPath()));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return all.toString();
	}

	/** Where System.out stands now. */
	public static int mark() {
		up();
		return out.length();
	}

	/** What was printed since mark, once it holds text (waits up to 10 s). */
	public static String await(int mark, String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (out.indexOf(text, mark) >= 0)
				return out.substring(mark);
		return fail("not printed within 10 s: " + text + "\n" + out.substring(mark));
	}
}
