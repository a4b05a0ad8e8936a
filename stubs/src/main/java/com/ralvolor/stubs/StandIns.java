// Starts every host stand-in on the addresses the shipped configuration names (README, Stand-ins),
// the OPC bridge included, and takes commands on the console: scan CODE | rfid TAG,TAG,… |
// io PORT BITS|- | xt OWNER FIELD VALUE | qintian TEXT | agv rfid ADDRESS | agv door ADDRESS | agv duplex IKEY | wms key=value;… |
// wms @FILE | opc ITEM=VALUE …. The serial pairs /tmp/wcs/ttyX ↔ /tmp/wcs/ttyX-sim must exist
// (stubs/standins makes them with socat and starts this).
// Usage: StandIns [server XML, default com/src/main/webapp/WEB-INF/server.xml]
package com.ralvolor.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

public class StandIns {
	public static final int OPC = 4840, MES = 18080, WMS = 18090, AGV = 19100, AGV_CAR = 1, AGV_DUPLEX = 19101, AGV_DUPLEX_CAR = 2, QINTIAN = 17000, RFID = 60000, UDP_IO = 6936;
	public static final int[] MODBUS = {1502, 1503, 502};
	public static final String TTY = "/tmp/wcs/tty", DDJ = "DDJ1", XT = "XT1", SCAN = "SCAN1", LED = "LED1";

	public static void main(String[] args) throws Exception {
		File xml = new File(args.length > 0 ? args[0] : "com/src/main/webapp/WEB-INF/server.xml");
		Map<Integer, RemoteIoModbusStandIn> io = new HashMap<>();
		OpcBridgeStandIn opc = new OpcBridgeStandIn(OPC);
		MesStandIn.start(MES);
		WmsStandIn wms = new WmsStandIn(WMS, xml.exists() ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement().getAttribute("cells") : "");
		AgvServerStandIn agv = new AgvServerStandIn(AGV, AGV_CAR);
		agv.start();
		AgvServerStandIn duplex = new AgvServerStandIn(AGV_DUPLEX, AGV_DUPLEX_CAR);
		duplex.start();
		QintianPcStandIn qintian = new QintianPcStandIn(QINTIAN, "PC01");
		qintian.start();
		RfidReaderStandIn rfid = new RfidReaderStandIn(RFID);
		rfid.start();
		new RemoteIoUdpStandIn(UDP_IO).start();
		for (int port : MODBUS) {
			io.put(port, new RemoteIoModbusStandIn(port));
			io.get(port).start();
		}
		new StackerPlcStandIn(TTY + DDJ + "-sim").start();
		TransSystemPlcStandIn xt = xml.exists() ? new TransSystemPlcStandIn(TTY + XT + "-sim", xml, TTY + XT) : null;
		if (xt != null)
			xt.start();
		else
			System.out.println("no " + xml + ": the transport system PLC stand-in is not started");
		ScannerStandIn scanner = new ScannerStandIn(TTY + SCAN + "-sim");
		new LedControllerStandIn(TTY + LED + "-sim").start();
		System.out.println("stand-ins up: OPC bridge " + OPC + ", MES " + MES + ", WMS " + WMS + ", AGV server " + AGV + ", duplex AGV server " + AGV_DUPLEX + ", Qintian PC " + QINTIAN + ", RFID " + RFID
				+ ", UDP I/O " + UDP_IO + ", Modbus I/O " + io.keySet() + ", serial " + TTY + "{" + DDJ + "," + XT + "," + SCAN + "," + LED + "}");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 2);
			String rest = w.length > 1 ? w[1] : "";
			try {
				switch (w[0]) {
				case "scan" -> scanner.scan(rest);
				case "rfid" -> rfid.setTags(rest);
				case "qintian" -> qintian.report(rest);
				case "agv" -> {
					if (rest.startsWith("duplex"))
						duplex.duplex(Integer.parseInt(rest.substring(6).trim()));
					else if (rest.startsWith("door"))
						agv.door = Integer.parseInt(rest.substring(4).trim());
					else
						agv.rfidGate = Integer.parseInt(rest.replace("rfid", "").trim());
				}
				case "io" -> io.get(Integer.valueOf(rest.split(" ")[0])).setInputs(rest.endsWith("-") ? null : Integer.valueOf(rest.split(" ")[1], 2));
				case "xt" -> xt.set(rest.split(" ")[0], rest.split(" ")[1], rest.split(" ")[2]);
				case "wms" -> {
					for (String l : rest.startsWith("@") ? Files.readAllLines(new File(rest.substring(1)).toPath()) : java.util.List.of(rest))
						if (!l.isBlank())
							wms.give(l);
				}
				case "opc" -> {
					Map<String, Integer> changes = new HashMap<>();
					for (String one : rest.split("\\s+"))
						changes.put(one.split("=")[0], Integer.valueOf(one.split("=")[1]));
					opc.set(changes);
				}
				case "" -> { }
				default -> System.out.println("commands: scan CODE | rfid TAG,TAG | io PORT BITS|- | xt OWNER FIELD VALUE | qintian TEXT | agv rfid ADDRESS | agv door ADDRESS | agv duplex IKEY | wms key=value;… | wms @FILE | opc ITEM=VALUE …");
				}
			} catch (Exception e) {
				System.out.println(line + ": " + e);
			}
		}
		Thread.currentThread().join(); // console closed: keep serving
	}
}
