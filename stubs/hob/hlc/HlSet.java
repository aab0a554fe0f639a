// Stand-in for the configuration server's client: one folder an entry, <root>/<id>/<file>; the id is the DN.
package hob.hlc;

import hob.tools.PNode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

public class HlSet
{
	private File root;

	HlSet(String rootDir)
	{
		root = new File(rootDir);
	}

	File entryDir(String id)
	{
		return new File(root, id);
	}

	/** command 11 with dn: answers the node with id, or null when the store has no such entry */
	public byte[] hlGeneric(PNode cmd, Object props)
			throws Exception
	{
		if (cmd.readInt("cmd", -1) != 11)
			throw new Exception("7111 command not supported");
		String dn = cmd.readString("dn", "");
		if (dn.length() == 0 || !entryDir(dn).isDirectory())
			return null;
		PNode ret = new PNode();
		ret.writeString("id", dn, null);
		return ret.toByteArray();
	}

	/** one Vector per name: path, file name and content; empty when the file is absent */
	public Vector[] getfiles(String id, String[] names, int[] methods)
			throws Exception
	{
		Vector[] ret = new Vector[names.length];
		for (int i = 0; i < names.length; i++)
		{
			ret[i] = new Vector();
			File file = new File(entryDir(id), names[i]);
			if (file.isFile())
			{
				ret[i].addElement(file.getParent());
				ret[i].addElement(file.getName());
				ret[i].addElement(Files.readAllBytes(file.toPath()));
			}
		}
		return ret;
	}

	/** writes each file; a path starting with \ is taken from the store's root */
	public void putfiles(String id, String[] paths, byte[][] data)
			throws Exception
	{
		for (int i = 0; i < paths.length; i++)
		{
			String path = paths[i].replace('\\', File.separatorChar);
			File file = paths[i].startsWith("\\") ? new File(root, path) : new File(entryDir(id), path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(data[i]);
			out.close();
		}
	}

	/** used only with a VPN client, which these machines don't have */
	public static Socket getSocket(String host, int port, String[] startup, String caller)
			throws Exception
	{
		return new Socket(host, port);
	}
}
