package hob.proxy;

import hob.tools.CHM;
import hob.tools.HOBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

class TransferThread extends Thread
{		
	protected int WTS_State = 0;
	protected Gateway gateway;
	protected GatewayThread gateThread;
	protected Socket sockfrom;
	protected TransferThread remoteThread;
	protected DataInputStream in;
	protected DataOutputStream DSout;
	protected boolean bConnected = false;
	protected boolean bClient;
	protected String str_client;
	protected String remoteHost;
	protected String remoteHostName = "";
	protected String localHost;
	protected String localHostName = "";
	protected int remotePort;
	protected int localPort;
	
	private int i_New_localPort;
	private int iNewRead = 0;
	
	private int mode;
	String	lbServerName;
	String  lbAppName;
	String  lbAppExe;
	String  lbAppWrkDir = null;
    int     lbPort = -1;
	byte[]  lbServerAdr = null;
	static final byte[] abreqsrv = {'H', 'O', 'B', ' ', 'L', 'B', 0, 'Q', 0, 2, 0};
	static final byte[] abanswer = {'H', 'O', 'B', ' ', 'L', 'B', 0, 'R', 0};
	public TransferThread(Socket sock, boolean bClient, Gateway gateway, int mode, GatewayThread gateThread)
	{
		this.gateway = gateway;
		this.bClient = bClient;
		if (bClient)
			str_client = "client";
		else
			str_client = "server";
		this.gateThread = gateThread;
		this.mode = mode;
		i_New_localPort = gateway.i_Proxy_Port;
		
		// get datastream
		sockfrom = sock;
		try
		{
			in = new DataInputStream(sockfrom.getInputStream());
			DSout = new DataOutputStream(sockfrom.getOutputStream());
			bConnected = true;
		}
		catch (IOException e)
		{
			System.err.println("I/O Error while initializing input and output streams.");
			e.printStackTrace();
			shutDown();
		}
	}	
	
	public void init(TransferThread trans)
	{
		this.remoteThread = trans;
		
		if (bClient)
		{
			remoteHost = this.sockfrom.getLocalAddress().getHostAddress();
			localHost = this.sockfrom.getInetAddress().getHostAddress();
			localHostName = sockfrom.getInetAddress().getHostAddress();
			remotePort = sockfrom.getLocalPort();
			localPort = sockfrom.getPort();
			if (gateway.sz_Proxy_InIP.length() > 0)
				remoteHost = gateway.sz_Proxy_InIP;
		}
		else
		{
			remoteHost = sockfrom.getInetAddress().getHostAddress();
			remoteHostName = sockfrom.getInetAddress().getHostAddress();
			localHost = sockfrom.getLocalAddress().getHostAddress();
			remotePort = sockfrom.getPort();
			localPort = sockfrom.getLocalPort();
		}		
	}
	
	public void shutDown()
	{		
		if (sockfrom != null)
		{	
			try
			{		
				if (DSout != null)
				{
	                DSout.close();
					DSout = null;
				}
                
                if (in != null)
				{
					in.close();
					in = null;
				}
				
                if (sockfrom != null)
                    sockfrom.close();
			}
			catch (IOException e)
			{
				System.err.println("I/O Error while closing socket.");
				e.printStackTrace();
			}
			sockfrom = null;			
			
			if (bClient && bConnected)
			{
				String remoteHostName = "NO Server";
				int remotePort = -1;
				if (remoteThread != null)
				{
					remoteHostName = remoteThread.remoteHostName;
					remotePort = remoteThread.remotePort;
				}
				Proxy.writeLog_v2(2, 121, 7, gateway.sz_GatewayName + "\u0007" + localHostName + "\u0007" + gateway.i_Proxy_Port + "\u0007" + remoteHostName + "\u0007" + remotePort, localHostName);
			}			
			
			bConnected = false;
		}
	}	
	
	public void receiveData(byte[] dataread, int si, int bytesread, boolean bClient)
	{
		try
		{
			DSout.write(dataread, si, bytesread);
			
			if (gateway.getTraceOn())
				gateway.keepTrace(dataread, bytesread, bClient, this);
		}
		catch (IOException io)
		{
			System.err.println("I/O Error while receiving data.");
			io.printStackTrace();
		}				
	}
	
