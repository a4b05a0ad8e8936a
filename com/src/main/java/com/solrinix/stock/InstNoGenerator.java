/*
 * Hands out negative instruction numbers in a repeating range. It keeps the last one in a file as
 * a single 4-byte int, so numbering resumes after a restart.
 */
package com.solrinix.stock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 作业号序列: nextNeg()依次返回-1, -2 ... limit, 然后从-1重新开始.
 * 最后给出的号存在文件里, 重启后接着往下排.
 */
public class InstNoGenerator {
	private final File store;
	private final int limit;
	private final boolean storeEveryNo;
	private int last;

	/**
	 * @param storeEveryNo 为true时每取一个号就写文件
	 */
	public InstNoGenerator(File store, int limit, boolean storeEveryNo) throws IOException {
		this.store = store;
		this.limit = limit;
		this.storeEveryNo = storeEveryNo;
		// Without a file, last stays 0, so the first number is -1.
		if (store.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(store));
			try {
				last = in.readInt();
			} finally {
				in.close();
			}
		}
	}

	public synchronized int nextNeg() {
		// Wraps when the next number would pass limit; with limit -3 the sequence is -1, -2, -3,
		// -1.
		last = last - 1 < limit ? -1 : last - 1;
		if (storeEveryNo)
			storeNoIntoFile();
		return last;
	}

	/**
	 * With storeEveryNo false, the number reaches the file only when a caller invokes this.
	 */
	public synchronized void storeNoIntoFile() {
		try {
			store.getAbsoluteFile().getParentFile().mkdirs();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(store));
			try {
				out.writeInt(last);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Write failures only go to stderr; numbering continues in memory, and a restart
			// resumes from the last value stored.
			System.err.println("作业号保存失败: " + store + " " + e);
		}
	}
}
