/*
 * Base servlet for a serialized-object protocol. doPost reads catalog, operation, parameter and
 * user from a Java serialization stream. Catalog 0 goes to login; other catalogs go to
 * getObject2Applet once the session is logged in or exceptUser allows it. It answers with a
 * serialized ObjectFromServlet holding the result or the exception text. init builds the logger
 * and optional database before calling initialize, and destroy releases both.
 */
package com.solrinix.servlet;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.dbpool.ConnectionPool;
import com.solrinix.dbvisit.DB;
import com.solrinix.log.LogWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 应答RemoteAccesser请求的Servlet(传输格式见RemoteAccesser).
 * catalog 0交给login, 成功后会话记住登录; 其余请求在exceptUser允许或会话已登录时交给getObject2Applet.
 * 初始化参数: log.path(日志目录, 缺省为容器的临时目录), db.url, db.driver, db.user, db.password(有db.url时建立db).
 */
public abstract class ZCSecureServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Marks a completed login; later requests check only that this attribute is present, not its
	 * value.
	 */
	private static final String SESSION_USER = "ZCSecureServlet.user";

	/** 为true时每个请求都记入日志 */
	protected static boolean DEBUG;
	/** 子类可设为true(处理请求期间缓存当前请求); 没有调用方取用当前请求, 所以不起作用 */
	protected boolean cacheRequestInThreadLocal;
	/**
	 * Created in init before initialize(), one file per day named after the servlet.
	 */
	protected LogWriter logger;
	/**
	 * Null unless the db.url parameter is set.
	 */
	protected DB db;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String dir = getInitParameter("log.path");
		// Without log.path the log goes to the container's temporary directory.
		File logDir = dir != null ? new File(dir) : (File) getServletContext().getAttribute(ServletContext.TEMPDIR);
		logger = new LogWriter(getServletName(), logDir, getServletName() + "_{yyMMdd}.log");
		String url = getInitParameter("db.url");
		if (url != null) {
			Properties p = new Properties();
			p.setProperty("url", url);
			String driver = getInitParameter("db.driver");
			if (driver != null)
				p.setProperty("driver", driver);
			db = new DB(new ConnectionPool(getInitParameter("db.user"), getInitParameter("db.password"), p));
		}
		// Called last, so logger and db are ready when subclasses run.
		initialize();
	}

	/** 子类的初始化 */
	protected void initialize() {
	}

	/** 是否允许该用户不登录访问 */
	protected boolean exceptUser(String user, String ip) {
		return false;
	}

	protected abstract Object login(HttpServletRequest req, int opr, Object param, String user, String ip) throws Exception;

	protected abstract Object getObject2Applet(int catalog, int opr, Object param, String user, String ip, HttpServletResponse res)
			throws Exception;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String ip = req.getRemoteAddr();
		int catalog = 0, opr = 0;
		ObjectFromServlet answer;
		try {
			ObjectInputStream in = new ObjectInputStream(req.getInputStream());
			catalog = in.readInt();
			opr = in.readInt();
			Object param = in.readObject();
			String user = (String) in.readObject();
			if (DEBUG)
				logger.log(user + "@" + ip + " " + catalog + "/" + opr + " " + param, 1);
			Object value;
			if (catalog == 0) {
				value = login(req, opr, param, user, ip);
				// Reached only if login returned normally; a null user is stored as an empty
				// string, so the attribute is still present.
				req.getSession().setAttribute(SESSION_USER, user == null ? "" : user);
			} else {
				HttpSession session = req.getSession(false);
				// getSession(false) does not create a session, so a client that never logged in
				// has none and is refused unless exceptUser allows it.
				if (!exceptUser(user, ip) && (session == null || session.getAttribute(SESSION_USER) == null))
					throw new IllegalAccessException("not logged in: " + user + " from " + ip);
				value = getObject2Applet(catalog, opr, param, user, ip, res);
			}
			// The flag true pairs with the handler's value; on any exception the flag is false and
			// the value is the exception's toString.
			answer = new ObjectFromServlet(true, value);
		} catch (Exception ex) {
			// catalog and opr are still 0 if reading failed before they were set.
			logger.log(ex, catalog + "/" + opr + " from " + ip, 1);
			answer = new ObjectFromServlet(false, ex.toString());
		}
		byte[] bytes;
		try {
			bytes = serialize(answer);
		} catch (IOException ex) {
			logger.log(ex, catalog + "/" + opr + " answer", 1);
			// If the answer cannot be serialized, an error answer carrying that exception's text
			// is sent instead.
			bytes = serialize(new ObjectFromServlet(false, ex.toString()));
		}
		res.setContentType(RemoteAccesser.CONTENT_TYPE);
		// The body is buffered first so the exact content length can be set.
		res.setContentLength(bytes.length);
		res.getOutputStream().write(bytes);
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	@Override
	public void destroy() {
		if (db != null)
			db.release();
		if (logger != null)
			logger.stop();
		super.destroy();
	}
}
