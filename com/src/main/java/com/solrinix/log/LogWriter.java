/*
 * Writes timestamped log lines to one file per day, appending in UTF-8. log() drops messages by
 * level and gets the day's file from getLogFile(). It reopens the writer only when that file
 * differs from the open one. stop() closes the writer, and the next log() call opens it again.
 * currentFile and out are shared state, and the instance lock guards them because both log and
 * stop are synchronized.
 */
package com.solrinix.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 按天分文件的日志. 文件名模式中{}内为日期格式(如"{yyMM\\dd}Mes.log"), 其中的\为目录分隔符;
 * 级别不大于logLevel的消息才写入.
 */
public class LogWriter {
	private final String name;
	private final File dir;
	private final String fileNamePattern;
	/**
	 * Messages with a level above this are dropped, so smaller numbers are more important; the
	 * default 1 lets levels 0 and 1 through.
	 */
	private int logLevel = 1;
	private File currentFile;
	private PrintWriter out;

	public LogWriter(String name, File dir, String fileNamePattern) {
		this.name = name;
		this.dir = dir;
		this.fileNamePattern = fileNamePattern;
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	/**
	 * @return 该日的日志文件
	 */
	public File getLogFile(Calendar day) {
		StringBuilder sb = new StringBuilder();
		int i = 0, b;
		// Each {…} section is formatted as a date pattern and the text between sections is copied
		// literally. For "{yyMM\dd}Mes.log" the result is year+month, the backslash (kept because
		// it is no pattern letter), day, then Mes.log. The backslash then becomes the path
		// separator, so the month is a subdirectory.
		while ((b = fileNamePattern.indexOf('{', i)) >= 0) {
			int e = fileNamePattern.indexOf('}', b);
			sb.append(fileNamePattern, i, b).append(new SimpleDateFormat(fileNamePattern.substring(b + 1, e)).format(day.getTime()));
			i = e + 1;
		}
		sb.append(fileNamePattern.substring(i));
		return new File(dir, sb.toString().replace('\\', File.separatorChar));
	}

	public void log(String msg, int level) {
		log(null, msg, level);
	}

	public synchronized void log(Throwable ex, String msg, int level) {
		if (level > logLevel)
			return;
		Calendar now = Calendar.getInstance();
		File f = getLogFile(now);
		try {
			// The writer is reopened on the first call, on a day change, or after stop(); append
			// mode lets a restart continue the same day's file.
			if (!f.equals(currentFile)) {
				stop();
				f.getParentFile().mkdirs();
				out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8));
				currentFile = f;
			}
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now.getTimeInMillis())) + " " + name + " " + msg);
			if (ex != null)
				ex.printStackTrace(out);
			out.flush();
		} catch (IOException e) {
			// Only opening the file throws here; the message then goes to stderr without its stack
			// trace.
			System.err.println(name + " " + msg);
		}
	}

	public synchronized void stop() {
		if (out != null)
			out.close();
		out = null;
		currentFile = null;
	}
}
