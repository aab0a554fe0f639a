// Stand-in for the hob.ssl server socket, on JSSE: accepts TCP, then serves TLS on it.
package hob.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class hsslssoc extends ServerSocket
{
	private hssldpro dpro;

	public hsslssoc(hssldpro dpro, int port)
			throws IOException
	{
		super(port);
		this.dpro = dpro;
	}

	public hsslssoc(hssldpro dpro, int port, int backlog, InetAddress address)
			throws IOException
	{
		super(port, backlog, address);
		this.dpro = dpro;
	}

	/** the handshake runs on the first read or write, and asks for the client's certificate */
	public Socket accept()
			throws IOException
	{
		Socket plain = super.accept();
		SSLSocket ssl = (SSLSocket) dpro.context.getSocketFactory().createSocket(plain,
				plain.getInetAddress().getHostAddress(), plain.getPort(), true);
		ssl.setUseClientMode(false);
		ssl.setWantClientAuth(true);
		return new hsslcsoc(ssl, plain);
	}
}
