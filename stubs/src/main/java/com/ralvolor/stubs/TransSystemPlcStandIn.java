// Stands in for the PLC of a transport system (SsXt) on a serial port: it opens the far end of a
// virtual serial pair (socat) and speaks SsXt's '(' … ')' telegrams. The status telegram is laid
// out by the <message> of the <transSystem> in the server XML whose <commPort> is the WCS's end of
// the pair: '(' + '1' + each <byte field owner step> in turn + ')'. Each owner's fields start as no
// goods ('0'), idle ('0'), online status '2' and job number 0000. A command telegram ([2] command,
// [3..6] job number, [7] the requesting device's address, [8] the target address) gives both
// devices the job number and carries the pallet: after two seconds the requesting device reports
// no goods and the target reports goods ('1'). set(owner, field, value) sets a field by hand (a
// button pressed, goods put down). It reports every second.
package com.ralvolor.stubs;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

public class TransSystemPlcStandIn extends Thread {
	private final String port;
	private final OutputStream out;
	private final List<String[]> parts = new ArrayList<>(); // {owner, field, step}
	private final Map<Integer, String> owners = new HashMap<>(); // address → device id
	private final Map<String, String> values = new HashMap<>(); // "owner.field" → value

	/** Opens the stand-in's end (port) of a serial pair for the transSystem of the server XML whose
	 * commPort is the WCS's end (wcsPort). */
	public TransSystemPlcStandIn(String port, File serverXml, String wcsPort) throws Exception {
		super("transport system PLC stand-in " + port);
		this.port = port;
		NodeList systems = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml).getElementsByTagName("transSystem");
		for (int i = 0; i < systems.getLength(); i++) {
			Element sys = (Element) systems.item(i);
			NodeList ports = sys.getElementsByTagName("commPort");
			if (ports.getLength() == 0 || !((Element) ports.item(0)).getAttribute("defaultConnectionString").equals(wcsPort))
				continue;
			NodeList all = sys.getElementsByTagName("*");
			for (int j = 0; j < all.getLength(); j++) {
				Element e = (Element) all.item(j);
				if (e.getTagName().equals("byte"))
					parts.add(new String[] {e.getAttribute("owner"), e.getAttribute("field"), e.getAttribute("step").isEmpty() ? "1" : e.getAttribute("step")});
				else if (!e.getAttribute("address").isEmpty())
					owners.put(Integer.parseInt(e.getAttribute("address")), e.getAttribute("id"));
			}
		}
		out = new FileOutputStream(port);
		setDaemon(true);
		Thread reader = new Thread(this::read, getName() + " reader");
		reader.setDaemon(true);
		reader.start();
	}

	public synchronized void set(String owner, String field, String value) {
		values.put(owner + "." + field, value);
		notifyAll();
	}

	public void run() {
		try {
			while (true) {
				StringBuilder t = new StringBuilder("(1");
				synchronized (this) {
					for (String[] p : parts) {
						int step = Integer.parseInt(p[2]);
						String v = values.getOrDefault(p[0] + "." + p[1], p[1].equals("jobNo") ? "0" : p[1].equals("status") ? "2" : "0");
						if (p[1].equals("jobNo"))
							v = String.format("%0" + step + "d", Integer.parseInt(v));
						t.append((v + "0".repeat(step)), 0, step);
					}
					out.write(t.append(')').toString().getBytes("ISO-8859-1"));
					out.flush();
					Thread.sleep(200); // a pause ends a telegram on a serial line
					wait(800);
				}
			}
		} catch (InterruptedException | IOException e) {
			System.out.println(getName() + ": " + e);
		}
	}

	private void read() {
		StackerPlcStandIn.read(getName(), port, this::command);
	}

	private void command(String t) {
		String job = String.valueOf(Integer.parseInt("0" + t.substring(3, 7).replaceAll("\\D", "")));
		String from = owners.get((int) t.charAt(7)), to = owners.get((int) t.charAt(8));
		System.out.println(getName() + ": command " + (int) t.charAt(2) + " job " + job + " from " + from + " to " + to);
		set(from, "jobNo", job);
		set(to, "jobNo", job);
		new Thread(() -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
			set(from, "avail", "0");
			set(to, "avail", "1");
		}).start();
	}
}
