// Stand-in for the hob.ssl client socket, on JSSE: streams, addresses, ports and timeout come from the SSL socket.
package hob.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.X509Certificate;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLSocket;

public class hsslcsoc extends Socket
{
	private SSLSocket ssl;
	private Socket plain;

	public hsslcsoc(hssldpro dpro, String host, int port)
			throws IOException
	{
		this(dpro, new Socket(host, port), host, port);
	}

	public hsslcsoc(hssldpro dpro, InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException
	{
		this(dpro, new Socket(address, port, localAddress, localPort), address.getHostAddress(), port);
	}

	private hsslcsoc(hssldpro dpro, Socket plain, String host, int port)
			throws IOException
	{
		this.plain = plain;
		ssl = (SSLSocket) dpro.context.getSocketFactory().createSocket(plain, host, port, true);
		ssl.setUseClientMode(true);
		try
		{
			ssl.startHandshake();
		}
		catch (IOException e)
		{
			plain.close();
			throw e;
		}
	}

	hsslcsoc(SSLSocket ssl, Socket plain)
	{
		this.ssl = ssl;
		this.plain = plain;
	}

	public Socket getNativeSocket()
	{
		return plain;
	}

	/** the peer certificate's common name: its length at byte 193, UTF-16LE characters from byte 195 */
	public void GetConnQDat(byte[] buf, int[] len)
	{
		String cn = "";
		try
		{
			X509Certificate cert = (X509Certificate) ssl.getSession().getPeerCertificates()[0];
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
				if (rdn.getType().equalsIgnoreCase("CN"))
					cn = rdn.getValue().toString();
		}
		catch (Exception e)
		{
		}
		buf[193] = (byte) cn.length();
		for (int i = 0; i < cn.length(); i++)
		{
			buf[195 + 2 * i] = (byte) cn.charAt(i);
			buf[196 + 2 * i] = (byte) (cn.charAt(i) >> 8);
		}
		len[0] = cn.length() == 0 ? 0 : 195 + 2 * cn.length();
	}

	public InputStream getInputStream() throws IOException { return ssl.getInputStream(); }
	public OutputStream getOutputStream() throws IOException { return ssl.getOutputStream(); }
	public InetAddress getInetAddress() { return ssl.getInetAddress(); }
	public InetAddress getLocalAddress() { return ssl.getLocalAddress(); }
	public int getPort() { return ssl.getPort(); }
	public int getLocalPort() { return ssl.getLocalPort(); }
	public void setSoTimeout(int timeout) throws SocketException { ssl.setSoTimeout(timeout); }
	public int getSoTimeout() throws SocketException { return ssl.getSoTimeout(); }
	public boolean isClosed() { return ssl.isClosed(); }
	public void close() throws IOException { ssl.close(); }
}
