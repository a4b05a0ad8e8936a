/*
 * Hands out JDBC connections, reusing idle ones before opening new ones through DriverManager.
 * Callers give connections back with freeConnection. The pool sets no limit on how many
 * connections exist, and release closes only the ones that are idle at that moment.
 */
package com.solrinix.dbpool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

/**
 * JDBC连接池. 属性: driver(驱动类, 可省), url. 用完的连接留待再用.
 */
public class ConnectionPool {
	private final String user;
	private final String password;
	private final String url;
	private final LinkedList<Connection> idle = new LinkedList<Connection>();

	public ConnectionPool(String user, String password, Properties config) {
		this.user = user;
		this.password = password;
		this.url = config.getProperty("url");
		String driver = config.getProperty("driver");
		if (driver != null) {
			try {
				// Loading the class registers the driver with DriverManager; a missing class makes
				// construction fail.
				Class.forName(driver);
			} catch (ClassNotFoundException ex) {
				throw new IllegalArgumentException("JDBC driver " + driver, ex);
			}
		}
	}

	public synchronized Connection getConnection() throws SQLException {
		Connection c;
		// Closed idle connections are thrown away. Because freeConnection pushes and this polls,
		// the most recently freed connection is reused first.
		while ((c = idle.poll()) != null) {
			if (!c.isClosed())
				return c;
		}
		return DriverManager.getConnection(url, user, password);
	}

	public synchronized void freeConnection(Connection c) {
		idle.push(c);
	}

	/** 关闭所有空闲连接 */
	public synchronized void release() {
		for (Connection c : idle) {
			try {
				c.close();
			} catch (SQLException ex) {
			}
		}
		idle.clear();
	}
}
