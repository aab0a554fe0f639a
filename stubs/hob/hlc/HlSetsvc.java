// Stand-in for the configuration server's connect call: the store is kept as folders <install>/hlset/<DN>/.
package hob.hlc;

import hob.tools.CHM;
import hob.tools.PNode;

import java.applet.Applet;

public class HlSetsvc
{
	public static int iModeReport;

	/** takes the DN from -u<DN> in args, else from the applet's parameter user; puts the store in out[0] */
	public static PNode hConnect(Object server, Applet applet, String[] args, Object props, HlSet[] out)
			throws Exception
	{
		String dn = null;
		for (int i = 0; args != null && i < args.length; i++)
			if (args[i].startsWith("-u") && args[i].length() > 2)
				dn = args[i].substring(2);
		if (dn == null && applet != null)
			dn = applet.getParameter("user");
		if (dn == null || dn.length() == 0)
			throw new Exception("no user DN given (-u<DN>)");
		HlSet hlset = new HlSet(CHM.m_InstallDir + "hlset");
		if (!hlset.entryDir(dn).isDirectory())
			throw new Exception("user not known to the configuration store: " + dn);
		out[0] = hlset;
		PNode ret = new PNode();
		ret.writeString("dn", dn, null);
		return ret;
	}
}
