/*
 * Accepts clients on one local port and, for each, relays traffic to a destination through a pair
 * of TransferThread objects. A constructor copies the settings, then GTWThreadStart builds a plain
 * or SSL listener and starts this thread. run accepts in a loop: in modes 0 and 1 it opens the
 * destination with CreateServerSocket, links the two threads as peers and records the pair in
 * gateway.lstConn. The loop ends when accept fails, or after one connection for an FTP data
 * instance, and then closes the listener.
 */
package hob.proxy;

import hob.hlc.HlSet;
import hob.ssl.hsslcsoc;
import hob.ssl.hsslssoc;
import hob.tools.CHM;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

class GatewayThread extends Thread {
	protected ServerSocket listenSocket = null;
	protected hsslssoc SSLlistenSocket = null;
	protected Gateway gateway;
	protected boolean		bSecurity;
	protected boolean		binSecurity;
	protected boolean		bSSLLogging;
	/**
	 * Set only by the second constructor; it adds a two-minute accept timeout, a single connection
	 * and an " FTPData" suffix in log texts.
	 */
	protected boolean		bFTPData=false;
	/**
	 * Modes 0 and 1 open a destination per client; other values start only the client-side
	 * TransferThread.
	 */
	public int mode;
	public String pGateway ="Proxy Gateway: ";
	protected int inHostPort;
	protected int iDest_Port;
	protected int WTS_Port;
	protected String szDest_IP;
	private String szTmpPort=" Port ";
	protected String szFTPData=" FTPData";


	protected String szProxyIn="";
	protected String szProxyOut="";

	public GatewayThread(Gateway g) throws Exception {
		gateway = g;
		szDest_IP = g.sz_Dest_IP;
		inHostPort = g.getinHostPort();
		iDest_Port = g.i_Dest_Port;
		mode=g.mode;
		WTS_Port=g.WTS_Port;
		szProxyIn = g.sz_Proxy_InAdr;
		szProxyOut = g.sz_Proxy_OutAdr;

		GTWThreadStart();
	}
	/**
	 * Forces mode 0, so the one accepted data connection always gets a destination socket.
	 */
	public GatewayThread(Gateway g, int i_HostPort,int i_Dest_Port,String sz_Dest_IP,String sz_ProxyIn,String sz_ProxyOut) throws Exception {
		bFTPData=true;
		gateway = g;
		szDest_IP = sz_Dest_IP;
		inHostPort = i_HostPort;
		iDest_Port = i_Dest_Port;
		mode=0;
		szProxyIn = sz_ProxyIn;
		szProxyOut = sz_ProxyOut;
		GTWThreadStart();
	}


	/**
	 * Needs the fields set by a constructor first. A failure is rethrown with the port and suffix
	 * appended, e.g. "Address in use" becomes "Address in use2121 FTPData".
	 */
	private void GTWThreadStart() throws Exception{
		try {
			bSecurity=gateway.getSecurity();
			binSecurity=gateway.getinSecurity();
			bSSLLogging=gateway.getLogging();

			// Without FTP data the suffix is blanked, so the log and console texts carry nothing
			// extra.
			if (bFTPData){
				szTmpPort=szFTPData + szTmpPort;
			}
			else{
				szFTPData="";
			}
			// bSSLInOut is checked first and uses the sslIn context; a bound address adds a
			// backlog of 50.
			if (gateway.bSSLInOut){
				if (szProxyIn == null){
					SSLlistenSocket = new hsslssoc(gateway.sslIn,inHostPort);
				} else {
					SSLlistenSocket = new hsslssoc(gateway.sslIn, inHostPort, 50, InetAddress.getByName(szProxyIn));
				}
				if (bFTPData) {
					// 120000 ms is two minutes, after which accept fails and run ends.
					SSLlistenSocket.setSoTimeout(120000);
				}
			} else	if (bSecurity && binSecurity) {
				if (szProxyIn == null) {
					SSLlistenSocket = new hsslssoc(gateway.sslSingle, inHostPort);
				} else {
					SSLlistenSocket =new hsslssoc(gateway.sslSingle,inHostPort, 50, InetAddress.getByName(szProxyIn));
				}
				if (bFTPData){
					SSLlistenSocket.setSoTimeout(120000);
				}
			} else {
				if (szProxyIn == null) {
					listenSocket = new ServerSocket(inHostPort);
				} else {
					listenSocket = new ServerSocket(inHostPort, 50, InetAddress.getByName(szProxyIn));
				}
				if (bFTPData){
					listenSocket.setSoTimeout(120000);
				}
			}
			// Started only after a listener has been assigned, so run finds it.
			this.start();
			gateway.status=0;
		} catch (Exception e) {
			throw new Exception(e.getMessage() + inHostPort + szFTPData);
		}
		Proxy.writeLog_v2(2, 121, 2,gateway.sz_GatewayName + '\007' + String.valueOf(inHostPort) + szFTPData + '\007' + String.valueOf(gateway.status),null);
		System.out.println("Gateway: " + gateway.sz_GatewayName + ":" + szTmpPort + inHostPort + " " + gateway.res.getString("\u6005"));
	}

