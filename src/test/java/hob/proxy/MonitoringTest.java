/*
 * Tests the proxy's monitoring port, talking to it with the little-endian framed messages from
 * ProxyTestSupport. The settings give gateways in different states: before the proxy starts, a
 * plain server socket holds the busy gateway's port and a file takes the place of gone's trace
 * folder. Status can then show one running and one failed gateway. The tests share ownPort, which
 * the reload test moves, so monitor() and the raw sockets reach the monitoring socket wherever the
 * latest reload put it.
 */
package hob.proxy;

import static hob.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import hob.tools.PNode;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.BeforeClass;
import org.junit.Test;

/** The monitoring protocol on own_port, status, log, files, trace and reload. */
public class MonitoringTest
{
	static int ownPort, relayPort, echoPort, gonePort, movedPort, busyPort;
	static ServerSocket busy;

	@BeforeClass
	public static void start() throws Exception
	{
		ownPort = freePort();
		relayPort = freePort();
		echoPort = freePort();
		gonePort = freePort();
		movedPort = freePort();
		// Held open for the whole class so the busy gateway can't bind its port.
		busy = new ServerSocket(0);
		busyPort = busy.getLocalPort();
		// gone's trace file can't be opened: proxy.dat/blocked is a file, not a folder
		install("cn=mon", settings(ownPort, "<gone proxy_port=\"" + gonePort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + echoPort + "\" tracefile=\"blocked/gone.trc\"/>"
				+ "<moved proxy_port=\"" + movedPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + freePort() + "\"/>"));
		new File(install, "proxy.dat").mkdirs();
		new File(install, "proxy.dat/blocked").createNewFile();
		echo(echoPort);
		new Proxy(new String[] {"-ucn=mon"}, null);
	}

	static String settings(int own, String more)
	{
		return "<proxy own_port=\"" + own + "\">"
				+ "<relay proxy_port=\"" + relayPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + echoPort + "\" tracefile=\"trace.trc\"/>"
				+ "<busy proxy_port=\"" + busyPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + echoPort + "\"/>" + more + "</proxy>";
	}

	static Socket monitor() throws Exception
	{
		return ProxyTestSupport.monitor(ownPort, "cn=mon");
	}

	@Test
	public void statusShowsRunningAndFailedGateways() throws Exception
	{
		Socket m = monitor();
		PNode status = new PNode(text(command(m, 4099, "")).getBytes("8859_1"));
		// Status 0 marks the running relay and 1 the busy gateway, whose message names the port it
		// couldn't take.
		assertEquals(0, status.getNode("relay").readInt("status", -1));
		assertTrue(status.getNode("relay").attrExists("noofconn"));
		assertEquals(1, status.getNode("busy").readInt("status", -1));
		assertTrue(status.getNode("busy").readString("stsmsg", "").contains(String.valueOf(busyPort)));

		String aid = aid("cn=mon");
		byte[] ok = command(m, 4097, "<q aid=\"" + aid + "\"/>");
		assertEquals(0, at(ok, 16));
		assertTrue(text(ok).contains("<relay "));
		// An aid with a 1 put in front doesn't match, and the answer carries 0x7106 at offset 16.
		assertEquals(0x7106, at(command(m, 4097, "<q aid=\"1" + aid + "\"/>"), 16));
		m.close();
	}

	@Test
	public void filesLogAndReloadWaitForTheAidAndAHugeLengthEndsTheConnection() throws Exception
	{
		Socket m = new Socket("127.0.0.1", ownPort);
		assertEquals(0x7106, at(command(m, 2, ""), 16));
		assertEquals(0x7106, at(command(m, 4101, ""), 16));
		assertEquals(0x7106, at(command(m, 4104, ""), 16));
		m.close();
		m = new Socket("127.0.0.1", ownPort);
		m.setSoTimeout(5000);
		// A length of 00 00 00 10 read little-endian is 0x10000000 = 268435456; the proxy closes
		// the connection instead of answering, so the read ends at -1.
		m.getOutputStream().write(new byte[] {0, 0, 0, 0x10, 0, 0, 0, 0});	// 256 MB
		assertEquals(-1, m.getInputStream().read());
		m.close();
	}

