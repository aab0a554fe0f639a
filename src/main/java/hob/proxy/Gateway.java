package hob.proxy;

import hob.ssl.hssldpro;
import hob.tools.CHM;
import hob.tools.PNode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class Gateway
{
	public int	WTS_Port;	// WTS port
	public String	WTS_IP;	// WTS load-balancing servers' address (broadcast by default)
	public int	mode = 0;                           // 0 = Normal Mode
                                                    // 1 = FTP from Proxy
                                                    // 2 = WTS
                                                    // 3 = SOCKS4/4a (proxy port 1080)
                                                    
    boolean bInitSSL = false;       // SSL already initialized

	protected int			i_Proxy_Port,
							i_Dest_Port,
							i_FTP_Data_Port;
	protected String		sz_Proxy_InIP,								// not Nessesary Inbound IP Adress of Proxy
							sz_Proxy_OutIP,								// not Nessesary Outbound IP Adress of Proxy
							sz_Proxy_InAdr,								// Inbound IP Adress of Proxy
							sz_Proxy_OutAdr,							// Outbound IP Adress of Proxy
							sz_Dest_IP,									// Destination IP Adress or DNS name
							sz_GatewayName;								// Gatewayname from Profilfile

               
	protected transient Hashtable lstConn;								// Store Connections (Key = Client Thread, Value = Server Thread)
	private String			szTrace;									// Full Tracefilepath
	protected ResourceBundle res;										// Messages

	protected transient GatewayThread gwThd;							// Thread which get Clients
	protected transient byte status = 1;								// Status of Gateway (0 = online, 1 = offline, 2 = shutting down)

	protected boolean		trace = false;							// Is Trace enabled 
	protected boolean	b_Security;
	protected boolean	inSecurity;
	protected boolean bKeepAliveIn = false;	// Keep Alive Packets
	protected boolean bKeepAliveOut = false;  // Keep Alive Packets
	
	protected String		sz_TraceFile = " ";							// Only Filename from Profile-Config
	public int iTimeOut = 0;

	// TraceWriter
	protected boolean		doneheader = false;							// WriteHeader onetime before you write a block
	protected transient DataOutputStream trFileout;						// Trace-Fileoutput
	protected byte[] signature = new byte[]{8,8,8,8,8,8,72,79,66,32,84,114,97,99,101,32,70,105,108,101,13,10,40,99,41,49,57,
											57,55,32,72,79,66,32,83,111,102,116,119,97,114,101,32,13,10,77,84,26};
    
    //SSL Additions 
    protected hssldpro sslSingle;      //SSL object for processing the data
    protected hssldpro sslIn;          //SSL object for processing inward data
    protected hssldpro sslOut;         //SSL object for processing outward data
    protected boolean bSSLInOut = false;   //Whether in/out or not?



	public Gateway(PNode pndSettings, ResourceBundle res) throws Exception
	{
  	    inSecurity = Proxy.inSecurity;
        this.res = res;	

		mode = 0;
		i_Proxy_Port =		pndSettings.readInt("proxy_port",23);
  		if (i_Proxy_Port == 1080)
  		    mode = 3;
  		else
		if (pndSettings.readBool("ftp", false) == true)
  		    mode = 1;
		else
  		if (pndSettings.readBool("wts", false) == true)
  		    mode = 2;

		i_Dest_Port =		pndSettings.readInt("dest_port",23);
		i_FTP_Data_Port = 	pndSettings.readInt("ftpdataport",20);
		b_Security = 		pndSettings.readBool("security",false);

		sz_Proxy_InIP =		pndSettings.readString("proxy_in_ip", "");
		sz_Proxy_OutIP =	pndSettings.readString("proxy_out_ip", "");
		sz_Dest_IP =		pndSettings.readString("dest_ip_adr", "");
		sz_TraceFile =		pndSettings.readString("tracefile", " ");
		iTimeOut = 			pndSettings.readInt("timeout", 0);
		WTS_Port = 				pndSettings.readInt("wts_port", 4095);
		WTS_IP = 				pndSettings.readString("wts_ip_adr", "255.255.255.255");

        if (lstConn == null)
            lstConn = new Hashtable();

        sz_GatewayName = pndSettings.getName();

        szTrace = Proxy.sz_BaseDir+ Proxy.sz_FS +sz_TraceFile;
		if ( "".equals(sz_Proxy_InIP) )	
            sz_Proxy_InAdr = null;
		else
		    sz_Proxy_InAdr = sz_Proxy_InIP;

		if ( "".equals(sz_Proxy_OutIP) )	
            sz_Proxy_OutAdr = null;
		else
		    sz_Proxy_OutAdr = sz_Proxy_OutIP;

		// Init trace if enabled
		if (!sz_TraceFile.equals(" ")) 
  		{
			startTrace();
			trace = true;
		}

	    bKeepAliveIn = pndSettings.readBool("keepalive_in", false);
	    bKeepAliveOut= pndSettings.readBool("keepalive_out",false);

        // Init SSL once if security is enabled
        if((!bInitSSL) && (b_Security)){
            if (!initSSL(b_Security)) 
                return;
            bInitSSL = true;
        }
                
  		// Create Gatewaythread to provide Connections
		gwThd  = new GatewayThread(this);
	}

	public final int getinHostPort()
	{
		return i_Proxy_Port;
	}
	
	public final boolean getTraceOn()
	{
		return trace;
	}

	public final boolean getSecurity()
	{
		return b_Security;
	}
	
	public final boolean getinSecurity()
	{
		return inSecurity;
	}
		
	public int getNoOfConn()
	{
	    return (lstConn==null ? 0 :lstConn.size() );
	}

	/** Shutdown gateway... Free Listening Port and all connections for this profile */
	public synchronized void shutDown()
	{
		status = 2;

		if (!sz_TraceFile.equals(" ")) 
  		{
			stopTrace();
		}

		if (lstConn != null) {
			Enumeration enumKey = lstConn.keys();
			while (enumKey.hasMoreElements())
      		{
				TransferThread client = (TransferThread) enumKey.nextElement();
				TransferThread server = (TransferThread) lstConn.remove(client);
				client.shutDown();
				server.shutDown();
				client = null;
				server = null;
			}	
			lstConn.clear();
		}
		gwThd.releaseListening();
		try {
			gwThd.join(2000);	// the port is free once the listener has left accept
		} catch (InterruptedException e) {
		}
		gwThd = null;
		status = 1;
	}

  	/** This is to remove connections that are closed */
	public void removeConnection(TransferThread client)
	{
		if (status != 2 && status != 1)
		{
		    TransferThread server = (TransferThread) lstConn.remove(client);
			
			if (client != null) {	
				client.shutDown();
				client = null;
			}			
			if (server != null) {
				server.shutDown();
				server = null;
			}			
		}		
	}

    public final boolean getLogging()
    {
        return Proxy.loggingEnabled;
    }




// Tracefeatures


	public void startTrace()
    {
        try
        {
            // create trace directory ...
            File file = new File(szTrace);
            File fl   = new File(file.getParent());
            fl.mkdirs();

    		trFileout = new DataOutputStream(new FileOutputStream(szTrace,false));
        	stopTrace();    // to create file for checking      	
  		}
  		catch (Exception io)
  		{
  			System.err.println("Error opening Trace File. " + io.getMessage());
  		}
    }

	public void stopTrace()
	{
		if (trFileout == null)	// the trace file could not be opened
			return;
		try 
  		{
			trFileout.flush();
			trFileout.close();
		}
		catch(IOException io)
		{
			System.err.println("Error closing Trace File.");
		}
	}

	public synchronized void keepTrace(byte[] transdata, int bytesread, boolean direction, TransferThread thread)
	{
		try
		{
			if (!doneheader) 
			{
				trFileout = new DataOutputStream(new FileOutputStream(szTrace, true));
				createBlockInfo();
				stopTrace();
				doneheader = true;
			}
			
			trFileout = new DataOutputStream(new FileOutputStream(szTrace, true));
			createTransferBlock(bytesread, transdata, direction, thread);
			stopTrace();
		}
		catch (IOException io)
  		{
			stopTrace();
			System.err.println("Error writing to Trace File.");
		}
	}

	public void createBlockInfo()
    throws IOException
	{
		trFileout.writeBytes("TH");
		trFileout.writeInt(CHM.lendWriteInt(59));
		lecopyBytes(trFileout, signature);						// Signatur
		trFileout.writeInt(CHM.lendWriteInt(65536));			// Version
		trFileout.writeByte(1);
	}

	public void createTransferBlock(int bytesread, byte[] transdata, boolean direction, TransferThread thread)
    throws IOException
	{
		trFileout.writeBytes("CN");
		trFileout.writeInt(CHM.lendWriteInt(146+bytesread));
		trFileout.writeInt(CHM.lendWriteInt((int)(System.currentTimeMillis()/1000)));		//seconds since 1970

		// Agent Description	
		String server = "JProxy of HOB PortalServer";
		trFileout.writeBytes(server);
		int iLen = 64-server.length();
		for (int i=0; i<iLen; i++)
			trFileout.writeByte(0);
		
		// Configname
		trFileout.writeBytes(sz_GatewayName.length() > 20 ? sz_GatewayName.substring(0, 20) : sz_GatewayName);
		iLen = 20 - sz_GatewayName.length();
		for (int i=0; i<iLen; i++)
			trFileout.writeByte(0);

		// Reserved Values
		trFileout.writeInt(CHM.lendWriteInt(2));
		
		if (direction)			// Data from client
		{		
			//-- local to remote
			String localhost = thread.localHost;
			trFileout.writeBytes(localhost.length() > 16 ? localhost.substring(0, 16) : localhost);
			iLen = 16-localhost.length();
			for (int i=0; i<iLen; i++)
				trFileout.writeByte(0);
			
			trFileout.writeInt(CHM.lendWriteInt(thread.localPort));
			
			//-- remote server
			String host = thread.remoteHost;
			trFileout.writeBytes(host.length() > 16 ? host.substring(0, 16) : host);
			iLen = 16-host.length();
			for (int i=0; i<iLen; i++)
				trFileout.writeByte(0);	

			trFileout.writeInt(CHM.lendWriteInt(thread.remotePort));
		}
		else					// Data from server
		{
		    //-- remote server
			String host = thread.remoteHost;
			trFileout.writeBytes(host.length() > 16 ? host.substring(0, 16) : host);
			iLen = 16-host.length();
			for (int i=0; i<iLen; i++)
				trFileout.writeByte(0);	

			trFileout.writeInt(CHM.lendWriteInt(thread.remotePort));
		
			//-- local to remote
			String localhost = thread.localHost;
			trFileout.writeBytes(localhost.length() > 16 ? localhost.substring(0, 16) : localhost);
			iLen = 16-localhost.length();
			for (int i=0; i<iLen; i++)
				trFileout.writeByte(0);
			trFileout.writeInt(CHM.lendWriteInt(thread.localPort));
		}
		
        // Data to Datablockinfo
		trFileout.writeInt(CHM.lendWriteInt(1));				// Trace-Peer to Peer
		trFileout.writeInt(CHM.lendWriteInt(bytesread));		// Length of Data
		trFileout.write(transdata, 0, bytesread);
	}

	
	public final void lecopyBytes(OutputStream os, byte[] bts)
    throws IOException
	{
		int len = bts.length;
		for (int i=0; i<len; ++i)
			os.write(bts[i]);
	}




    /** This method initializes the SSL Dlls 
     **/
    
    public final boolean initSSL(boolean b_security) {
       String PathFileName = "";
           String SSLcfg = "hserver.cfg";
           String SSLcer = "hserver.cdb";
           String SSLcfgPass = "hserver.pwd";
           int iServer = 0;
           
           if(!inSecurity) {
               SSLcfg = "hclient.cfg";
               SSLcer = "hclient.cdb";
               SSLcfgPass = "hclient.pwd";
               iServer = 1;
           }
  		
           String sslPath = Proxy.sz_InstallDir + "sslsettings" + Proxy.sz_FS;      
           
           //Init hssldpro settings
           
           byte[] CnfBuf;
           byte[] CnfBufPass;
           byte[] CerBuf;
           
           try
    	    {
           PathFileName = sslPath + SSLcfg;	//Path of Configfile
           CnfBuf = Proxy.fileContent(PathFileName);				//get Configfilecontent
		   PathFileName = sslPath + SSLcfgPass;	//Path of Configfile for Password
           CnfBufPass = Proxy.fileContent(PathFileName);				//get Configfilecontent for Password
             PathFileName = sslPath + SSLcer;	//Path of Database with Certificates
             CerBuf = Proxy.fileContent(PathFileName);		// get content of Database
		}
		catch(Exception e)
    	{
      		String szTemp =e.getMessage()+" "+ Proxy.resS.getString("\u0003")+PathFileName+ Proxy.resS.getString("\u0001");
      		
      		System.out.print(szTemp);

      		Proxy.writeLog_v2(0,121,11,sz_GatewayName+'\u0007'+PathFileName+'\u0007'+e.getMessage(),null);
      		return false;
		}
           
           int[] pRetcode = {0};
           int Retcode = pRetcode[0];
           
           if (!bSSLInOut)
           {
               sslSingle = new hssldpro( CnfBuf, CnfBuf.length ,        	//SSL Config
		CerBuf, CerBuf.length ,       //SSL Certificate-DB
		CnfBufPass, CnfBufPass.length,       //SSL Password 
		CnfBufPass, CnfBufPass.length,       //SSL Password 
		1,		//load Hardwarelibrary
		-1,         	//Use internal UNID
		iServer,				//Server (0) or Client (1) role
		pRetcode      	);		//Errorcode

		Retcode = pRetcode[0];
		if(Retcode!=0)
    	{
    	    String szTemp =Proxy.resS.getString("\u0003")+Proxy.resS.getString("\u0004")+' '+Retcode;
    	    
      		System.out.println(szTemp);

      		Proxy.writeLog_v2(0,121,12,sz_GatewayName+'\u0007'+String.valueOf(Retcode),null);
			return false;
		}
           }
           
           else
           {
               
               //Initializing inward SSL object
               SSLcfg = "hserver.cfg";
               SSLcer = "hserver.cdb";
               SSLcfgPass = "hserver.pwd";
               iServer = 0;
               
               try
        	    {
               PathFileName = sslPath + SSLcfg;	//Path of Configfile
               CnfBuf = Proxy.fileContent(PathFileName);				//get Configfilecontent
    		   PathFileName = sslPath + SSLcfgPass;	//Path of Configfile for Password
               CnfBufPass = Proxy.fileContent(PathFileName);				//get Configfilecontent for Password
                 PathFileName = sslPath + SSLcer;	//Path of Database with Certificates
                 CerBuf = Proxy.fileContent(PathFileName);		// get content of Database
    		}
    		catch(Exception e)
        	{
          		String szTemp =e.getMessage()+" "+ Proxy.resS.getString("\u0003")+PathFileName+ Proxy.resS.getString("\u0001");
          		
          		System.out.print(szTemp);
    
          		Proxy.writeLog_v2(0,121,11,sz_GatewayName+'\u0007'+PathFileName+'\u0007'+e.getMessage(),null);
          		return false;
    		}

               sslIn = new hssldpro( CnfBuf, CnfBuf.length ,        	//SSL Config
		CerBuf, CerBuf.length ,       //SSL Certificate-DB
		CnfBufPass, CnfBufPass.length,       //SSL Password 
		CnfBufPass, CnfBufPass.length,       //SSL Password 
		1,		//load Hardwarelibrary
		-1,         	//Use internal UNID
		iServer,				//Server (0) or Client (1) role
		pRetcode      	);		//Errorcode

		Retcode = pRetcode[0];
		if(Retcode!=0)
    	{
    	    String szTemp =Proxy.resS.getString("\u0003")+Proxy.resS.getString("\u0004")+' '+Retcode;
    	    
      		System.out.println(szTemp);

      		Proxy.writeLog_v2(0,121,12,sz_GatewayName+'\u0007'+String.valueOf(Retcode),null);
			
            return false;
		}
      //SSL Object Creation for hclient
            
              //Initializing outward SSL object
		SSLcfg = "hclient.cfg";
		SSLcer = "hclient.cdb";
		SSLcfgPass = "hclient.pwd";
		iServer = 1;
              
              try
       	    {
              PathFileName = sslPath + SSLcfg;	//Path of Configfile
              CnfBuf = Proxy.fileContent(PathFileName);				//get Configfilecontent
   		   PathFileName = sslPath + SSLcfgPass;	//Path of Configfile for Password
              CnfBufPass = Proxy.fileContent(PathFileName);				//get Configfilecontent for Password
                PathFileName = sslPath + SSLcer;	//Path of Database with Certificates
                CerBuf = Proxy.fileContent(PathFileName);		// get content of Database
   		}
   		catch(Exception e)
       	{
         		String szTemp =e.getMessage()+" "+ Proxy.resS.getString("\u0003")+PathFileName+ Proxy.resS.getString("\u0001");
         		
         		System.out.print(szTemp);
   
         		Proxy.writeLog_v2(0,121,11,sz_GatewayName+'\u0007'+PathFileName+'\u0007'+e.getMessage(),null);
         		return false;
    		}

              sslOut = new hssldpro( CnfBuf, CnfBuf.length ,        	//SSL Config
   	  		CerBuf, CerBuf.length ,       //SSL Certificate-DB
   	  		CnfBufPass, CnfBufPass.length,       //SSL Password 
   	  		CnfBufPass, CnfBufPass.length,       //SSL Password 
   	  		1,		//load Hardwarelibrary
   	  		-1,         	//Use internal UNID
   	  		iServer,				//Server (0) or Client (1) role
   	  	    pRetcode      	);		//Errorcode

   	  		Retcode = pRetcode[0];
   	  		if(Retcode!=0)
       	    {
       	        String szTemp =Proxy.resS.getString("\u0003")+Proxy.resS.getString("\u0004")+' '+Retcode;
       	        
         		System.out.println(szTemp);

         		Proxy.writeLog_v2(0,121,12,sz_GatewayName+'\u0007'+String.valueOf(Retcode),null);
   				return false;
   		}
           }
           return true;
    }
    
    /** Compare stored configuration from Gateway with new configuration entry
     * 
     */
    public boolean compareConfig(PNode pndSettings) {
        if (status != 0) return false;

    	if (i_Proxy_Port    != pndSettings.readInt("proxy_port",23))     return false;
    	if (i_Dest_Port     != pndSettings.readInt("dest_port",23)) return false;
    	if (b_Security      != pndSettings.readBool("security",false)) return false;
    
    	if (sz_Proxy_InIP.equals(pndSettings.readString("proxy_in_ip",""))  == false) return false;
    	if (sz_Proxy_OutIP.equals(pndSettings.readString("proxy_out_ip","")) == false) return false;
    	if (sz_Dest_IP.equals(pndSettings.readString("dest_ip_adr",""))     == false) return false;
    	if (sz_TraceFile.equals(pndSettings.readString("tracefile"," "))	== false) return false;

        if (iTimeOut != pndSettings.readInt("timeout",0)) return false;

    	if (pndSettings.readBool("ftp", false) != (mode == 1)) return false;
		if (pndSettings.readBool("wts", false) != (mode == 2)) return false;
		if (i_FTP_Data_Port != pndSettings.readInt("ftpdataport", 20)) return false;
		if (bKeepAliveIn != pndSettings.readBool("keepalive_in", false)) return false;
		if (bKeepAliveOut != pndSettings.readBool("keepalive_out", false)) return false;
		if (WTS_Port != pndSettings.readInt("wts_port", 4095)) return false;
		if (WTS_IP.equals(pndSettings.readString("wts_ip_adr", "255.255.255.255")) == false) return false;
		return true;
	}
}
