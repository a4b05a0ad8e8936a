/*
 * Connects an instruction table in a database to the WCS in both directions. The constructor reads
 * the jkb element and maps Instruction bean properties to table columns. It builds the select,
 * insert and update SQL once and creates any missing tables. A fetch reads every row and converts
 * the strings to property types. Rows with no received time are stamped and handed to the
 * receiver, then written back. Status changes overwrite the row with the same key. Table access
 * shares the instance lock with the poller thread that setInstructionReceiver starts and exit
 * stops.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.InstructionReceiver;
import com.ralvolor.mcs.server.IntructionStatusReceiver;
import com.ralvolor.wcs.data.Constant;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.Element;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 接口管理(catalog 100): 经servlet数据库(db.url)中的接口表与管理系统交换指令.
 * 服务器XML的&lt;jkb&gt;:
 *   table      指令接口表
 *   fields     字段对照: 指令属性=列名, 分号分隔; 属性名同Instruction的get/set, no(指令号)为行的键
 *   received   WCS取走该行的时间列, 空表示新指令
 *   routeTable 路线表, 列QD(起点) ZD(终点) LX(路线)
 * 例: &lt;jkb table="JKB_ZL" received="JSSJ" routeTable="JKB_LX"
 *       fields="no=ZLBH;jobNo=RWH;type=ZLLX;producer=CRKK;status=ZT;mesNO=MESBH;startAddr=QHD;gotoDevice=FHD;isDownAgv=XLBZ;carrier=TPH;from=QSKW;to=MBKW;remark=BZ"/&gt;
 * 表不存在时建立: 字段对照的列为VARCHAR(64), 取走时间列为TIMESTAMP.
 * 新指令每5秒及操作51时交给InstructionReceiver; 指令的状态变化写回其行.
 */
public class JkglManager implements OperationInterface, IntructionStatusReceiver, Constant {
	private final DB db;
	private final String table, received, routeTable, keyColumn;
	/** 指令属性->列名 */
	private final LinkedHashMap<String, String> fieldsMap = new LinkedHashMap<String, String>();
	private final Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();
	private final String selectSql, insertSql, updateSql;
	private InstructionReceiver receiver;
	private Thread fetcher;

	public JkglManager(DB db, Element jkb) throws Exception {
		this.db = db;
		table = jkb.getAttributeValue("table");
		received = jkb.getAttributeValue("received");
		routeTable = jkb.getAttributeValue("routeTable");
		// Each pair is split at its first '='. For example, "no=ZLBH;jobNo=RWH" maps no to ZLBH
		// and jobNo to RWH. The pair order fixes the column order in every SQL string and the row
		// indexes in fetchInstructions.
		for (String pair : jkb.getAttributeValue("fields").split(";")) {
			int indexSep = pair.indexOf('=');
			fieldsMap.put(pair.substring(0, indexSep).trim(), pair.substring(indexSep + 1).trim());
		}
		keyColumn = fieldsMap.get("no");
		// A mapped field with no matching Instruction property gets a null descriptor, and
		// fetching or writing that field then fails.
		for (PropertyDescriptor pd : Introspector.getBeanInfo(Instruction.class).getPropertyDescriptors())
			properties.put(pd.getName(), pd);

		// With fields a, b, c and key a, the insert ends "(a,b,c)VALUES(?,?,?)" and the update is
		// "SET a=?,b=?,c=? WHERE a=?". The update therefore takes the field values in order and
		// then the key. The select adds the received column last.
		String columns = String.join(",", fieldsMap.values());
		selectSql = "SELECT " + columns + "," + received + " FROM " + table;
		insertSql = "INSERT INTO " + table + "(" + columns + ")VALUES(?" + ",?".repeat(fieldsMap.size() - 1) + ")";
		updateSql = "UPDATE " + table + " SET " + String.join("=?,", fieldsMap.values()) + "=? WHERE " + keyColumn + "=?";

		List<String> createUserObjects = new ArrayList<String>(2);
		// sys.systables is Derby's catalog, which stores unquoted table names in upper case.
		String sqlToCheckTableExistence = "SELECT 2 FROM sys.systables WHERE tableName=?";
		if (!db.hasAnyData(sqlToCheckTableExistence, table.toUpperCase()))
			createUserObjects.add("CREATE TABLE " + table + "(" + String.join(" VARCHAR(64),", fieldsMap.values()) + " VARCHAR(64)," + received + " TIMESTAMP)");
		if (!db.hasAnyData(sqlToCheckTableExistence, routeTable.toUpperCase()))
			createUserObjects.add("CREATE TABLE " + routeTable + "(QD VARCHAR(64), ZD VARCHAR(64), LX VARCHAR(255))");
		if (createUserObjects.size() > 0)
			db.updateDataWithException(createUserObjects, false);
	}

