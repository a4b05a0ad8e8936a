/*
 * Sends serialized requests to a servlet by HTTP POST and returns the serialized reply. The static
 * setters set the user, the timeouts and the default endpoint, and every instance shares them.
 * commitRequest goes through that default endpoint, and commitRequestInternal does the actual
 * exchange. The session cookie is stored on the instance, so later requests made through the same
 * object reuse the login.
 */
package com.solrinix.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 访问Servlet(ZCSecureServlet或按同一格式应答的服务)的客户端.
 * <p>
 * 传输格式: 每个请求是对Servlet地址的一次HTTP POST, Content-Type为
 * application/x-java-serialized-object, 请求体是一个java.io.ObjectOutputStream流, 依次写入
 * writeInt(catalog), writeInt(opr), writeObject(param), writeObject(user). 应答为HTTP 200,
 * 应答体是一个ObjectOutputStream流, 只含一个ObjectFromServlet: 处理成功时success=true,
 * returnedValue为处理结果; 处理抛出异常时success=false, returnedValue为异常的toString().
 * catalog 0为登录请求(交给ZCSecureServlet.login); 服务端以会话Cookie记住登录, 本类把收到的
 * 会话Cookie在以后的请求中送回.
 * <p>
 * 任何失败(连接, HTTP状态, 服务端异常)都以isSuccess()==false及错误信息返回, 从不抛出异常.
 */
public class RemoteAccesser {
	public static final String CONTENT_TYPE = "application/x-java-serialized-object";

	private static String user;
	private static int connectTimeout;
	private static int readTimeout;
	private static RemoteAccesser rootServlet;

	private final String servletUrl;
	private String sessionCookie;

	public RemoteAccesser(String servletUrl) {
		this.servletUrl = servletUrl;
	}

	/** 随每个请求发送的用户名 */
	public static void setUser(String user) {
		RemoteAccesser.user = user;
	}

	/** 缺省的Servlet: 完整URL, 或不带"http://"的服务器名/路径 */
	public static void setRootServlet(String urlOrServerName) {
		rootServlet = new RemoteAccesser(urlOrServerName.indexOf("://") < 0 ? "http://" + urlOrServerName : urlOrServerName);
	}

	/** index为连接序号(0为缺省Servlet); 所有连接共用同一超时, 0为不限 */
	public static void setConnectTimeout(int index, int millis) {
		connectTimeout = millis;
	}

	public static void setReadTimeout(int index, int millis) {
		readTimeout = millis;
	}

	/** 向缺省Servlet提交请求 */
	public static ObjectFromServlet commitRequest(int catalog, int opr, Object param) {
		// The field is read once into a local, so a concurrent setRootServlet cannot change it
		// between the null check and the call.
		RemoteAccesser root = rootServlet;
		if (root == null)
			return new ObjectFromServlet(false, "root servlet not set");
		return root.commitRequestInternal(catalog, opr, param, true);
	}

	/**
	 * @param logFailure 失败时是否在System.err上输出
	 */
	public ObjectFromServlet commitRequestInternal(int catalog, int opr, Object param, boolean logFailure) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(servletUrl).openConnection();
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", CONTENT_TYPE);
			String cookie = sessionCookie;
			if (cookie != null)
				con.setRequestProperty("Cookie", cookie);
			// The stream must be closed before getResponseCode so the request body is complete.
			// The four writes follow the order in which the server reads them.
			try (ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream())) {
				out.writeInt(catalog);
				out.writeInt(opr);
				out.writeObject(param);
				out.writeObject(user);
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(servletUrl + ": HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
			cookie = con.getHeaderField("Set-Cookie");
			// Only the name=value part before the first semicolon is kept, which drops attributes
			// such as Path. A response without Set-Cookie keeps the earlier cookie.
			if (cookie != null)
				sessionCookie = cookie.split(";", 2)[0];
			try (ObjectInputStream in = new ObjectInputStream(con.getInputStream())) {
				return (ObjectFromServlet) in.readObject();
			}
		} catch (Exception ex) {
			// Any exception, including a ClassCastException from an unexpected reply object,
			// becomes a failed reply carrying its toString.
			if (logFailure)
				System.err.println("RemoteAccesser " + catalog + "/" + opr + " to " + servletUrl + ": " + ex);
			return new ObjectFromServlet(false, ex.toString());
		}
	}
}