	public void run()
	{		
		boolean	bCont = true;
		
		byte[] recvBuf = new byte[2048];
		
		// FTP PORT commands
		String szFTPClient = "";
		if (mode == 1)
		{
			if(bClient)
				szFTPClient = remoteHost.replace('.' , ',');
			else
				szFTPClient = localHost.replace('.' , ',');
		}
		if( mode == 2 )
		{
			if( bClient )
			{
				if ( LoadBalancing() == false || SendLB() == false )
				{
					gateway.removeConnection(this);
					return;
				}
				Proxy.writeLog_v2(3, 121, 8, gateway.sz_GatewayName + "\u0007" + localHostName + "\u0007" + lbServerName, localHostName);
				Socket svrSock = gateThread.CreateServerSocket(lbServerName, lbPort, null, null);
				if (svrSock == null)
				{
					shutDown();
					return;
				}
				remoteThread = gateThread.CreateServerThread(this, svrSock);
			}
		}
		else if (mode == 3)
		{
			if (bClient)
			{
				try
				{
					byte[] ret_buf = socks4_handler();
					Proxy.writeLog_v2(3, 121, 8, gateway.sz_GatewayName + "\u0007" + localHostName + "\u0007" + lbServerName, localHostName);
					Socket svrSock = null;
					if (lbServerName.endsWith(gateway.sz_Dest_IP))
						svrSock = gateThread.CreateServerSocket(lbServerName, lbPort, null, CHM.vRD_VPN);
					else
						svrSock = gateThread.CreateServerSocket(lbServerName, lbPort, null, null);
					if (svrSock == null)
					{
						ret_buf[0] = 0x00;
						ret_buf[1] = 0x5b;
						DSout.write(ret_buf);		
						shutDown();
						return;
					}
					ret_buf[0] = 0x00;
					ret_buf[1] = 0x5a;
					DSout.write(ret_buf);					
					remoteThread = gateThread.CreateServerThread(this, svrSock);
				}
				catch (Exception e)
				{
					gateway.removeConnection(this);
					return;
				}
			}
		}

		while (bCont)
		{
			try
			{
				int read;
				
				if (mode == 1)
				{
					for (read = 0; read < 2048; read++)
					{
						recvBuf[read] = in.readByte();
					
						if(	read > 1 )
							if( (recvBuf[read] == 0x0a) && (recvBuf[read-1] == 0x0d) )
							{
								read++;
								break;
							}
					}
				}
				else
					read = in.read(recvBuf);

				if (read == -1)
				{
					gateway.removeConnection(this);
					bCont = false;
				}
				else
				{
			  		if (gateway.getTraceOn() && bCont)
						gateway.keepTrace(recvBuf, read, bClient, this);

					if (mode == 1)
					{				
						if (bClient)
							recvBuf = byFTPPORT(read, recvBuf, szFTPClient);
				        else
							recvBuf = byFTP227(read, recvBuf, szFTPClient);
					
						read = iNewRead;
					}
					remoteThread.receiveData(recvBuf, 0, read, bClient);
				}
			}
			catch (InterruptedIOException eh2)
			{
				Proxy.writeLog_v2(1, 121, 9, gateway.sz_GatewayName + "\u0007" + localHostName + "\u0007" + gateway.i_Proxy_Port + "\u0007" + remoteThread.remoteHostName + "\u0007" + remoteThread.remotePort, localHostName);
				gateway.removeConnection(this);
				bCont = false;
			}
			catch (Exception e)
			{
				gateway.removeConnection(this);
				bCont = false;
			}
		}		
		if (!bClient)
			remoteThread.shutDown();	
	}
	
	private static String getIntToFTPstr( int iPortIn )
	{
		/*	iPortIn >> 8 liefert die oberen 8 Bit
			Anschließend durch 0xff den Rest löschen und so nur die unteren 8 Bit liefern
		*/
		return 	"," + Integer.toString( (iPortIn >> 8) & 0xff ) + "," + Integer.toString( iPortIn & 0xff );
	}
	
