/*
 * Starts a proxy with in_security on and a TLS gateway to a plain echo server, with a self-signed
 * key store written as hserver before the proxy starts. One test relays over TLS and waits for the
 * log line with the certificate's common name. The other breaks the password file, adds a gateway
 * by reload and checks that it stays down.
 */
package hob.proxy;

import static hob.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/** SSL with in_security: TLS clients in, plain out; a bad password leaves a gateway down. */
public class SslInboundTest
{
	static int gwPort, destPort, ownPort;
	static File store;
	static String settings;

	@BeforeClass
	public static void start() throws Exception
	{
		gwPort = freePort();
		destPort = freePort();
		ownPort = freePort();
		settings = "<proxy own_port=\"" + ownPort + "\" in_security=\"true\" ssllog=\"true\">"
				+ "<tls proxy_port=\"" + gwPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + destPort + "\" security=\"true\"/>";
		install("cn=sslin", settings + "</proxy>");
		store = sslFiles("hserver");
		echo(destPort);
		new Proxy(new String[] {"-ucn=sslin"}, null);
	}

	@Test
	public void tlsClientIsRelayedAndItsCommonNameLogged() throws Exception
	{
		// The client's context is built from the same key store the gateway reads, so it trusts
		// that certificate.
		SSLSocket s = (SSLSocket) sslContext(store).getSocketFactory().createSocket("127.0.0.1", gwPort);
		assertEquals("over tls", new String(exchange(s, "over tls".getBytes())));
		s.close();
		waitFor(() -> read("proxy.dat/logProxy.txt").contains("(CommonName: ProxyTester)"));
	}

	@Test
	public void wrongPasswordLeavesTheGatewayDown() throws Exception
	{
		// The password changes after the proxy is up, so the reload below is what reads it.
		java.nio.file.Files.write(new File(install, "sslsettings/hserver.pwd").toPath(), "wrong".getBytes());
		int badPort = freePort();
		writeSettings("cn=sslin", settings + "<bad proxy_port=\"" + badPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\""
				+ destPort + "\" security=\"true\"/></proxy>");
		Socket m = monitor(ownPort, "cn=sslin");
		assertEquals(0, at(command(m, 4104, ""), 16));
		m.close();
		String log = read("proxy.dat/logProxy.txt");
		assertTrue(log, log.contains("121\t12\tbad|2") && log.contains("121\t1\tbad|Gateway could not be started."));
		assertNotListening(badPort);
	}
}
