/*
 * Starts one proxy from the store entry cn=plain,o=test with three gateways. relay goes to an echo
 * server, later goes to a port where nothing listens yet, and quick goes to a server socket the
 * test accepts on itself. The tests check relaying both ways, the monitor.hxml and log the proxy
 * writes, that a dead destination drops only its client, and that a client's close reaches its
 * destination.
 */
package hob.proxy;

import static hob.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start from the store, relay through a plain gateway, log. */
public class PlainGatewayTest
{
	static int gwPort, destPort, downPort, downDest, quickPort;
	static ServerSocket quickDest;

	@BeforeClass
	public static void start() throws Exception
	{
		gwPort = freePort();
		destPort = freePort();
		downPort = freePort();
		downDest = freePort();
		quickPort = freePort();
		quickDest = listen(0);
		install("cn=plain,o=test", "<proxy own_port=\"" + freePort() + "\" logfilename=\"plain.log\">"
				+ "<relay proxy_port=\"" + gwPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + destPort
				+ "\" proxy_in_ip=\"127.0.0.1\" proxy_out_ip=\"127.0.0.1\" keepalive_in=\"true\" keepalive_out=\"true\" timeout=\"1\"/>"
				+ "<later proxy_port=\"" + downPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + downDest + "\"/>"
				+ "<quick proxy_port=\"" + quickPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + quickDest.getLocalPort() + "\"/>"
				+ "</proxy>");
		echo(destPort);
		new Proxy(new String[] {"-ucn=plain,o=test"}, null);
	}

	@Test
	public void relaysBothWaysAndWritesMonitorAndLog() throws Exception
	{
		assertEquals("hello", new String(roundTrip(gwPort, "hello".getBytes())));
		Socket s = new Socket("127.0.0.1", gwPort);
		byte[] big = new byte[100000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) (i * 7);
		assertArrayEquals(big, exchange(s, big));
		s.close();

		// The name written holds only the first part of the DN, cn=plain.
		String monitor = read("hlset/cn=plain,o=test/monitor.hxml");
		assertTrue(monitor, monitor.contains("name=\"cn=plain\"") && monitor.contains("aid=\""));
		// The log is written while the test runs on, so waitFor polls every 50 ms for up to 10
		// seconds before the whole log is read.
		waitFor(() -> read("proxy.dat/plain.log").contains("121\t7\trelay"));
		String log = read("proxy.dat/plain.log");
		assertTrue(log, log.contains("120\t4\t") && log.contains("121\t5\trelay"));
	}

	@Test
	public void unreachableDestinationDropsOnlyThatClient() throws Exception
	{
		Socket s = new Socket("127.0.0.1", downPort);
		s.setSoTimeout(5000);
		// Nothing listens on downDest yet, so the proxy closes the client and the read ends at -1.
		assertEquals(-1, s.getInputStream().read());
		s.close();
		waitFor(() -> read("proxy.dat/plain.log").contains("121\t6\tlater"));

		ServerSocket dest = echo(downDest);
		assertEquals("again", new String(roundTrip(downPort, "again".getBytes())));
		dest.close();
	}

	@Test
	public void clientThatClosesAtOnceClosesItsDestination() throws Exception
	{
		// Twenty rounds, since the client's close may land before or after the proxy reaches the
		// destination; each destination must get the 5 bytes and then the end of stream.
		for (int i = 0; i < 20; i++) {
			Socket s = new Socket("127.0.0.1", quickPort);
			s.getOutputStream().write("line\n".getBytes());
			s.close();
			Socket d = quickDest.accept();
			d.setSoTimeout(5000);
			assertEquals("line\n", new String(readN(d.getInputStream(), 5)));
			assertEquals("connection " + i, -1, d.getInputStream().read());
			d.close();
		}
	}
}