	private byte[] byFTP227( int iRead, byte[] byRecvBuf, String szFTPClient) throws Exception
	{
		if( iRead > 17 )
		{
			if ( byRecvBuf[2] == '7' && byRecvBuf[1] == '2' && byRecvBuf[0] == '2' )
			{
				int iPos;
				for ( iPos =  3; iPos < iRead; iPos++ )
					if ( byRecvBuf[iPos] == '(' )
					{
						iPos++;
						break;
					}

				String szrecvBuf = "";
				if( iPos < iRead )
					szrecvBuf = new String(byRecvBuf, 0, iPos, "8859_1");

				byte[] byTemp = new byte[iRead];
				int iFTPSrv = 0;
				int iCount = 0;
				while( iPos < iRead && iCount < 4)
				{
					byTemp[iFTPSrv] = byRecvBuf[iPos];
					if (byTemp[iFTPSrv]  == ',')
					{
						byTemp[iFTPSrv] = '.';				
						iCount++;
					}
					iPos++;
					iFTPSrv++;
				}
					
				String szFTPServer = "";
				if( iFTPSrv > 0 )
					szFTPServer = new String( byTemp, 0, iFTPSrv-1, "8859_1");

				boolean bNoExit = true;
				int i_Dest_Port = 0;
				iFTPSrv = 0;
				while( iPos < iRead && bNoExit)
				{
					byTemp[iFTPSrv] = byRecvBuf[iPos];
					if ( byTemp[iFTPSrv]  == ',' || byTemp[iFTPSrv] == ')')
					{
						// Letzte 8 bit String in int wandeln dann so auf 16 erweitern
						if ( iFTPSrv > 0 )
							i_Dest_Port = i_Dest_Port + Integer.parseInt( new String( byTemp, 0, iFTPSrv, "8859_1"));

						if( byTemp[iFTPSrv] == ',' )
							i_Dest_Port = i_Dest_Port << 8;
						
						if( byTemp[iFTPSrv] == ')' )
							bNoExit = false;

						iFTPSrv = -1;
					}
					iPos++;
					iFTPSrv++;
				}

				// Neuen FTP Port soglange suchen bis frei
				boolean b_New_localPort = true;
				while( b_New_localPort )
				{
					try
					{
						i_New_localPort++;
						new GatewayThread( gateway, i_New_localPort, i_Dest_Port, szFTPServer, gateway.sz_Proxy_InAdr, gateway.sz_Proxy_OutAdr );
						b_New_localPort = false;
					}
					catch (Exception eGT)
					{
						System.out.println( eGT );
					}
				}
				
				szrecvBuf = szrecvBuf + remoteThread.remoteHost.replace('.', ',') + getIntToFTPstr( i_New_localPort ) + ")";
				
        		byTemp = szrecvBuf.getBytes();
				iRead = szrecvBuf.length();
				System.arraycopy( byTemp, 0, byRecvBuf, 0, iRead);

				//CRLF am Ende
				byRecvBuf[iRead++] = 0x0d; 
				byRecvBuf[iRead++] = 0x0a;		
			}
		}
		iNewRead = iRead;
		return byRecvBuf;
	}
	