	@Test
	public void logIsReadAndPushedAndOtherCommandsAnswer() throws Exception
	{
		Socket m = monitor();
		assertTrue(text(command(m, 4101, "<q hot=\"true\"/>")).contains("\t120\t4\t"));
		roundTrip(relayPort, "logged".getBytes());
		byte[] pushed;
		// Pushed messages carry 4106 at offset 20; the loop skips everything else until the line
		// for the relayed connection arrives.
		do {
			pushed = answer(m);
		} while (at(pushed, 20) != 4106 || !text(pushed).contains("\t121\t5\trelay"));
		send(m, 4106, "");	// ends the pushing, no answer

		assertTrue(text(command(m, 4100, "")).startsWith("time"));
		assertTrue(text(command(m, 4105, "")).length() > 0);
		assertEquals(0x7111, at(command(m, 4242, ""), 16));
		// Command 8 still gets an answer, after which the stream ends and answer returns null.
		assertNotNull(command(m, 8, ""));
		assertNull(answer(m));
		m.close();
	}

	/** command 2: one file below proxy.dat/; answers the file's bytes, or null when none came */
	static byte[] getFile(Socket m, String name) throws Exception
	{
		// Unlike send, this message has a 36-byte head: the name length sits at offset 32 and the
		// name at 36, and the total at offset 0 counts both.
		ByteBuffer b = ByteBuffer.allocate(36 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(36 + name.length()).putInt(0).putInt(1402).putInt(2).putInt(0).putInt(2).putInt(0);
		b.putInt(0).putInt(name.length()).put(name.getBytes("8859_1"));
		m.getOutputStream().write(b.array());
		ByteBuffer a = ByteBuffer.wrap(answer(m)).order(ByteOrder.LITTLE_ENDIAN);
		// A zero at offset 24 means the answer holds no file, as for the path that climbs out of
		// proxy.dat.
		if (a.getInt(24) == 0)
			return null;
		// Length-prefixed fields follow: for a path of 20 bytes, the file name's length is at 52,
		// and the data's length comes right after that name.
		int p = 32 + a.getInt(28);	// after the path: the file name, then the data
		p += 4 + a.getInt(p);
		byte[] data = new byte[a.getInt(p)];
		a.position(p + 4);
		a.get(data);
		return data;
	}

	@Test
	public void traceFileIsServedAndPathsOutsideAreNot() throws Exception
	{
		roundTrip(relayPort, "traced bytes".getBytes());
		Socket m = monitor();
		String trace = new String(getFile(m, "trace.trc"), "8859_1");
		assertTrue(trace.startsWith("TH") && trace.contains("CN") && trace.contains("traced bytes"));
		assertNull(getFile(m, "..\\hlset\\cn=mon\\proxy.hxml"));
		m.close();
	}

	@Test
	public void reloadFollowsChangedSettings() throws Exception
	{
		int addedPort = freePort(), newOwn = freePort();
		writeSettings("cn=mon", settings(newOwn, "<added proxy_port=\"" + addedPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + echoPort + "\"/>"
				+ "<moved proxy_port=\"" + movedPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + echoPort + "\"/>"));
		Socket m = monitor();
		assertEquals(0, at(command(m, 4104, ""), 16));
		m.close();
		// The reload moved the monitoring socket to newOwn; later calls of monitor() read this
		// field.
		ownPort = newOwn;
		assertEquals("added", new String(roundTrip(addedPort, "added".getBytes())));
		assertEquals("moved", new String(roundTrip(movedPort, "moved".getBytes())));
		assertNotListening(gonePort);
		m = monitor();
		assertTrue(text(command(m, 4105, "")).length() > 0);
		m.close();
	}

	@Test
	public void reloadsThatRenewTheMonitoringSocketOnTheSamePortKeepItListening() throws Exception
	{
		Socket m = monitor();
		for (int i = 0; i < 8; i++) {
			// Even rounds add own_ip and odd rounds drop it, so each reload changes the settings
			// while the port stays the same, all on one connection.
			writeSettings("cn=mon", settings(ownPort, "").replace("<proxy ", i % 2 == 0 ? "<proxy own_ip=\"127.0.0.1\" " : "<proxy "));
			assertEquals(0, at(command(m, 4104, ""), 16));
		}
		m.close();
		m = monitor();
		assertEquals(0, at(command(m, 4099, ""), 16));
		m.close();
	}
}
