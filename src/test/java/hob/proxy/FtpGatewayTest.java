/*
 * Drives binary FTP transfers through the proxy's FTP gateway, in passive and active mode, using
 * Commons Net against an embedded Apache FtpServer on 127.0.0.1. The class setup writes the store
 * entry and creates the FTP home below the install folder. It then adds one user with write rights
 * and starts the FTP server before the proxy. Both tests share that server, the gateway port and
 * the home folder, and compare the bytes on disk with what the client sent or got.
 */
package hob.proxy;

import static hob.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Active and passive FTP transfers through the proxy, against a real FTP server. */
public class FtpGatewayTest
{
	static int gwPort;
	static File home;
	static FtpServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		gwPort = freePort();
		int ftpPort = freePort();
		install("cn=ftp", "<proxy own_port=\"" + freePort() + "\">"
				+ "<ftp proxy_port=\"" + gwPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + ftpPort + "\" ftp=\"true\"/>"
				+ "</proxy>");
		// The home lies inside the new temporary install folder, so each run starts with an empty
		// one.
		home = new File(install, "ftphome");
		home.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		new Proxy(new String[] {"-ucn=ftp"}, null);
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	/**
	 * Fills n bytes with (byte)(i * seed + i / 7); for seed 3 and i = 10 that is 30 + 1 = 31, and
	 * the different seeds give each transfer different contents.
	 */
	static byte[] data(int n, int seed)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * seed + i / 7);
		return b;
	}

	/**
	 * Connects to the gateway port, not the FTP port, fails the test on a rejected login and
	 * switches to binary so no byte is translated on the way.
	 */
	static FTPClient login() throws Exception
	{
		FTPClient c = new FTPClient();
		c.setDefaultTimeout(10000);
		c.connect("127.0.0.1", gwPort);
		assertTrue(c.login("user", "secret"));
		c.setFileType(FTP.BINARY_FILE_TYPE);
		return c;
	}

	@Test
	public void passiveStoreAndRetrieveEachGetADataGateway() throws Exception
	{
		byte[] up = data(70000, 3), down = data(50000, 11);
		Files.write(new File(home, "down.bin").toPath(), down);
		FTPClient c = login();
		// In passive mode the client opens each data connection to an address the server
		// announces, so the store and the retrieve each need their own data path through the
		// proxy.
		c.enterLocalPassiveMode();
		assertTrue(c.storeFile("up.bin", new ByteArrayInputStream(up)));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(c.retrieveFile("down.bin", got));
		c.logout();
		c.disconnect();
		assertArrayEquals(up, Files.readAllBytes(new File(home, "up.bin").toPath()));
		assertArrayEquals(down, got.toByteArray());
	}

	@Test
	public void activeRetrieve() throws Exception
	{
		byte[] down = data(60000, 5);
		Files.write(new File(home, "active.bin").toPath(), down);
		FTPClient c = login();
		c.enterLocalActiveMode();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(c.retrieveFile("active.bin", got));
		c.disconnect();
		assertArrayEquals(down, got.toByteArray());
	}
}
