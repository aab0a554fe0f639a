package hob.proxy;

import static hob.proxy.ProxyTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** A DN the store doesn't hold ends the start with an error. */
public class UnknownDnTest
{
	@Test
	public void unknownDnEndsTheStart() throws Exception
	{
		install("cn=known", "<proxy own_port=\"" + freePort() + "\"/>");
		try {
			new Proxy(new String[] {"-ucn=unknown"}, null);
			fail("started");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Connect failed"));
		}
	}
}
