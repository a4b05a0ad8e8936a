package com.solrinix.dbvisit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrinix.dbpool.ConnectionPool;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DB与嵌入式Derby: 电机运行记录表的建立, 写入和统计(同JkManager的用法) */
class DBTest {
	@TempDir
	File dir;

	@Test
	void motorLog() {
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		Properties p = new Properties();
		p.setProperty("driver", "org.apache.derby.jdbc.EmbeddedDriver");
		p.setProperty("url", "jdbc:derby:" + new File(dir, "db") + ";create=true;");
		DB db = new DB(new ConnectionPool(null, null, p));
		String exists = "SELECT 2 FROM sys.systables WHERE tableName=?";
		assertFalse(db.hasAnyData(exists, "MOTORLOG"));
		db.updateDataWithException(Arrays.asList("CREATE TABLE motorLog(motorId VARCHAR(10), startTime TIMESTAMP, runtime BIGINT, appendix1 VARCHAR(10))"), false);
		assertTrue(db.hasAnyData(exists, "MOTORLOG"));

		String sum = "SELECT SUM(runtime)/1000 FROM motorLog WHERE motorId=? AND startTime>=?";
		assertSame(DB.NULL, db.getSingleField(sum, new Object[] { "M1", new Date(0) }));
		db.preparedUpdate("INSERT INTO motorLog(motorId,startTime,runtime)VALUES(?,?,?)", new Object[] { "M1", new Timestamp(5000), 7000L }, false);
		assertEquals(7L, ((Number) db.getSingleField(sum, new Object[] { "M1", new Date(0) })).longValue());
		assertSame(DB.NULL, db.getSingleField(sum, new Object[] { "M1", new Date(6000) }));

		assertThrows(RuntimeException.class, () -> db.preparedUpdate("INSERT INTO motorLog(motorId)VALUES(?)", new Object[] { "TOO-LONG-MOTOR-ID" }, false));
		db.release();
	}
}
