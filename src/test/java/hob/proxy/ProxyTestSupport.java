package hob.proxy;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** A store in a temporary install folder, echo servers and clients on 127.0.0.1. */
class ProxyTestSupport
{
	static File install;

	/** makes the install folder with hlset/<dn>/proxy.hxml and makes it the current directory for CHM */
	static File install(String dn, String proxyXml) throws Exception
	{
		install = Files.createTempDirectory("proxy").toFile();
		writeSettings(dn, proxyXml);
		System.setProperty("user.dir", install.getPath());
		return install;
	}

	static void writeSettings(String dn, String proxyXml) throws Exception
	{
		File entry = new File(install, "hlset/" + dn);
		entry.mkdirs();
		Files.write(new File(entry, "proxy.hxml").toPath(), proxyXml.getBytes("UTF-8"));
	}

	static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(install, path).toPath()), "UTF-8");
	}

	static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** echoes every connection on the given server socket until it is closed */
	static ServerSocket echo(final ServerSocket server)
	{
		new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						new Thread() {
							public void run() {
								try {
									InputStream in = s.getInputStream();
									OutputStream out = s.getOutputStream();
									byte[] buf = new byte[4096];
									int n;
									while ((n = in.read(buf)) > 0)
										out.write(buf, 0, n);
									s.close();
								} catch (Exception e) {
								}
							}
						}.start();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return server;
	}

	static ServerSocket echo(int port) throws Exception
	{
		return echo(new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1")));
	}

	/** sends data on the socket and reads as many bytes back */
	static byte[] exchange(Socket s, byte[] data) throws Exception
	{
		s.setSoTimeout(5000);
		s.getOutputStream().write(data);
		return readN(s.getInputStream(), data.length);
	}

	static byte[] readN(InputStream in, int n) throws Exception
	{
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (got.size() < n) {
			int r = in.read(buf, 0, Math.min(buf.length, n - got.size()));
			if (r < 0)
				break;
			got.write(buf, 0, r);
		}
		return got.toByteArray();
	}

	static byte[] roundTrip(int port, byte[] data) throws Exception
	{
		Socket s = new Socket("127.0.0.1", port);
		try {
			return exchange(s, data);
		} finally {
			s.close();
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
