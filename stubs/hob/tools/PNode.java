// Stand-in for hob.tools.PNode: a named node of string attributes and child nodes, kept as XML text.
package hob.tools;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PNode
{
	private String name;
	private Vector attrNames = new Vector();
	private Hashtable attrs = new Hashtable();
	private Vector childNames = new Vector();
	private Hashtable children = new Hashtable();

	public PNode()
	{
		this("node", null);
	}

	public PNode(String name, PNode parent)
	{
		this.name = name;
		if (parent != null)
			parent.addNode(this);
	}

	public PNode(byte[] data)
	{
		this(data, 0, data.length);
	}

	/** parses the XML text that encode() gives; no bytes give an empty node */
	public PNode(byte[] data, int offset, int length)
	{
		this();
		if (length <= 0)
			return;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data, offset, length)).getDocumentElement();
			fill(this, root);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("PNode: " + e.getMessage());
		}
	}

	private static void fill(PNode node, Element el)
	{
		node.name = el.getTagName();
		NamedNodeMap map = el.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
			node.setAttr(map.item(i).getNodeName(), map.item(i).getNodeValue());
		NodeList list = el.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				PNode child = new PNode();
				fill(child, (Element) list.item(i));
				node.addNode(child);
			}
	}

	public String getName()
	{
		return name;
	}

	private void setAttr(String key, String value)
	{
		if (!attrs.containsKey(key))
			attrNames.addElement(key);
		attrs.put(key, value);
	}

	public boolean attrExists(String key)
	{
		return attrs.containsKey(key);
	}

	public void delAttr(String key)
	{
		attrs.remove(key);
		attrNames.removeElement(key);
	}

	public String readString(String key, String def)
	{
		String value = (String) attrs.get(key);
		return value == null ? def : value;
	}

	public int readInt(String key, int def)
	{
		try
		{
			return Integer.parseInt(readString(key, "").trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public boolean readBool(String key, boolean def)
	{
		String value = readString(key, null);
		return value == null ? def : (value.equals("true") || value.equals("1"));
	}

	public void writeString(String key, String value, String def)
	{
		if (value == null || value.equals(def))
			delAttr(key);
		else
			setAttr(key, value);
	}

	public void writeInt(String key, int value, int def)
	{
		if (value == def)
			delAttr(key);
		else
			setAttr(key, String.valueOf(value));
	}

	/** adds the node as a child; a child of the same name is replaced in its place */
	public void addNode(PNode node)
	{
		if (!children.containsKey(node.name))
			childNames.addElement(node.name);
		children.put(node.name, node);
	}

	public PNode getExistingChild(String childName)
	{
		return (PNode) children.get(childName);
	}

	public PNode getNode(String childName)
	{
		PNode node = getExistingChild(childName);
		return node != null ? node : new PNode(childName, this);
	}

	public Enumeration enumNodes()
	{
		return ((Vector) childNames.clone()).elements();
	}

	public String encode()
	{
		StringBuffer sb = new StringBuffer();
		encode(sb);
		return sb.toString();
	}

	private void encode(StringBuffer sb)
	{
		sb.append('<').append(name);
		for (int i = 0; i < attrNames.size(); i++)
		{
			String key = (String) attrNames.elementAt(i);
			sb.append(' ').append(key).append("=\"");
			String value = (String) attrs.get(key);
			for (int j = 0; j < value.length(); j++)
			{
				char c = value.charAt(j);
				if (c == '&') sb.append("&amp;");
				else if (c == '<') sb.append("&lt;");
				else if (c == '>') sb.append("&gt;");
				else if (c == '"') sb.append("&quot;");
				else if (c < 0x20) sb.append("&#").append((int) c).append(';');
				else sb.append(c);
			}
			sb.append('"');
		}
		if (childNames.isEmpty())
		{
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (int i = 0; i < childNames.size(); i++)
			((PNode) children.get(childNames.elementAt(i))).encode(sb);
		sb.append("</").append(name).append('>');
	}

	public byte[] toByteArray()
	{
		try
		{
			return encode().getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return encode().getBytes();
		}
	}
}
