/*
 * Builds a store entry for cn=applet with one relay gateway to an echo server. It then starts the
 * proxy as an applet whose stub answers only the parameter user, and checks that bytes sent to the
 * gateway come back unchanged.
 */
package hob.proxy;

import static hob.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import org.junit.Test;

/** Start as an applet: ProxyServer.init() takes the DN from the parameter user. */
public class AppletStartTest
{
	@Test
	public void initStartsTheProxyForTheUserParameter() throws Exception
	{
		int gwPort = freePort(), destPort = freePort();
		install("cn=applet", "<proxy own_port=\"" + freePort() + "\"><relay proxy_port=\"" + gwPort
				+ "\" dest_ip_adr=\"127.0.0.1\" dest_port=\"" + destPort + "\"/></proxy>");
		echo(destPort);
		System.setProperty("java.awt.headless", "false");	// an applet is made without a display all the same
		ProxyServer applet = new ProxyServer();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			// Every other parameter reads as null, so the DN can only come from user.
			public String getParameter(String name) { return "user".equals(name) ? "cn=applet" : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		assertEquals("applet", new String(roundTrip(gwPort, "applet".getBytes())));
	}
}