	@Override
	public synchronized Object manageOperation(int opr, Object param, Object user) throws Exception {
		switch (opr) {
			case OPR_JKGL_FETCH_FIELDS_MAP:
				return new LinkedHashMap<String, String>(fieldsMap);
			case OPR_JKGL_FETCH_INSTRUCTIONS:
				return fetchInstructions();
			case OPR_JKGL_SEND_INSTRUCTION:
				// The insert leaves the received column null, so the next fetch treats the row as
				// a new instruction.
				return db.preparedUpdate(insertSql, values((Instruction) param).toArray(), false);
			case OPR_JKGL_NOTIFY_INSTRUCITON_STATUS:
				return update((Instruction) param);
			case OPR_JKGL_DEL_INSTRUCTION:
				return db.preparedUpdate("DELETE FROM " + table + " WHERE " + keyColumn + "=?",
						new Object[] { String.valueOf(((Instruction) param).getNo()) }, false);
			case OPR_JKGL_FINISH_INSTRUCTION:
				return db.preparedUpdate("UPDATE " + table + " SET " + fieldsMap.get("status") + "=? WHERE " + keyColumn + "=?",
						new Object[] { Instruction.FINISHED, String.valueOf(((Instruction) param).getNo()) }, false);
			case OPR_JKGL_MT_ROUTE_INFO:
				return maintainRoute((Object[]) param);
			default:
				return OPERATION_NOT_DEFINED;
		}
	}

	/**
	 * 表中的新指令交给receiver(交不出的状态为null, 备注为原因), 写回后返回表中所有指令
	 */
	private synchronized List<Instruction> fetchInstructions() throws Exception {
		List<Instruction> all = new ArrayList<Instruction>();
		// Every mapped column is VARCHAR, so each value arrives as a String.
		for (Object[] row : db.getRows(selectSql, new Object[0])) {
			Instruction inst = new Instruction();
			int i = 0;
			for (String field : fieldsMap.keySet()) {
				PropertyDescriptor pd = properties.get(field);
				Class<?> type = pd.getPropertyType();
				String s = (String) row[i++];
				// A null value for a primitive property is skipped and the default stays. Types
				// other than String, StockCell and long are parsed as Integer, so "3" becomes 3.
				if (s != null || !type.isPrimitive())
					pd.getWriteMethod().invoke(inst, s == null || type == String.class ? s
							: type == StockCell.class ? new StockCell(s) : type == long.class ? (Object) Long.valueOf(s) : Integer.valueOf(s));
			}
			// row[i] is the received column. It is stamped before the hand-over, so a receiver
			// that throws does not get the same row again on the next poll.
			if (row[i] == null) {
				db.preparedUpdate("UPDATE " + table + " SET " + received + "=? WHERE " + keyColumn + "=?",
						new Object[] { new Timestamp(System.currentTimeMillis()), String.valueOf(inst.getNo()) }, false);
				inst.setFootprint(table);
				try {
					receiver.putInstruction(inst, "0");
				} catch (Exception ex) {
					// The null status and the exception text are saved to the row by the update
					// that follows.
					inst.setStatus(null);
					inst.setRemark(ex.toString());
				}
				update(inst);
			}
			all.add(inst);
		}
		return all;
	}

	private List<Object> values(Instruction inst) throws Exception {
		List<Object> values = new ArrayList<Object>();
		for (String field : fieldsMap.keySet()) {
			Object v = properties.get(field).getReadMethod().invoke(inst);
			// A StockCell is stored as its getKwbh() value, and other values are stored with
			// toString().
			values.add(v == null ? null : v instanceof StockCell ? ((StockCell) v).getKwbh() : v.toString());
		}
		return values;
	}

	private int update(Instruction inst) throws Exception {
		List<Object> values = values(inst);
		// The key goes last to fill the WHERE placeholder of updateSql.
		values.add(String.valueOf(inst.getNo()));
		return db.preparedUpdate(updateSql, values.toArray(), false);
	}

	/**
	 * 路线表: {'R'} 读出所有行[QD,ZD,LX], {'W',起点,终点,路线} 写入, {'D',起点,终点} 删除
	 */
	private Object maintainRoute(Object[] params) {
		char op = (Character) params[0];
		if (op == 'R')
			return db.getRows("SELECT QD,ZD,LX FROM " + routeTable, new Object[0]);
		if (op != 'W' && op != 'D')
			throw new IllegalArgumentException("不支持的路线操作：" + op);
		// A write is a delete followed by an insert, so each QD/ZD pair keeps only one row.
		// {'W',"A","B","X"} replaces the A→B route with X, and 'D' returns the number of rows
		// deleted.
		int deleted = db.preparedUpdate("DELETE FROM " + routeTable + " WHERE QD=? AND ZD=?", new Object[] { params[1], params[2] }, false);
		return op == 'D' ? deleted : db.preparedUpdate("INSERT INTO " + routeTable + "(QD,ZD,LX)VALUES(?,?,?)",
				new Object[] { params[1], params[2], params[3] }, false);
	}

	@Override
	public void notifyInstuctionStatus(Instruction inst) throws Exception {
		update(inst);
	}

	public void setInstructionReceiver(InstructionReceiver receiver) {
		this.receiver = receiver;
		// Calling this again replaces fetcher. The earlier thread then sees fetcher != this at its
		// next check and returns.
		fetcher = new Thread("jkglFetcher") {
			@Override
			public void run() {
				while (true) {
					synchronized (JkglManager.this) {
						if (fetcher != this)
							return;
						try {
							fetchInstructions();
						} catch (Exception ex) {
							System.err.println("jkglFetcher::" + ex);
						}
					}
					// The sleep runs outside the lock, so operations can run between polls. An
					// interrupt during the sleep ends the thread.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
						return;
					}
				}
			}
		};
		fetcher.start();
	}

	public void exit() {
		Thread t;
		// fetcher is cleared under the lock and the thread is interrupted after the lock is
		// released. The thread either sees null at its check or is woken from its sleep, and it
		// stops in both cases.
		synchronized (this) {
			t = fetcher;
			fetcher = null;
		}
		if (t != null)
			t.interrupt();
	}
}
