/*
 * Starts a proxy with in_security off and a TLS gateway whose destination is a TLS echo server
 * built from the hclient key store, and checks that a plain client's bytes come back through it.
 */
package hob.proxy;

import static hob.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

/** SSL without in_security: plain clients in, TLS to the destination. */
public class SslOutboundTest
{
	@Test
	public void plainClientReachesTlsDestination() throws Exception
	{
		int gwPort = freePort(), destPort = freePort();
		install("cn=sslout", "<proxy own_port=\"" + freePort() + "\" in_security=\"false\">"
				+ "<tls proxy_port=\"" + gwPort + "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + destPort + "\" security=\"true\"/></proxy>");
		echo(sslContext(sslFiles("hclient")).getServerSocketFactory().createServerSocket(destPort, 50, InetAddress.getByName("127.0.0.1")));
		new Proxy(new String[] {"-ucn=sslout"}, null);
		assertEquals("to tls", new String(roundTrip(gwPort, "to tls".getBytes())));
	}
}