	private byte[] byFTPPORT( int iRead, byte[] byRecvBuf, String szFTPClient) throws Exception
	{	
		if( iRead > 15 )
		{
			if ( byRecvBuf[3] == 'T' && byRecvBuf[2] == 'R' && byRecvBuf[1] == 'O' && byRecvBuf[0] == 'P' )
			{
				int iPos;
				for ( iPos =  4; iPos < iRead; iPos++ )
					if ( byRecvBuf[iPos] != '(' )
					{
						iPos++;
						break;
					}

				String szrecvBuf = "";
				if( iPos < iRead )
					szrecvBuf = new String(byRecvBuf, 0, iPos, "8859_1");

				byte[] byTemp = new byte[iRead];
				int iFTPSrv = 0;
				int iCount = 0;
				while( iPos < iRead && iCount < 4)
				{
					byTemp[iFTPSrv] = byRecvBuf[iPos];
					if (byTemp[iFTPSrv]  == ',')
					{
						byTemp[iFTPSrv] = '.';				
						iCount++;
					}
					iPos++;
					iFTPSrv++;
				}

				String szFTPServer = "";
				if( iFTPSrv > 0 )
					szFTPServer = new String( byTemp, 0, iFTPSrv-1, "8859_1");

				boolean bNoExit = true;
				int i_Dest_Port = 0;
				iFTPSrv = 0;
				while( iPos < iRead && bNoExit)
				{
					byTemp[iFTPSrv] = byRecvBuf[iPos];
					if ( byTemp[iFTPSrv]  == ',' || byTemp[iFTPSrv] == 0x0D)
					{
						// Letzte 8 bit String in int wandeln dann so auf 16 erweitern
						if ( iFTPSrv > 0 )
							i_Dest_Port = i_Dest_Port + Integer.parseInt( new String( byTemp, 0, iFTPSrv, "8859_1"));

						if( byTemp[iFTPSrv] == ',' )
							i_Dest_Port = i_Dest_Port << 8;
						
						if( byTemp[iFTPSrv] == 0x0D )
							bNoExit = false;

						iFTPSrv = -1;
					}
					iPos++;
					iFTPSrv++;
				}

				// Neuen FTP Port soglange suchen bis frei
				boolean b_New_localPort = true;
				while( b_New_localPort )
				{
					try
					{
						i_New_localPort++;						
						new GatewayThread( gateway, i_New_localPort, i_Dest_Port, szFTPServer, gateway.sz_Proxy_OutAdr, gateway.sz_Proxy_InAdr);
						b_New_localPort = false;
					}
					catch (Exception eGT)
					{
					}
				}				
				
				szrecvBuf = szrecvBuf + remoteThread.localHost.replace('.', ',') + getIntToFTPstr(i_New_localPort);
				
        		byTemp = szrecvBuf.getBytes();
				iRead = szrecvBuf.length();
				System.arraycopy(byTemp, 0, byRecvBuf, 0, iRead);

				//CRLF am Ende
				byRecvBuf[iRead++] = 0x0d; 
				byRecvBuf[iRead++] = 0x0a;		
			}
		}	
		iNewRead = iRead;
		return byRecvBuf;
	}
	//
	// read SOCKS4 handshake
	//
	private byte[] socks4_handler() throws Exception
	{
		int		ireceive = -1;

		lbServerName = null;
		byte[]	buffer   = new byte[8];		
		byte[]	bufferIP = new byte[4];

		ireceive = in.read(buffer, 0, 8);
		if (ireceive < 0)
			throw new HOBException(10, "SOCKS4 disconnected");
		
		if (buffer[0] != 4)
			throw new HOBException(11, "SOCKS4 wrong Version");

		if (buffer[1] != 1)
			throw new HOBException(12, "SOCKS4 wrong command");

		lbPort = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
		
		if(buffer[4] != 0 || buffer[5] != 0 || buffer[6] != 0 || buffer[7] != 1)
		{
			bufferIP[0]	= buffer[4];
			bufferIP[1]	= buffer[5];
			bufferIP[2]	= buffer[6];
			bufferIP[3]	= buffer[7];
		  	
			lbServerName = InetAddress.getByAddress(bufferIP).getHostAddress();
		}
		
		// flush user id
		do { 
			ireceive = in.read();  
			if (ireceive == -1)
				throw new HOBException(13, "SOCKS4 no user ID found");
		} while(ireceive != 0);
		
		// get server name
		StringBuffer str_buf = new StringBuffer(32);
		
		if(lbServerName == null)
		{
			do
			{
				ireceive = in.read();
				if (ireceive == -1)
					throw new HOBException(14, "SOCKS4 no Server IP Name");
				
				char ch = (char)(ireceive & 0xFF);
				str_buf.append(ch);
			} while(ireceive != 0);  

			// last char is 0
			lbServerName = str_buf.toString();
			lbServerName = lbServerName.substring(0, lbServerName.length()-1);
		}
		
		return buffer;
	}
	//
	// Load Balancing Client
	//
	private boolean LoadBalancing()
	{
		String		UserName = null;
		String		DomainName = null;
		String		ApplicationName = null;
		int 		iFunction = 0;
		int 		ireceive;
		byte[]		byarrcldomain = null;
		byte[]		byarrclname = null;
		byte[]		byarrapp = null;
		
		byte[]		serveradr = null;
		int 		iload    = 0;
		int			iscmdlen = 0;
		int			ibestload = 0;
		Vector		aappvec = null;
		boolean		bdisco = false;
		long		itimetowait = 0;
		int			iport = -1;
		int			ilen = 0;
		int			ibytes = 0;
		byte[]		aread;
		try
		{
			do
			{
				ireceive = in.read();
				if (ireceive < 0)
					return false;
				ibytes += 1;
				ilen <<= 7;
				ilen |= ireceive & 0x7f;
			}
			while ((ireceive & 0x80) != 0);
			
			ilen -= ibytes;
			
			aread = new byte[ilen];

			ibytes = 0;
			while(ibytes < ilen)
			{
				ireceive = in.read(aread, ibytes, ilen-ibytes);
				if (ireceive < 0)
					return false;
				ibytes += ireceive;
			}
		}
		catch (Exception e)
		{
			lbLogError("1");
			return false;
		}

		if (ibytes < ilen)
		{
			lbLogError("2");
			return false;
		}

		int iindex = 0;
		while (iindex < abanswer.length)
		{
			if (iindex >= ilen)
				break;
			if (abreqsrv[iindex] != aread[iindex])
				break;
			iindex++;
		}
		if (iindex < abanswer.length)
		{
			lbLogError("3");
			return false;
		}

		int icmdlen;
		while (iindex < ilen)
		{
			icmdlen = aread[iindex]&0xff;
			if (icmdlen < 2 || iindex + icmdlen > ilen)
			{
				lbLogError("4");
				return false;
			}
			switch (aread[iindex+1]&0xff)
			{
				case 1:      
					byte[] adata = new byte[icmdlen];
					adata[0] = 0;
					int i;
					for (i = 2; i < icmdlen; i++)
					{
						if (aread[iindex+i] == 0)
							break;
						adata[i] = aread[iindex+i];
					}
					adata[1] = (byte)(i-2);

					int UserLength = i - 1;
  					ByteArrayInputStream abin = new ByteArrayInputStream(adata);
					DataInputStream adin = new DataInputStream(abin);
					try
					{
						UserName = adin.readUTF();
					}
					catch (IOException ioe)
					{
						lbLogError("5");
						return false;
					}
					
					adata = new byte[128];
					adata[0] = 0;
					int k = iindex+UserLength+2;
					for (i = 2; i < icmdlen; i++)
					{
						if (aread[k] == 0)
							break;
						adata[i] = aread[k++];
					}
					adata[1] = (byte)(i-2);

					if (i-3 > 0)
					{
						abin = new ByteArrayInputStream(adata);
						adin = new DataInputStream(abin);
						try
						{
							DomainName = adin.readUTF();
						}
						catch (IOException ioe)
						{
							lbLogError("6");
							return false;
						}
					}      
					break;
				case 2:      
					adata = new byte[icmdlen];
					adata[0] = 0;
					adata[1] = (byte)(icmdlen-2);
					System.arraycopy(aread, iindex+2, adata, 2, icmdlen-2);
					abin = new ByteArrayInputStream(adata);
					adin = new DataInputStream(abin);
					try
					{
						ApplicationName = adin.readUTF();
					}
					catch (IOException ioe)
					{
						lbLogError("7");
						return false;
					}
					break;
				case 64:
					iFunction = aread[iindex+2] & 0xff;
					break;
			}
			iindex += icmdlen;
		}      

		byte[]	byarrusend = new byte[512];

		int iulensend = abreqsrv.length;

		for(int i = 0; i < iulensend; i++)
			byarrusend[i] = abreqsrv[i]; 

		if (iFunction == 3 || ApplicationName != null)
		{
			if(UserName != null && UserName.equals("") == false)
			{
				byarrclname = UserName.getBytes();
				int inamelen = byarrclname.length;
				int idomainlen = 0;
				if (DomainName != null)
				{
					byarrcldomain = DomainName.getBytes();
					idomainlen = byarrcldomain.length;
				}

				ilen = 2 + inamelen + 1;
				if (idomainlen != 0)
					ilen += (idomainlen+1);

				byarrusend[iulensend++] = (byte)ilen;
				byarrusend[iulensend++] = 1;
				for(int i = 0; i < inamelen; i++)
					byarrusend[iulensend++] = byarrclname[i]; 
				byarrusend[iulensend++] = 0;

				if (idomainlen != 0)
				{
					for(int i = 0; i < idomainlen; i++)
						byarrusend[iulensend++] = byarrcldomain[i]; 
					byarrusend[iulensend++] = 0;
				}
			}
		}

		if (ApplicationName != null)
		{
			byarrapp = StringToUTF(ApplicationName);
			ilen = byarrapp.length;
			byarrusend[iulensend++] = (byte)ilen;
			byarrusend[iulensend++] = 2;
			if(byarrapp != null)
				for(int i = 2; i < byarrapp.length; i++)
					byarrusend[iulensend++] = byarrapp[i]; 
		}      

		iport = gateway.WTS_Port;

		DatagramSocket ads;
		DatagramPacket adprec;
		try
		{
			ads = new DatagramSocket();
			adprec = new DatagramPacket(new byte[1536], 1536);
		}
		catch (Exception e)
		{
			lbLogError("9");
			return false;
		}
		boolean bstop = false;      
		try
		{
			InetAddress iaserver = InetAddress.getByName(gateway.WTS_IP);
			ads.send(new DatagramPacket(byarrusend, iulensend, iaserver, iport));
		}
		catch (Exception e)
		{
			System.out.println( e );
			ads.close();
			return false;
		}
		// wait up to 3 seconds for answers
		itimetowait = 3000;
		long istart = System.currentTimeMillis();
		bstop = true;
		String strsrvname = null;
		while(bstop)
		{
			try
			{
	        	long iakt = System.currentTimeMillis();
				if (iakt - istart >= itimetowait)
					break;
				
				ads.setSoTimeout((int)(itimetowait - (iakt - istart)));
				adprec.setLength(1536);
				ads.receive(adprec);
			}
			catch( InterruptedIOException eh2 )
			{
				break;
			}
			catch( Exception eh1 )
			{			
				lbLogError("10");
				break;
			}
			iload = 10001;
			strsrvname = null;

			aappvec = new Vector();
			iport = -1;
			aread = adprec.getData();
			ilen = adprec.getLength();
			InetAddress anetaddr = adprec.getAddress();
			
			int iusersdisconn = 0;

			for (iindex = 0; iindex < abanswer.length; iindex++)
			{
				if (iindex >= ilen)
					break;
				if (abanswer[iindex] != aread[iindex])
					break;
			}

			if (iindex < abanswer.length)
			{
				continue;
			}
			
			while (iindex < ilen)
			{
				icmdlen = aread[iindex]&0xff;
				if (icmdlen < 2 || iindex + icmdlen > ilen)
				{
					iport = -1;
					break;
				}
									
				switch (aread[iindex+1]&0xff)
				{
					case 48:
						Object[] strappdata = new Object[4];
						int isubind = iindex + 2;
						while (isubind < iindex+icmdlen)
						{
							iscmdlen = aread[isubind]&0xff;
							if (iscmdlen < 2 || isubind + iscmdlen > iindex + icmdlen)
								break;
							int isubcmd = aread[isubind+1]&0xff;
							if (isubcmd < 3)
							{
								byte[] adata = new byte[iscmdlen];
								adata[0] = 0;
								adata[1] = (byte)(iscmdlen-2);
								System.arraycopy(aread, isubind+2, adata, 2, iscmdlen-2);
								ByteArrayInputStream abin = new ByteArrayInputStream(adata);
								DataInputStream adin = new DataInputStream(abin);
								try
								{
									strappdata[isubcmd] = adin.readUTF(); 
								}
								catch (IOException ioe)
								{
									lbLogError("11");
								}
							}
							if (isubcmd == 8)
								strappdata[3] = new Integer(((aread[isubind+2]&0xff)<<8) | (aread[isubind+3]&0xff)); 
							isubind += iscmdlen;
						}
						if (strappdata[1] != null)
							aappvec.addElement(strappdata);
						break;
					case 16:
						iport = ((aread[iindex+2]&0xff)<<8) | (aread[iindex+3]&0xff);
						break;
					case 1:
						break;
					case 8:
						if (ApplicationName == null)
						{
							iusersdisconn = ((aread[iindex+2]&0xff)<<8) | (aread[iindex+3]&0xff);
							if (iusersdisconn > 0)
							{
								if (bdisco == false)
									bdisco = true;
							}
						}
						break;
					default:
						iload = ((aread[iindex+2]&0xff)<<8) | (aread[iindex+3]&0xff);
						break;
				}
				iindex += icmdlen;
			}
			if (iport == -1 || (ApplicationName != null && aappvec.size() == 0))
				continue;

			strsrvname = anetaddr.getHostAddress();
			serveradr = anetaddr.getAddress();
			switch (iFunction)
			{
				case 3:
					if (bdisco)
					{
						lbReady(strsrvname, iport, serveradr, aappvec);
						bstop = false;
						break;
					}
				case 2:
					if (iload >= ibestload && ibestload != 0)
						break;
					lbReady(strsrvname, iport, serveradr, aappvec);
					ibestload = iload;			
					break;
				default:
					lbReady(strsrvname, iport, serveradr, aappvec);
					bstop = false;
					break;
			}		
		}

		if (ads != null)
		{
			ads.close();
			ads = null;
		}
			
		if (lbServerName == null)
			return false;

		return true;
	}
	
