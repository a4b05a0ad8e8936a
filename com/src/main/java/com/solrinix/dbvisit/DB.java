/*
 * Runs queries and updates on connections borrowed from a ConnectionPool. Each method takes one
 * connection through connect and returns it in finally, so it goes back to the pool even when a
 * statement fails. prepare binds the positional parameters for the prepared-statement methods.
 * SQLExceptions are wrapped in a RuntimeException that carries the SQL text.
 */
package com.solrinix.dbvisit;

import com.solrinix.dbpool.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

/**
 * 经ConnectionPool访问数据库. SQL错误以RuntimeException抛出, 参数ignoreError为true时只输出并继续.
 */
public class DB {
	/** getSingleField在没有数据或值为SQL NULL时的返回值 */
	public static final Object NULL = new Object();

	private final ConnectionPool pool;

	public DB(ConnectionPool pool) {
		this.pool = pool;
	}

	/** 第一行第一列的值, 没有时为NULL */
	public Object getSingleField(String sql, Object[] params) {
		Connection c = connect();
		try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			// A missing row and a SQL NULL both map to NULL, so callers cannot tell them apart;
			// they compare the result with == NULL.
			Object v = rs.next() ? rs.getObject(1) : null;
			return v == null ? NULL : v;
		} catch (SQLException ex) {
			throw new RuntimeException(sql, ex);
		} finally {
			pool.freeConnection(c);
		}
	}

	/** 所有行, 每行一个数组(SQL NULL为null) */
	public List<Object[]> getRows(String sql, Object[] params) {
		Connection c = connect();
		try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			List<Object[]> rows = new java.util.ArrayList<Object[]>();
			// The column count is read once from the metadata; values are read with 1-based JDBC
			// indexes and stored at 0-based array positions.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++)
					row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
			return rows;
		} catch (SQLException ex) {
			throw new RuntimeException(sql, ex);
		} finally {
			pool.freeConnection(c);
		}
	}

	public boolean hasAnyData(String sql, String param) {
		Connection c = connect();
		// Binds param to the first placeholder and returns true when at least one row exists.
		try (PreparedStatement ps = prepare(c, sql, new Object[] { param }); ResultSet rs = ps.executeQuery()) {
			return rs.next();
		} catch (SQLException ex) {
			throw new RuntimeException(sql, ex);
		} finally {
			pool.freeConnection(c);
		}
	}

	/** @return 更新的行数, 忽略的错误为-1 */
	public int preparedUpdate(String sql, Object[] params, boolean ignoreError) {
		Connection c = connect();
		try (PreparedStatement ps = prepare(c, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException ex) {
			if (!ignoreError)
				throw new RuntimeException(sql, ex);
			System.err.println(sql + ": " + ex);
			return -1;
		} finally {
			pool.freeConnection(c);
		}
	}

	/** 依次执行各语句 */
	public void updateDataWithException(List<String> sqls, boolean ignoreError) {
		Connection c = connect();
		try (Statement st = c.createStatement()) {
			for (String sql : sqls) {
				try {
					// With ignoreError, each failing statement is logged and the rest still run;
					// without it, the first failure stops the remaining statements.
					st.executeUpdate(sql);
				} catch (SQLException ex) {
					if (!ignoreError)
						throw new RuntimeException(sql, ex);
					System.err.println(sql + ": " + ex);
				}
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		} finally {
			pool.freeConnection(c);
		}
	}

	public void release() {
		pool.release();
	}

	private Connection connect() {
		try {
			return pool.getConnection();
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		// params must not be null, and an empty array binds nothing. For example, a java.util.Date
		// at params[0] is bound as a Timestamp at index 1, while java.sql.Date, Time and Timestamp
		// values are passed through unchanged.
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			// java.util.Date按时间戳传给驱动
			if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Time) && !(p instanceof Timestamp))
				p = new Timestamp(((java.util.Date) p).getTime());
			ps.setObject(i + 1, p);
		}
		return ps;
	}
}
