package hob.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hob.tools.PNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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

	/** a server socket on 127.0.0.1; port 0 takes a free one */
	static ServerSocket listen(int port) throws Exception
	{
		return new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
	}

	static ServerSocket echo(int port) throws Exception
	{
		return echo(listen(port));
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

	static void assertNotListening(int port) throws Exception
	{
		try {
			new Socket("127.0.0.1", port).close();
			fail("port " + port + " listens");
		} catch (java.net.ConnectException e) {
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

	/** a self-signed PKCS12 key store (CN=ProxyTester, password "secret") written as sslsettings/<prefix>.cfg/.cdb/.pwd */
	static File sslFiles(String prefix) throws Exception
	{
		File dir = new File(install, "sslsettings");
		dir.mkdirs();
		File store = new File(dir, prefix + ".cdb");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "proxy",
				"-keyalg", "RSA", "-dname", "CN=ProxyTester", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
		assertTrue(p.waitFor() == 0);
		Files.write(new File(dir, prefix + ".cfg").toPath(), "TLS".getBytes());
		Files.write(new File(dir, prefix + ".pwd").toPath(), "secret\n".getBytes());
		return store;
	}

	static SSLContext sslContext(File store) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new java.io.FileInputStream(store), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/** the aid the proxy wrote to the store's monitor.hxml */
	static String aid(String dn) throws Exception
	{
		return new PNode(read("hlset/" + dn + "/monitor.hxml").getBytes()).readString("aid", "");
	}

	/** a monitoring connection that has sent the aid */
	static Socket monitor(int port, String dn) throws Exception
	{
		Socket m = new Socket("127.0.0.1", port);
		assertEquals(0, at(command(m, 4097, "<q aid=\"" + aid(dn) + "\"/>"), 16));
		return m;
	}

	/** sends one monitoring message: command, then the node's text as data */
	static void send(Socket s, int cmd, String node) throws Exception
	{
		byte[] data = node.getBytes("8859_1");
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(28 + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.putInt(28 + data.length).putInt(0).putInt(1402).putInt(1).putInt(0).putInt(cmd).putInt(data.length).put(data);
		s.setSoTimeout(10000);
		s.getOutputStream().write(b.array());
	}

	/** sends one monitoring message and returns its answer, passing over pushed log lines */
	static byte[] command(Socket s, int cmd, String node) throws Exception
	{
		send(s, cmd, node);
		byte[] a;
		while ((a = answer(s)) != null && at(a, 20) != cmd)
			;
		return a;
	}

	static byte[] answer(Socket s) throws Exception
	{
		byte[] len = readN(s.getInputStream(), 4);
		if (len.length < 4)
			return null;
		int n = java.nio.ByteBuffer.wrap(len).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
		byte[] all = new byte[n];
		System.arraycopy(len, 0, all, 0, 4);
		System.arraycopy(readN(s.getInputStream(), n - 4), 0, all, 4, n - 4);
		return all;
	}

	/** the int at the offset of an answer (16 error code, 20 command) */
	static int at(byte[] answer, int offset)
	{
		return java.nio.ByteBuffer.wrap(answer).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}

	/** the text of a one-answer message */
	static String text(byte[] answer) throws Exception
	{
		return new String(answer, 28, at(answer, 24), "8859_1");
	}
}