	private boolean SendLB()
	{
		byte[]	byarrusend = new byte[512];      
		int     iulensend = abanswer.length;
      
		for(int i = 0; i < iulensend; i++)
			byarrusend[i+1] = abanswer[i];
		
		int index = iulensend + 1;
		
		if (lbAppName != null)
		{
			byarrusend[index++] = '0';
			byte[] byarrapp = StringToUTF(lbAppName);
			int ilen = byarrapp.length;
			byarrusend[index++] = (byte)ilen;
			byarrusend[index++] = 0;
			System.arraycopy(byarrapp, 2, byarrusend, index, ilen-2);
			index += ilen;
			if (lbAppExe != null)
			{
				byarrapp = StringToUTF(lbAppExe);
				ilen = byarrapp.length;
				byarrusend[index++] = (byte)ilen;
				byarrusend[index++] = 1;
				System.arraycopy(byarrapp, 2, byarrusend, index, ilen-2);
				index += ilen;
			}
			if (lbAppWrkDir != null)
			{
				byarrapp = StringToUTF(lbAppWrkDir);
				ilen = byarrapp.length;
				byarrusend[index++] = (byte)ilen;
				byarrusend[index++] = 2;
				System.arraycopy(byarrapp, 2, byarrusend, index, ilen-2);
				index += ilen;
			}
		}
		
		byarrusend[index++] = 8;
		byarrusend[index++] = 'H';
		byarrusend[index++] = lbServerAdr[0];
		byarrusend[index++] = lbServerAdr[1];
		byarrusend[index++] = lbServerAdr[2];
		byarrusend[index++] = lbServerAdr[3];
		try
		{
			byarrusend[0] = (byte)(index + 7);
			DSout.write(byarrusend, 0, index+7);
			if (gateway.getTraceOn())
				gateway.keepTrace(byarrusend, index+6, bClient, this);
			return true;
		}
		catch (IOException io)
		{
			System.err.println("I/O Error while receiving data.");
			io.printStackTrace();
		}				
		return false;
	}

	private void lbLogError(String szError)
	{
		Proxy.writeLog_v2(0, 121, 10, gateway.sz_GatewayName + "\u0007" + szError, localHost);
	}

	private void lbReady(String strsrvname, int iport, byte[] serveradr, Vector aappvec)
	{
		lbServerName = strsrvname;
		lbServerAdr = serveradr;
		lbPort = iport;             

		lbAppName = null;
		lbAppWrkDir = null;
		lbAppExe = null;

		if (aappvec != null && aappvec.isEmpty() == false)
		{
			Object[] strappdata = (Object[])aappvec.elementAt(0);
			if (strappdata[0] != null)
				lbAppName = (String)strappdata[0];
			lbAppExe = (String)strappdata[1];
			lbAppWrkDir = (String)strappdata[2];                              
		}
	}
	
	private byte[] StringToUTF(String str)
	{
		ByteArrayOutputStream about = new ByteArrayOutputStream();
		DataOutputStream adout = new DataOutputStream(about);
		try
		{
			adout.writeUTF(str);
		}
		catch (IOException ioe)
		{
			lbLogError("12");
		}
		return about.toByteArray();
	}   
}
