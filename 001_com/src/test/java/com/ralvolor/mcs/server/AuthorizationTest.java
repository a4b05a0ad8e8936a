package com.ralvolor.mcs.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthorizationTest {

	@AfterEach
	void clear() {
		System.clearProperty("wcs.passwordFile");
	}

	@Test
	void 密码错误被拒绝修改后新密码通过(@TempDir File dir) throws Exception {
		File f=new File(dir,"password");
		System.setProperty("wcs.passwordFile",f.getPath());
		assertFalse(Authorization.checkPassword(new byte[0]));
		assertThrows(IllegalAccessException.class,()->Authorization.changePassword("","x"));
		// sha256("secret")
		Files.writeString(f.toPath(),"2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b\n");
		assertFalse(Authorization.checkPassword("wrong".getBytes(StandardCharsets.UTF_8)));
		assertTrue(Authorization.checkPassword("secret".getBytes(StandardCharsets.UTF_8)));
		assertThrows(IllegalAccessException.class,()->Authorization.changePassword("wrong","新密码"));
		Authorization.changePassword("secret","新密码");
		assertFalse(Authorization.checkPassword("secret".getBytes(StandardCharsets.UTF_8)));
		assertTrue(Authorization.checkPassword("新密码".getBytes(StandardCharsets.UTF_8)));
	}
}
