// Stand-in for the hob.tools.CHM helper library: only the members the proxy calls.
package hob.tools;

import java.applet.Applet;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class CHM
{
	public static String m_InstallDir;			// install folder, ends in the file separator
	public static Vector vRD_VPN = null;		// no VPN client here: the proxy opens its own sockets
	private static String[] startup;

	public static void setSysParam(String[] args, Applet applet)
	{
		m_InstallDir = System.getProperty("user.dir") + File.separator;
		startup = args;
	}

	public static String[] get_startup()
	{
		return startup;
	}

	public static ResourceBundle getResourceBundle(String name, Locale locale)
	{
		return ResourceBundle.getBundle(name, locale == null ? Locale.getDefault() : locale);
	}

	/** the int with its bytes swapped, so that DataOutputStream.writeInt writes it little-endian */
	public static int lendWriteInt(int i)
	{
		return Integer.reverseBytes(i);
	}
}