	/**
	 * Synchronized, and each socket reference is nulled after closing, so a second call neither
	 * closes nor logs again.
	 */
	synchronized public void releaseListening() {
		if (listenSocket != null) {
			try {
				listenSocket.close();
			}
			catch (IOException ex) {
			}
			listenSocket = null;
			Proxy.writeLog_v2(2, 121, 3,gateway.sz_GatewayName + '\007' + String.valueOf(inHostPort) + szFTPData,null);
		}
		if (SSLlistenSocket != null) {
			try {
				SSLlistenSocket.close();
			}
			catch (IOException ex) {
			}
			SSLlistenSocket = null;
			Proxy.writeLog_v2(2, 121, 3,gateway.sz_GatewayName + '\007' + String.valueOf(inHostPort) + szFTPData,null);
		}
	}
	public void run() {
		boolean bCont = true;
		while (bCont) {
			Socket clientSock = null, svrSock = null;
			TransferThread client = null, server = null;

			try {
				// Uses the SSL listener only when both security flags are set; otherwise it uses
				// the plain listener.
				if (bSecurity && binSecurity) {
					clientSock = SSLlistenSocket.accept();
					
					if (gateway.bKeepAliveIn) {
						((hsslcsoc)clientSock).getNativeSocket().setKeepAlive(true);
					}
				}else{
					clientSock = listenSocket.accept();
					if (gateway.bKeepAliveIn) {
						clientSock.setKeepAlive(true);
					}
				}
				// iTimeOut is in minutes, e.g. 5 gives a read timeout of 300000 ms.
				clientSock.setSoTimeout(gateway.iTimeOut * 60000);
			} catch (Exception e) {
				// Any accept failure, including the FTP data timeout, stops the loop.
				gateway.status=4;
				Proxy.writeLog_v2(0, 121, 4,gateway.sz_GatewayName + '\007' + String.valueOf(inHostPort) + '\007' + e.getMessage(),null);
				try {
					clientSock.close();
				} catch (Exception e1) {
				}
				clientSock = null;
				bCont = false;
				break;
			}
			// an FTP data gateway serves a single connection only
			if (bFTPData){
				// Frees the port right after the single accept.
				releaseListening();
			}
			if ((mode == 0) || (mode == 1)) {
				// If the destination cannot be reached, the client is closed and the loop goes on
				// to the next accept.
				svrSock = CreateServerSocket(szDest_IP, iDest_Port,clientSock.getInetAddress().getHostAddress(),CHM.vRD_VPN);
				if (svrSock == null && clientSock != null) {
					try {
						clientSock.close();
					} catch (Exception ex) {	}
					continue;
				}
			}
			try {
				client = new TransferThread(clientSock, true, gateway,mode,this);
				if ((mode == 0) || (mode == 1)) {
					server = new TransferThread(svrSock, false, gateway,mode,this);
					// Each side gets its peer before either starts, so each can relay to the
					// other.
					client.init(server);
					server.init(client);
					gateway.lstConn.put(client, server);
					if (!client.isAlive())
						client.start();
					if (!server.isAlive())
						server.start();
				} else {
					// No peer here; CreateServerThread can attach one later.
					client.init(null);
					if (!client.isAlive())
						client.start();
				}
				boolean bInSSL = false;
				String sCommonName = "";
				if (bSSLLogging && bSecurity && binSecurity) {
					// read the client certificate's common name from the SSL connection data
					String cn = "";
					int[] iLen = new int[1];
					byte[] byBuffer;
					iLen[0] = 512;
					byBuffer = new byte[iLen[0]];
					((hsslcsoc) clientSock).GetConnQDat(byBuffer, iLen);
					// Reads a length from byte 193, then one character from every second byte
					// starting at 195; a length of 3 reads bytes 195, 197 and 199.
					int cnLength = byBuffer[193];
					for (int j = 0; j != cnLength; j++) {
						cn += (char) byBuffer[195 + (j * 2)];
					}
					bInSSL = true;
					sCommonName = "(CommonName: " + cn + ")";

				}
				if ((mode == 0) || (mode == 1)) {
					Proxy.writeLog_v2(2, 121, 5,gateway.sz_GatewayName + '\007' +
							(bInSSL ? "SSL-" : "") + '\007' +
							szFTPData + '\007' +
							client.localHostName + '\007' +
							String.valueOf(client.localPort) + '\007' +
							server.remoteHostName + '\007' +
							(server.remotePort) + '\007' +
							sCommonName, client.localHostName);
				}
			} catch (Exception ex) {
				// A setup failure closes both sockets and the loop keeps accepting.
				gateway.status=4;
				try {
					clientSock.close();
					if (svrSock != null)	// modes 2 and 3 open no destination here
						svrSock.close();
				} catch (IOException ex2) {
				}
				clientSock = null;
				svrSock = null;
			}
			if (bFTPData){
				break;
			}
		}

		releaseListening();
	}
	public Socket CreateServerSocket(String szDest_IP,int iDest_Port,String sClientIP,Vector vRD_VPN) {
		Socket svrSock=null;

		// A non-null VPN list routes the connection through HlSet; any Throwable yields null.
		if (vRD_VPN!=null) {
			try {
				svrSock=HlSet.getSocket(szDest_IP, iDest_Port, CHM.get_startup(), "PROXY");
			} catch (Throwable dd) {
				System.out.println("HlSet.getScoket failed: " + dd);
				svrSock = null;
			}
			return svrSock;
		}

		try {
			// Outbound SSL is used only when security is on but inbound security is off; local
			// port 0 lets the system choose.
			if (bSecurity && !binSecurity){
				if (szProxyOut == null){
					svrSock = new hsslcsoc(gateway.sslSingle,szDest_IP,iDest_Port);
				} else {
					svrSock = new hsslcsoc(gateway.sslSingle,InetAddress.getByName(szDest_IP), iDest_Port,InetAddress.getByName(szProxyOut), 0);
				}
				if (gateway.bKeepAliveOut) {
					((hsslcsoc)svrSock).getNativeSocket().setKeepAlive(true);
				}
			}else{
				if (szProxyOut == null){
					svrSock = new Socket(szDest_IP, iDest_Port);
				} else {
					svrSock = new Socket(InetAddress.getByName(szDest_IP), iDest_Port, InetAddress.getByName(szProxyOut), 0);
				}
				if (gateway.bKeepAliveOut) {
					svrSock.setKeepAlive(true);
				}
			}
		} catch (IOException e) {
			// Logged with the client address; the caller receives null.
			Proxy.writeLog_v2(0, 121, 6,gateway.sz_GatewayName + '\007' + szDest_IP + '\007' + String.valueOf(iDest_Port)+szFTPData + '\007' + e.getMessage(),sClientIP);
			gateway.status=4;
			svrSock = null;
		}
		return svrSock;
	}

	/**
	 * Creates, starts and registers a destination-side thread for an existing client thread,
	 * linking only the new thread to its peer.
	 */
	public TransferThread CreateServerThread(TransferThread Client,Socket svrSock) {
		TransferThread server=new TransferThread(svrSock, false, gateway,mode,this);
		server.init(Client);
		if (!server.isAlive())
			server.start();
		gateway.lstConn.put(Client, server);
		return server;
	}

}
