// Stand-in for hob.hlc.srv.sipset: only the host address lookup the proxy calls.
package hob.hlc.srv;

import java.net.InetAddress;

public class sipset
{
	/** this host's address, null when unknown */
	public static String m_get_own_ip()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
