// Stands in for the WMS that the WCS reaches through RemoteAccesser (wms.serverName): an HTTP POST
// carrying writeInt(catalog), writeInt(opr), writeObject(param), writeObject(user), answered by one
// serialized ObjectFromServlet, as ZCSecureServlet does. It hands out the instructions it was
// given (give(): "key=value;…" lines typed on the console or read from a file, keys being
// Instruction's setters or public fields, cells as kwbh) to the first request that fits them
// (carrierLoc empty or the asking device, carrier empty or the pallet asked about), records the
// status reports (100/1: a FINISHED one fills its to cell with its carrier and empties its from
// cell), and answers from those cells of the layout `cells` ("01=30*10;…" as the server XML root):
// 100/3 a row's cells, 100/29 free cells, 5/811 whether a pallet is known; 100/19 marks an RGV job
// started or finished, 5/42 reports a line-side cabinet busy while 5/43 has a fork in it; every
// call is printed.
package com.ralvolor.stubs;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WmsStandIn {
	final HttpServer server;
	private final String cells;
	private final List<Instruction> given = new ArrayList<>(), handedOut = new ArrayList<>();
	private final Map<String, String> pallets = new LinkedHashMap<>(); // kwbh → pallet
	private final Map<String, String> forks = new HashMap<>(); // cabinet → fork position (5/43)
	private int nextNo = 1;

	public WmsStandIn(int port, String cells) throws IOException {
		this.cells = cells == null ? "" : cells;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** One instruction as "type=入库;carrier=P001;carrierLoc=SSJ1;to=10101". */
	public synchronized Instruction give(String line) throws ReflectiveOperationException {
		Instruction inst = new Instruction(nextNo++);
		for (String kv : line.split(";")) {
			String[] p = kv.split("=", 2);
			String name = p[0].trim(), value = p.length > 1 ? p[1].trim() : null;
			Method set = Arrays.stream(Instruction.class.getMethods()).filter(m -> m.getName().equalsIgnoreCase("set" + name) && m.getParameterCount() == 1).findFirst().orElse(null);
			Class<?> type = set != null ? set.getParameterTypes()[0] : Instruction.class.getField(name).getType();
			Object v = type == StockCell.class ? new StockCell(value) : type == int.class || type == Integer.class ? Integer.valueOf(value)
					: type == short.class ? Short.valueOf(value) : type == byte.class ? Byte.valueOf(value) : value;
			if (set != null)
				set.invoke(inst, v);
			else
				Instruction.class.getField(name).set(inst, v);
		}
		given.add(inst);
		System.out.println("WMS: holds " + describe(inst));
		return inst;
	}

	private void answer(HttpExchange ex) throws IOException {
		ObjectFromServlet reply;
		try (ObjectInputStream in = new ObjectInputStream(ex.getRequestBody())) {
			int catalog = in.readInt(), opr = in.readInt();
			Object param = in.readObject();
			reply = new ObjectFromServlet(true, request(catalog, opr, param instanceof Object[] ? (Object[]) param : new Object[] {param}));
		} catch (Exception e) {
			reply = new ObjectFromServlet(false, e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
		ex.sendResponseHeaders(200, 0);
		try (ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody())) {
			out.writeObject(reply);
		}
	}

	synchronized Object request(int catalog, int opr, Object[] p) {
		System.out.println("WMS: " + catalog + "/" + opr + " " + Arrays.deepToString(p));
		String key = catalog + "/" + opr;
		switch (key) {
		case "100/1":
			Instruction inst = (Instruction) p[0];
			System.out.println("WMS: status report " + describe(inst));
			if (Instruction.FINISHED.equals(inst.getStatus())) {
				if (inst.getFrom() != null)
					pallets.remove(inst.getFrom().getKwbh());
				if (inst.getTo() != null)
					pallets.put(inst.getTo().getKwbh(), inst.getCarrier());
			}
			return null;
		case "100/16": case "100/23": case "100/24": case "100/35": case "100/21":
			if (p.length == 1 && p[0] instanceof Integer) // Fpc: was that RGV job handed out?
				return String.valueOf(handedOut.stream().anyMatch(i -> i.getJobNo() == (Integer) p[0] && !Instruction.FINISHED.equals(i.getStatus())));
			int dev = key.equals("100/16") || key.equals("100/35") || key.equals("100/21") ? 0 : key.equals("100/24") ? 2 : 1;
			return take(String.valueOf(p[dev]), key.equals("100/16") || key.equals("100/23") ? (String) p[dev + 1] : null);
		case "100/36":
			inst = take(String.valueOf(p[0]), (String) p[1]);
			return inst == null ? null : inst.getGotoDevice();
		case "100/18":
			inst = take(String.valueOf(p[0]), null);
			return inst == null ? "{}" : "{\"STARTPOS\":" + inst.getStartAddr() + ",\"STOPPOS\":" + inst.getGotoDevice() + ",\"JOBNO\":" + inst.getJobNo() + "}";
		case "100/3":
			Vector<Vector<String>> rows = new Vector<>();
			for (String kwbh : layout())
				if (kwbh.startsWith(String.valueOf(p[0])))
					rows.add(new Vector<>(Arrays.asList(kwbh, pallets.get(kwbh), pallets.containsKey(kwbh) ? "1" : "0")));
			return rows;
		case "100/29":
			List<String> free = new ArrayList<>();
			String row = new StockCell(String.valueOf(p[0])).getLine(), excluded = String.valueOf(p[1]);
			for (String kwbh : layout())
				if (free.size() < (p.length > 2 ? (Integer) p[2] : 1) && kwbh.startsWith(row) && !pallets.containsKey(kwbh) && !excluded.contains(kwbh) && !kwbh.equals(p[0]))
					free.add(kwbh);
			return free.toArray(new String[0]);
		case "5/42":
			inst = take(String.valueOf(p[0]), null);
			Map<String, Object> info = new HashMap<>();
			info.put("Update_Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			info.put("Current_Status", "2".equals(forks.get(String.valueOf(p[0]))) ? "1" : "2"); // busy while a stacker's fork is in it
			info.put("Error_Message", "0");
			info.put("Request", inst == null ? "1" : "2");
			info.put("Instruction", inst);
			return info;
		case "5/45":
			pallets.remove(String.valueOf(p[0]));
			return null;
		case "5/811":
			return pallets.containsValue(String.valueOf(p[0])) || given.stream().anyMatch(i -> String.valueOf(p[0]).equals(i.getCarrier()));
		case "5/813":
			pallets.put(String.valueOf(p[0]), null);
			return null;
		case "100/19": // an RGV job started ("1") or finished ("2")
			for (Instruction i : handedOut)
				if (i.getJobNo() == (Integer) p[0])
					i.setStatus("1".equals(p[1]) ? Instruction.BUSY : Instruction.FINISHED);
			return null;
		case "5/43": // a stacker's fork goes into ("2") or out of ("0") the line-side cabinet
			forks.put(String.valueOf(p[0]), String.valueOf(p[1]));
			return null;
		case "5/44":
			return null;
		}
		throw new IllegalArgumentException("WMS stand-in: no operation " + key);
	}

	/** The first instruction held for this device and pallet, taken out of the list. */
	private Instruction take(String device, String pallet) {
		for (Instruction i : given)
			if ((i.getCarrierLoc() == null || i.getCarrierLoc().equals(device)) && (i.getCarrier() == null || pallet == null || i.getCarrier().equals(pallet))) {
				given.remove(i);
				handedOut.add(i);
				if (i.getCarrier() == null)
					i.setCarrier(pallet);
				System.out.println("WMS: hands out " + describe(i));
				return i;
			}
		return null;
	}

	private List<String> layout() {
		List<String> all = new ArrayList<>();
		for (String line : cells.split(";")) {
			String[] l = line.split("[=*]");
			if (l.length == 3)
				for (int c = 1; c <= Integer.parseInt(l[1].trim()); c++)
					for (int f = 1; f <= Integer.parseInt(l[2].trim()); f++)
						all.add(l[0].trim() + String.format("%02d%02d", c, f));
		}
		return all;
	}

	private static String describe(Instruction i) {
		return "no " + i.getNo() + " job " + i.getJobNo() + " " + i.getType() + " status " + i.getStatus() + " pallet " + i.getCarrier() + " at " + i.getCarrierLoc() + " from " + i.getFrom() + " to " + i.getTo();
	}
}
