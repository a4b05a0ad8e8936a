/*
 * Checks and changes the operator password against a SHA-256 hex digest stored in a local file.
 * checkPassword hashes the given bytes and compares them with MessageDigest.isEqual.
 * changePassword writes the new digest only after the old password passes that same check. Both
 * methods are synchronized on the class, so a change cannot interleave with a check.
 */
package com.ralvolor.mcs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 操作员密码。密码的SHA-256摘要（十六进制）存放在本机的文件中，文件由系统属性wcs.passwordFile指定，
 * 缺省为用户目录下的.wcs/password。没有该文件时任何密码都通不过检查，也不能修改密码。
 * 设置初始密码：printf '%s' 密码 | sha256sum | cut -c1-64 > 文件
 */
public class Authorization {

	static File passwordFile() {
		String f=System.getProperty("wcs.passwordFile");
		return f!=null?new File(f):new File(System.getProperty("user.home"),".wcs/password");
	}

	private static byte[] digest(byte[] pwd) {
		try {
			// The digest is kept as lowercase hex text: 32 digest bytes become 64 ASCII bytes, the
			// form checkPassword compares.
			return hex(MessageDigest.getInstance("SHA-256").digest(pwd)).getBytes(StandardCharsets.US_ASCII);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb=new StringBuilder(b.length*2);
		for(byte x:b)
			sb.append(Character.forDigit((x>>4)&0xf,16)).append(Character.forDigit(x&0xf,16));
		return sb.toString();
	}

	public static synchronized boolean checkPassword(byte[] pwd) {
		if(pwd==null)
			return false;
		byte[] stored;
		try {
			stored=new String(Files.readAllBytes(passwordFile().toPath()),StandardCharsets.US_ASCII)
				.trim().toLowerCase().getBytes(StandardCharsets.US_ASCII);
		} catch (IOException e) {
			return false;
		}
		// Trimmed file content of any length other than 64 fails, so an empty file rejects every
		// password.
		return stored.length==64&&MessageDigest.isEqual(stored,digest(pwd));
	}

	public static synchronized void changePassword(String oldPwd, String newPwd) throws IllegalAccessException, IOException {
		if(oldPwd==null||!checkPassword(oldPwd.getBytes(StandardCharsets.UTF_8)))
			throw new IllegalAccessException("密码错误");
		Files.write(passwordFile().toPath(),digest(newPwd.getBytes(StandardCharsets.UTF_8)));
	}
}
