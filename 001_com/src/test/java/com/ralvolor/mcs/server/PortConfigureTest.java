package com.ralvolor.mcs.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.solrinix.comm.PortComm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortConfigureTest {

	@Test
	void implementClass按连接串连接且可改连接串() throws Exception {
		PortConfigure pc=new PortConfigure();
		try (ServerSocket a=new ServerSocket(0,1,InetAddress.getLoopbackAddress());
				ServerSocket b=new ServerSocket(0,1,InetAddress.getLoopbackAddress())) {
			a.setSoTimeout(10000);
			b.setSoTimeout(10000);
			PortComm p=pc.portInstanceLinkTo("P_DDJ1","127.0.0.1:"+a.getLocalPort(),"com.ralvolor.wcs.server.QintianSocketComm");
			assertEquals("com.ralvolor.wcs.server.QintianSocketComm",p.getClass().getName());
			assertSame(p,pc.portInstanceLinkTo("P_DDJ1","COM9",null));
			pc.openPorts();
			assertTrue(pc.isPortOpend());
			a.accept().close();
			Properties changed=new Properties();
			changed.setProperty("P_DDJ1","127.0.0.1:"+b.getLocalPort());
			pc.configurePort(changed);
			assertEquals("127.0.0.1:"+b.getLocalPort(),pc.configurePort(null).get("P_DDJ1"));
			b.accept().close();
		} finally {
			pc.releaseResource();
		}
		assertFalse(pc.isPortOpend());
	}

	@Test
	void 无implementClass时是串口() throws Exception {
		PortConfigure pc=new PortConfigure();
		PortComm p=pc.portInstanceLinkTo("P_XT1","/dev/不存在的串口",null);
		assertThrows(IllegalArgumentException.class,()->p.setParameter("9600,x,8,1"));
		p.setParameter("9600,n,8,1");
		pc.openPorts();
		assertFalse(pc.isPortOpend());
	}

	/** 用socat建立的虚拟串口对收发一次电报（没有socat时跳过） */
	@Test
	void 串口收发电报(@TempDir File dir) throws Exception {
		assumeTrue(new File("/usr/bin/socat").canExecute());
		File a=new File(dir,"ttyA"), b=new File(dir,"ttyB");
		Process socat=new ProcessBuilder("socat","pty,raw,echo=0,link="+a,"pty,raw,echo=0,link="+b).start();
		PortConfigure pc=new PortConfigure();
		try {
			for(int i=0;i<50&&!(a.exists()&&b.exists());i++)
				Thread.sleep(100);
			PortComm p=pc.portInstanceLinkTo("P_XT1",a.getPath(),null);
			p.setParameter("9600,n,8,1");
			LinkedBlockingQueue<String> got=new LinkedBlockingQueue<String>();
			p.addMessageHandler((src,msg,begin,len)->got.add(msg==null?"断开":new String(msg,begin,len)));
			pc.openPorts();
			assertTrue(pc.isPortOpend());
			try (FileOutputStream out=new FileOutputStream(b);FileInputStream in=new FileInputStream(b)) {
				out.write("(1234)".getBytes());
				assertEquals("(1234)",got.poll(5,TimeUnit.SECONDS));
				p.sendMessage("(5)".getBytes());
				byte[] buf=new byte[3];
				for(int n=0;n<3;)
					n+=in.read(buf,n,3-n);
				assertEquals("(5)",new String(buf));
			}
			pc.closeOpenedPorts();
			assertEquals("断开",got.poll(5,TimeUnit.SECONDS));
		} finally {
			pc.releaseResource();
			socat.destroy();
		}
	}
}
