/*
 * Sends SOCKS4 CONNECT requests by hand to a proxy whose SOCKS gateway sits on the fixed port
 * 1080, with one echo server as a target. connect() writes the request and reads the 8-byte reply,
 * whose second byte is 0x5a when granted and 0x5b when rejected. The tests cover relaying by
 * address and by host name, a refused target, a wrong version, and whether the grant arrives
 * before data the destination sends at once.
 */
package hob.proxy;

import static hob.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** SOCKS4 and SOCKS4a on port 1080. */
public class SocksGatewayTest
{
	static int echoPort;

	@BeforeClass
	public static void start() throws Exception
	{
		echoPort = freePort();
		install("cn=socks", "<proxy own_port=\"" + freePort() + "\">"
				+ "<socks proxy_port=\"1080\" proxy_in_ip=\"127.0.0.1\"/></proxy>");
		echo(echoPort);
		new Proxy(new String[] {"-ucn=socks"}, null);
	}

	/** sends a CONNECT (version, command, port, address, user, host) and returns the socket and reply code */
	static Socket connect(int version, int port, byte[] address, String host, int[] reply) throws Exception
	{
		Socket s = new Socket("127.0.0.1", 1080);
		s.setSoTimeout(5000);
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		// Version, command 1 for CONNECT, then the port high byte first: 50000 is 0xC350, sent as
		// 0xC3 and 0x50.
		req.write(new byte[] {(byte) version, 1, (byte) (port >> 8), (byte) port});
		req.write(address);
		req.write("user\0".getBytes());
		if (host != null)
			req.write((host + "\0").getBytes());
		s.getOutputStream().write(req.toByteArray());
		byte[] answer = readN(s.getInputStream(), 8);
		// A reply shorter than 8 bytes means the proxy closed the connection, and gives -1.
		reply[0] = answer.length == 8 ? answer[1] & 0xff : -1;
		return s;
	}

	@Test
	public void socks4ByAddressAndSocks4aByNameAreRelayed() throws Exception
	{
		int[] reply = new int[1];
		Socket s = connect(4, echoPort, new byte[] {127, 0, 0, 1}, null, reply);
		assertEquals(0x5a, reply[0]);
		assertEquals("by address", new String(exchange(s, "by address".getBytes())));
		s.close();

		s = connect(4, echoPort, new byte[] {0, 0, 0, 1}, "localhost", reply);
		assertEquals(0x5a, reply[0]);
		assertEquals("by name", new String(exchange(s, "by name".getBytes())));
		s.close();
	}

	@Test
	public void unreachableTargetIsRefused() throws Exception
	{
		int[] reply = new int[1];
		connect(4, freePort(), new byte[] {127, 0, 0, 1}, null, reply).close();
		assertEquals(0x5b, reply[0]);
	}

	@Test
	public void wrongVersionDropsTheClient() throws Exception
	{
		int[] reply = new int[1];
		connect(5, echoPort, new byte[] {127, 0, 0, 1}, null, reply).close();
		assertEquals(-1, reply[0]);
	}

	@Test
	public void grantComesBeforeTheDestinationsBanner() throws Exception
	{
		final ServerSocket banner = listen(0);
		new Thread() {
			public void run() {
				try {
					while (true)
						banner.accept().getOutputStream().write("220 ready\r\n".getBytes());
				} catch (Exception e) {
				}
			}
		}.start();
		// The banner is written as soon as the destination accepts, so twenty tries give the race
		// a chance to put banner bytes ahead of the 8-byte grant.
		for (int i = 0; i < 20; i++) {
			int[] reply = new int[1];
			Socket s = connect(4, banner.getLocalPort(), new byte[] {127, 0, 0, 1}, null, reply);
			assertEquals("try " + i, 0x5a, reply[0]);
			assertEquals("220 ready\r\n", new String(readN(s.getInputStream(), 11)));
			s.close();
		}
		banner.close();
	}
}
