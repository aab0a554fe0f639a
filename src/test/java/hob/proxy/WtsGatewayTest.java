package hob.proxy;

import static hob.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Load balancing by UDP on 127.0.0.1, then relay to the chosen server. */
public class WtsGatewayTest
{
	static int gwPort, silentPort, lowLoad, highLoad;

	@BeforeClass
	public static void start() throws Exception
	{
		gwPort = freePort();
		silentPort = freePort();
		final DatagramSocket lb = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		highLoad = tagged("A");
		lowLoad = tagged("B");
		install("cn=wts", "<proxy own_port=\"" + freePort() + "\">"
				+ "<wts proxy_port=\"" + gwPort + "\" wts=\"true\" wts_ip_adr=\"127.0.0.1\" wts_port=\"" + lb.getLocalPort() + "\"/>"
				+ "<silent proxy_port=\"" + silentPort + "\" wts=\"true\" wts_ip_adr=\"127.0.0.1\" wts_port=\"" + freePort() + "\"/>"
				+ "</proxy>");
		new Thread() {
			public void run() {
				try {
					while (true) {
						DatagramPacket q = new DatagramPacket(new byte[1536], 1536);
						lb.receive(q);
						String query = new String(q.getData(), 0, q.getLength(), "8859_1");
						// Anything that isn't a query is ignored so the thread keeps listening.
						if (!query.startsWith("HOB LB\0Q\0"))
							continue;
						// server A: high load, offers the application "calc"; server B: low load, none
						// for "odd", A's first application entry holds a sub-entry of length 0
						String app = query.contains("\2calc") ? "\16\60\6\0calc\6\1calc"
								: query.contains("\2odd") ? "\4\60\0\11\15\60\5\0odd\6\1calc" : "";
						// A's reply is sent first each time, so picking B means the proxy didn't
						// just take the first reply.
						answer(lb, q, "\4\20" + port(highLoad) + "\4\40\0\120" + app);
						answer(lb, q, "\4\20" + port(lowLoad) + "\4\40\0\20");
					}
				} catch (Exception e) {
				}
			}
		}.start();
		new Proxy(new String[] {"-ucn=wts"}, null);
	}

	static String port(int p)
	{
		// Splits p into a high and a low char; with 8859_1 each becomes one byte, so 8080 (0x1F90)
		// turns into 0x1F, 0x90.
		return "" + (char) (p >> 8) + (char) (p & 0xff);
	}

	static void answer(DatagramSocket lb, DatagramPacket q, String entries) throws Exception
	{
		byte[] a = ("HOB LB\0R\0" + entries).getBytes("8859_1");
		lb.send(new DatagramPacket(a, a.length, q.getSocketAddress()));
	}

	/** a server that answers each read with its tag and the bytes read */
	static int tagged(final String tag) throws Exception
	{
		final ServerSocket server = listen(0);
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = server.accept();
						byte[] buf = new byte[100];
						// Reads once, up to 100 bytes, so the reply is the tag followed by
						// whatever that read returned; for ping reaching A that is Aping.
						int n = s.getInputStream().read(buf);
						s.getOutputStream().write((tag + new String(buf, 0, n)).getBytes());
						s.close();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return server.getLocalPort();
	}

	/** sends a load-balancing request, reads the proxy's answer, then relays "ping" */
	static String request(int port, String entries) throws Exception
	{
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(8000);
		byte[] body = ("HOB LB\0Q\0\2\0" + entries).getBytes("8859_1");
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		// One length byte that counts itself: the body for \3\100\2 is 11 + 3 = 14 bytes, so 15 is
		// written.
		req.write(body.length + 1);
		req.write(body);
		s.getOutputStream().write(req.toByteArray());
		InputStream in = s.getInputStream();
		int len = in.read();
		// A connection closed before any reply byte gives null, as for the silent gateway.
		if (len < 0)
			return null;
		String answer = new String(readN(in, len - 1), "8859_1");
		assertTrue(answer, answer.startsWith("HOB LB\0R\0"));
		s.getOutputStream().write("ping".getBytes());
		// Five bytes: the server's one-letter tag and the four of ping.
		String got = new String(readN(in, 5));
		s.close();
		return got;
	}

	@Test
	public void functionTwoPicksTheLowerLoad() throws Exception
	{
		assertEquals("Bping", request(gwPort, "\3\100\2"));
	}

	@Test
	public void applicationGetsTheServerThatOffersIt() throws Exception
	{
		assertEquals("Aping", request(gwPort, "\6\2calc"));
		assertEquals("Aping", request(gwPort, "\5\2odd"));
	}

	@Test
	public void noAnswerDropsTheClient() throws Exception
	{
		assertNull(request(silentPort, "\3\100\2"));
	}
}
