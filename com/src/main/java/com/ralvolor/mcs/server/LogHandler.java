/*
 * Appends timestamped lines to one log file per day, and reads or deletes a range of those files.
 * log keeps one open writer and swaps it when the date string changes, so the first line after
 * midnight closes yesterday's file and opens today's. maintainLog and releaseResource use that
 * same writer under the same lock.
 */
package com.ralvolor.mcs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * 按天记录的日志（指令日志、设备日志），每天一个文件：日志目录/名称_yyyyMMdd.log，每条一行，前面是时间。
 */
public class LogHandler {
	private final File dir;
	private final String name;
	private Writer writer;
	private String writerDay;

	public LogHandler(File dir, String name) {
		this.dir=dir;
		this.name=name;
	}

	private String day(Date d) {
		return new SimpleDateFormat("yyyyMMdd").format(d);
	}

	File getLogFile(Calendar date) {
		return new File(dir,name+"_"+day(date.getTime())+".log");
	}

	public synchronized void log(StringBuffer msg) {
		Date now=new Date();
		String today=day(now);
		try {
			// A null writerDay, at start or after releaseResource, also forces a fresh writer.
			if(!today.equals(writerDay)) {
				releaseResource();
				dir.mkdirs();
				// The file is opened in append mode, so a restart on the same day keeps the
				// earlier lines.
				writer=new OutputStreamWriter(new FileOutputStream(new File(dir,name+"_"+today+".log"),true),
					StandardCharsets.UTF_8);
				writerDay=today;
			}
			writer.write(new SimpleDateFormat("HH:mm:ss").format(now)+"\t"+msg+System.lineSeparator());
			writer.flush();
		} catch (IOException ex) {
			throw new RuntimeException("写"+name+"失败："+ex.getMessage(), ex);
		}
	}

	/**
	 * 维护日志，从date起n天：op为'R'时返回其中包含search的行（search为空时返回全部），为'D'时删除这些天的日志并返回删除的文件数。
	 */
	public synchronized Object maintainLog(Character op, Calendar date, String search, int n) throws IOException {
		Calendar c=(Calendar)date.clone();
		StringBuilder read=new StringBuilder();
		int deleted=0;
		// Steps over n consecutive days on a clone, so the caller's Calendar is not moved; an n of
		// 0 or less reads or deletes nothing.
		for(int i=0;i<n;i++,c.add(Calendar.DAY_OF_MONTH,1)) {
			File f=getLogFile(c);
			if(op.charValue()=='R') {
				String s=readLog(f,search,System.lineSeparator(),0);
				if(s!=null)
					read.append(s);
			}else if(op.charValue()=='D') {
				// The file being written to is closed before the delete; the next log call opens a
				// new writer.
				if(f.getName().equals(name+"_"+writerDay+".log"))
					releaseResource();
				if(f.delete())
					deleted++;
			}else
				throw new IllegalArgumentException("不支持的日志操作："+op);
		}
		return op.charValue()=='R'?(Object)read.toString():Integer.valueOf(deleted);
	}

	public synchronized void releaseResource() {
		if(writer!=null) {
			try {
				writer.close();
			} catch (IOException e) {
			}
			writer=null;
			writerDay=null;
		}
	}

	/**
	 * 读日志文件中包含search的行（search为空时读全部），limit大于0时只取最后limit行。文件不存在时返回null。
	 */
	public static String readLog(File f, String search, String lineSeparator, int limit) throws IOException {
		if(f==null||!f.exists())
			return null;
		LinkedList<String> lines=new LinkedList<String>();
		try (BufferedReader r=new BufferedReader(new InputStreamReader(new java.io.FileInputStream(f),
				StandardCharsets.UTF_8))) {
			for(String line;(line=r.readLine())!=null;) {
				if(search!=null&&search.length()>0&&line.indexOf(search)<0)
					continue;
				lines.add(line);
				if(limit>0&&lines.size()>limit)
					lines.removeFirst();
			}
		}
		StringBuilder sb=new StringBuilder();
		for(String line:lines)
			sb.append(line).append(lineSeparator);
		return sb.toString();
	}
}
