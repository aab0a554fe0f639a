package hob.proxy;

import hob.hlc.HlSet;
import hob.hlc.HlSetsvc;
import hob.hlc.log.LogFile;
import hob.hlc.srv.sipset;
import hob.tools.CHM;
import hob.tools.PNode;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class Proxy
        implements Runnable

    // ProxyThread-Main

{
    private boolean b_SvrStop = false; // if true -> Server.begin -> noException
    boolean b_SysWin = false;

    protected int i_Proxy_OwnPort = 13272;
    protected int i_TimeOut;
    int i_Proxy_AID = 0;
    static char c_FS = '\\';
    protected static String sz_FS = "\\";
    protected static String szJProxy = "HOB ProxyServer ";
    protected static String sz_ProxyName = "";
    protected static String sz_Proxy_OwnAdr = "";

    protected static ResourceBundle resP = null;//Proxy
    protected static ResourceBundle resS = null;//SIPSet

    private Thread HLServerL = null; // ServerListener-Thread
    private ServerSocket sSerSock = null; // ServerListener-Socket

    private String szHostAdr = null;   // the IP address to be used

    private String sDN_Proxy; // DN of JC_Proxy
    private String sID_Proxy; // ID and sMDFName of JC_Proxy

    protected static String sz_BaseDir; // path for settings file (proxy.dat)
    protected static String sz_InstallDir; // path for logfiles, ...
    protected static boolean loggingEnabled = true; // true = log ssl and proto commands

    public static boolean inSecurity = true;

    // Proxy Settings
    protected static PNode pNodeConf = null; // Proxy-Settings

    protected static HlSet clsHlSet; // HlSet-Object

    private static Hashtable htGateways = new Hashtable(); // all gateways, key = Name
    static Hashtable htSIPSet = new Hashtable(); // HashTable with list of Socket-Threads

    // Logging-class
    static LogFile claLogFile;

    private static Object GLock = new Object(); // Lock for remove

    public Proxy(String[] args,
                 Applet applet)
            throws Exception
    {

        // Proxy constructor

        System.out.println("ProxyServer, v" + getStrVersion( 1402 ));

        // set the system parameters

        CHM.setSysParam(args,applet);



        // Logging-Class

        try
        {
            claLogFile = new LogFile();
        }
        catch (Exception e)
        {
            System.out.println("HOB JProxy: No logging: " + e);
        }

        // Resources

        String sResToLoad = "hob.hlc.res.RcHlSet";
        try
        {
            // Resources for Exceptions from JC-class
            sResToLoad = "hob.hlc.srv.res.Rcsipset";
            resS = CHM.getResourceBundle(sResToLoad, null);

            // Resources for Exceptions from JProxy-class
            sResToLoad = "hob.proxy.res.RcProxy";
            resP = CHM.getResourceBundle(sResToLoad, null);
        }
        catch(MissingResourceException mResExcp)
        {
            String sTemp = "HOB Proxy Server: No resources ("+ sResToLoad + ") found.";
            System.out.println(sTemp);
            throw new Exception(sTemp);
        }

        sz_FS = File.separator;
        c_FS = File.separatorChar;
        b_SysWin = (c_FS == '\\');

        HlSet [] hlset = new HlSet[1];
        PNode pNodeConnect = null;
        int iml_startcount = 0;

        HlSetsvc.iModeReport = 13;
        while ( iml_startcount < 4 ) {
            try {
                pNodeConnect = HlSetsvc.hConnect(null, applet, args, null, hlset);
                iml_startcount = 4;
            }
            catch (Exception ds_eConn) {
                if (iml_startcount == 3)
                    throw new Exception("Connect failed: " + ds_eConn);
                iml_startcount++;
                Thread.sleep(1000 * (2 * iml_startcount));
            }
        }
        clsHlSet = hlset[0];

        if (pNodeConnect == null)
        {
            throw new Exception("Proxy: pNdConnect == null");
        }
        sDN_Proxy = pNodeConnect.readString("managerof", "");
        if (sDN_Proxy.equals(""))
        {
            sDN_Proxy = pNodeConnect.readString("dn", "");
        }

        PNode pNdCmd = new PNode();
        pNdCmd.writeInt("cmd", 11, -1);

        pNdCmd.writeString("dn", sDN_Proxy, null); // DN not null-> ID and PName
        byte [] pByte = null;
        try
        {
            pByte = clsHlSet.hlGeneric(pNdCmd, null);
        }
        catch (Exception e)
        {
            if (e.getMessage().indexOf("7111") != -1)
                throw new Exception("Server could not handle command. Possibly the server version is to low ("+ e.getMessage() +").");
            else
                throw new Exception(e.toString());
        }
        if (pByte == null)
        {
            System.out.println("pNdCmd " + pNdCmd.encode());
            throw new Exception("DN not found: " + sDN_Proxy);
        }
        else
            pNdCmd = new PNode(pByte);

        sID_Proxy = pNdCmd.readString("id", null);

        if (sID_Proxy == null)
        {
            throw new Exception("ID not in server response.");
        }
        int iSep = sDN_Proxy.indexOf(",");
        sz_ProxyName = (iSep == -1 ? sDN_Proxy : sDN_Proxy.substring(0, iSep));

        sz_InstallDir = CHM.m_InstallDir;
        sz_BaseDir = sz_InstallDir + "proxy.dat";

        if (args != null && args.length > 0) // search for IP/host name
        {
            for (int i=0; i<args.length; i++)
                if (args[i].startsWith("-a") && args[i].length() > 3)
                {
                    szHostAdr = args[i].substring(2);
                    break;
                }
            if (szHostAdr != null)
                try
                {
                    InetAddress.getByName(szHostAdr);
                }
                catch (UnknownHostException UE)
                {
                    System.out.println(UE.getMessage());
                    szHostAdr = null;
                }
        }

        i_Proxy_AID = new SecureRandom().nextInt();
        startServer();
    }

    public static void removeGateway(String gatewayName)
    {
        Gateway gateway;
        synchronized (htGateways)
        {
            gateway = (Gateway) htGateways.remove(gatewayName);
        }

        if (gateway == null)
        {
            return;
        }
        gateway.shutDown();
    }

    public static void writeLog_v2(int iLevel, int iModul, int iCode, String sParamsOrMessage, String sOtherColumns)
    {
        if (claLogFile == null) return;

        // remove line breaks and tabs
        if (sParamsOrMessage!=null){
            sParamsOrMessage = replaceStringInString( sParamsOrMessage,"\n","" );
            sParamsOrMessage = replaceStringInString( sParamsOrMessage,"\t","" );
        }
        if (sOtherColumns!=null){
            sOtherColumns = replaceStringInString( sOtherColumns,"\n","" );
            sOtherColumns = replaceStringInString( sOtherColumns,"\t","" );
        }

        String szHLS = claLogFile.writeLog(iLevel, iModul, iCode, sParamsOrMessage, sOtherColumns);
        if (szHLS != null)
        {
            synchronized (htSIPSet)
            {
                Enumeration EnSIPSet = htSIPSet.keys();
                while (EnSIPSet.hasMoreElements())
                {
                    ((SIPSet) htSIPSet.get(EnSIPSet.nextElement())).sendHLF(szHLS);
                }
            }
        }
    }


    private static void readSettingsError(String szEOpt)
            throws Exception
    {
        String szTemp = szJProxy + resP.getString("\u6001") + " " + resP.getString("\u6002");

        if (szEOpt != null)
        {
            szTemp += " " + szEOpt;
        }

        throw new Exception(szTemp);
    }


    public void updateGateways()
            throws Exception
    {
        Gateway gatewayTemp = null;
        String szGatewayName = null;
        synchronized (GLock)
        {
            // --- disconnect non existant gateways ---
            Enumeration enNodesRoot = htGateways.keys();
            while (enNodesRoot.hasMoreElements())
            {
                if (pNodeConf.getExistingChild((szGatewayName = (String) enNodesRoot.nextElement())) == null)
                {
                    removeGateway(szGatewayName);
                }
            }

            // -- connect all gateways that are not connected or where settings have been changed ---
            enNodesRoot = pNodeConf.enumNodes();

            while (enNodesRoot.hasMoreElements())
            {
                try
                {
                    szGatewayName = (String) enNodesRoot.nextElement();
                    PNode pnodeGateway = pNodeConf.getNode(szGatewayName);

                    // -- connect gateway if it's not connected ---
                    gatewayTemp = (Gateway) htGateways.get(szGatewayName);
                    if (gatewayTemp != null
                            && htGateways.contains(gatewayTemp))
                    {
                        if (!gatewayTemp.compareConfig(pnodeGateway))
                        {
                            removeGateway(szGatewayName);
                            createGateway(szGatewayName, pnodeGateway);
                        }
                    }
                    else // --- not yet connected > connect
                    {
                        createGateway(szGatewayName, pnodeGateway);
                    }
                }
                catch (Exception e)
                {
                    String szTmp = e.getMessage();
                    writeLog_v2(0, 121, 1, szGatewayName + "\u0007" + szTmp, null);
                    pNodeConf.getNode(szGatewayName).writeString("stsmsg", szTmp, "");
                }
            }
        }
    }

    // may throw Exception
    private static void createGateway(String szGatewayName, PNode pnodeGateway)
            throws Exception
    {
        Gateway gatewayTemp = new Gateway(pnodeGateway, resP);
        if (gatewayTemp.status == 0)
        {
            synchronized (htGateways)
            {
                htGateways.put(szGatewayName, gatewayTemp);
            }
        }
        else
        {
            throw new Exception(resP.getString("\u6003"));
        }
    }

    static String getPStatus()
    {
        PNode pnodeRet = pNodeConf;
        synchronized (GLock)
        {
            // enumerate over all configured gateways
            Enumeration enNodesRoot = pNodeConf.enumNodes();
            while (enNodesRoot.hasMoreElements())
            {
                String szGatewayName = (String) enNodesRoot.nextElement();
                PNode pnodeGateway = pNodeConf.getNode(szGatewayName);
                Gateway gatewayTemp = (Gateway) htGateways.get(szGatewayName);

                if (gatewayTemp != null
                        && htGateways.contains(gatewayTemp))
                {
                    pnodeGateway.writeInt("status", gatewayTemp.status, -1);
                    pnodeGateway.writeInt("noofconn", gatewayTemp.getNoOfConn(), -1);
                    pnodeGateway.delAttr("stsmsg");
                }
                else
                {
                    pnodeGateway.writeInt("status", 1, -1);
                    pnodeGateway.delAttr("noofconn");
                    if (!pnodeGateway.attrExists("stsmsg"))
                    {
                        pnodeGateway.writeString("stsmsg", "Down", "");
                    }
                }
                pnodeRet.addNode(pnodeGateway);
            }
        }

        // -- create and return status
        return pnodeRet.encode();
    }


    public void startServer()
            throws Exception
    {

        // Reads the settings, initializes logging, (re)starts the ServerSocket-Thread
        // if port or address changed, writes the monitor file and updates the gateways


        // Read Settings. Store in Node-Array
        PNode PNodeTemp = null;

        String [] sFiles = {"proxy.hxml"};

        int [] iMet = {0};

        try
        {
            Vector[] VecR = clsHlSet.getfiles(sID_Proxy, sFiles, iMet);
            if (VecR != null)
            {
                if (VecR[0] == null)
                {
                    readSettingsError(null);
                }
                byte [] settingsArray = null;
                if (VecR[0].size() > 0)
                {
                    settingsArray = (byte [])VecR[0].elementAt(2);
                }

                PNodeTemp = (settingsArray == null ? new PNode() : new PNode(settingsArray));
            }
            else
            {
                readSettingsError(null);
            }
        }
        catch (Exception e)
        {
            readSettingsError(e.toString());
        }
        if (PNodeTemp == null)
        {
            PNodeTemp = new PNode();
        }

        if (claLogFile != null)
        {
            PNode pnLogSettings = getAttribute(sID_Proxy, "g.hxml");
            pnLogSettings.writeInt("logcount", PNodeTemp.readInt("logcount", 3) , 3);
            String s = sz_BaseDir + sz_FS + PNodeTemp.readString("logfilename", "logProxy.txt");
            String [] psRet = factorizeFullpath(s);
            if (psRet == null)
            {
                throw new Exception("Proxy: Factorizing path failed " + s);
            }
            pnLogSettings.writeString("dir", psRet[0], ".");
            pnLogSettings.writeString("name", psRet[1], "logfilename");
            pnLogSettings.writeString("extension", psRet[2], ".txt");
            pnLogSettings.writeInt("logversion", 2, 1);

            if (claLogFile.initialize(pnLogSettings, "MDF_ProxyServer"))
                writeLog_v2(2, 120, 1, null, null);
            if (pnLogSettings.readInt("pattern_email", 0) != 0)
            {
                if (claLogFile.initEmail(pnLogSettings))
                    writeLog_v2(2, 120, 2, null, null);
            }
        }
        b_SvrStop = false;
        int i_Proxy_OwnPortOld = i_Proxy_OwnPort;
        int i_Proxy_OwnPortTmp = PNodeTemp.readInt("own_port", 13272);

        boolean b_OwnStatus = true; // true -> renew ServerSocket-Thread

        String sz_Proxy_OwnAdrOld = sz_Proxy_OwnAdr;
        String sz_Proxy_OwnIPTemp = PNodeTemp.readString("own_ip", "");
        if ("".equals(sz_Proxy_OwnIPTemp))
        {
            sz_Proxy_OwnIPTemp = null;
        }

        if (sz_Proxy_OwnAdrOld != null)
        {
            if (sz_Proxy_OwnAdrOld.equals(sz_Proxy_OwnIPTemp))
            {
                b_OwnStatus = false;
            }
            else
            {
                b_OwnStatus = true;
            }
        }
        else
        {
            if (sz_Proxy_OwnIPTemp != null)
            {
                if (sz_Proxy_OwnIPTemp.equals(sz_Proxy_OwnAdrOld))
                {
                    b_OwnStatus = false;
                }
                else
                {
                    b_OwnStatus = true;
                }
            }
            else
            {
                b_OwnStatus = false;
            }
        }
        // address given on the command line
        if (szHostAdr != null && szHostAdr.length() > 0)
        {
            sz_Proxy_OwnIPTemp = szHostAdr;
            System.out.println("Configured IP address: " + szHostAdr);
        }

        if (i_Proxy_OwnPortTmp != i_Proxy_OwnPortOld || HLServerL == null || b_OwnStatus) // start
        {
            try
            {
                if (sSerSock != null) // stop and close ServerSocketThread
                {
                    b_SvrStop = true;
                    sSerSock.close();
                    sSerSock = null;
                    HLServerL.join(2000); // the port is free once the listener has left accept
                    HLServerL = null;
                }
                // (start and) initialize ServerSocket
                {
                    boolean b_New_localPort = true;
                    while (b_New_localPort == true)
                    {
                        try
                        {
                            sSerSock = (sz_Proxy_OwnIPTemp == null ? new ServerSocket(i_Proxy_OwnPortTmp) :
                                    new ServerSocket(i_Proxy_OwnPortTmp, 50, InetAddress.getByName(sz_Proxy_OwnIPTemp))); // ServerSocket
                            b_New_localPort = false;
                        }
                        catch (Exception IOe)
                        {
                            String sz_Error = resS.getString("\u7001") + IOe.getMessage();
                            writeLog_v2(2, 120, 3, IOe.getMessage(), null);
                            throw new Exception("\u7001 " + sz_Error);
                        }
                    }
                }
                // OK, no Exception

                i_Proxy_OwnPort = i_Proxy_OwnPortTmp;
                sz_Proxy_OwnAdr = sz_Proxy_OwnIPTemp;
                HLServerL = new Thread(this); // new Listener-Thread
                HLServerL.start();
            }
            catch (Exception e)
            {
                String sz_Error = resS.getString("\u7001") + e.getMessage();
                writeLog_v2(2, 120, 3, e.getMessage(), null);
                throw new Exception("\u7001 " + sz_Error);
            }
        }

        if (sz_Proxy_OwnIPTemp == null)
        {
            sz_Proxy_OwnIPTemp = sipset.m_get_own_ip();
            System.out.println("No IP was specified -> IP resolved as " + sz_Proxy_OwnIPTemp);
        }
        if (sz_Proxy_OwnIPTemp == null)
        {
            sz_Proxy_OwnIPTemp = InetAddress.getLocalHost().getHostAddress();
            System.out.println("sz_Proxy_OwnIPTemp==null -> loaclhost-IP: " + sz_Proxy_OwnIPTemp);
        }

        String sz_Temp = "Proxyname: " + sz_ProxyName
                + ". Monitoring Port: " + i_Proxy_OwnPortTmp
                + ", IP=" + sz_Proxy_OwnIPTemp;
        System.out.println(sz_Temp);
        sz_Temp = szJProxy + "v" + getStrVersion( 1402 ) + " " + resP.getString("\u6000");
        System.out.println(sz_Temp);

        writeLog_v2(2, 120, 4, getStrVersion( 1402 ) + "\u0007" + sz_Proxy_OwnIPTemp + "\u0007" + String.valueOf(i_Proxy_OwnPortTmp), null);

        PNodeTemp.writeInt("version", 1402, 0);

        pNodeConf = PNodeTemp; // replace Settings-Node by new one

        loggingEnabled = PNodeTemp.readBool("ssllog", true);
        inSecurity = PNodeTemp.readBool("in_security", true);
        i_TimeOut = PNodeTemp.readInt("timeout", 300); // Socket_Timeout: 5 * 60 = 300 sec
        i_TimeOut *= 1000;        // milliseconds

        // write the monitor file
        sFiles[0] = "\\" + sID_Proxy + "\\" + "monitor.hxml";
        PNode PNodeMonitor = new PNode("status", null);
        PNodeMonitor.writeString("name", sz_ProxyName, szJProxy);
        PNodeMonitor.writeString("own_ip", sz_Proxy_OwnIPTemp, "");
        PNodeMonitor.writeInt("own_port", i_Proxy_OwnPortTmp, -1);
        PNodeMonitor.writeInt("aid", i_Proxy_AID, 0);
        if (claLogFile != null)
        {
            PNodeMonitor.writeString("start", claLogFile.getServerTime(), "");
        }

        byte [][] bTemp = new byte[1][];
        bTemp[0] = PNodeMonitor.toByteArray();
        clsHlSet.putfiles(null, sFiles, bTemp);
        updateGateways();

        updateGateways();
    } // end ServerThread-Start


    // --- run of Proxy-Thread ----------------------------------------
    // listens on port i_Proxy_OwnPort.
    // if a connection is made, generates SIPSet thread

    public void run()
    {
        try
        {
            while (true)
            {
                Socket socket = null;
                try
                {
                    socket = sSerSock.accept();
                    synchronized (htSIPSet)
                    {
                        htSIPSet.put(socket, new SIPSet(socket));
                    }
                }

                catch (IOException e)
                {
                    writeLog_v2(0, 120, 5, e.getMessage(), null);
                    if (socket != null)
                    {
                        synchronized (htSIPSet)
                        {
                            htSIPSet.remove(socket);
                        }
                        socket.close();
                        socket = null;
                    }
                }
            }
        }
        catch (IOException e)
        {
            if (!b_SvrStop)
            {
                String sz_Error = resS.getString("\u7001") + e.getMessage();
                writeLog_v2(0, 120, 5, e.getMessage(), null);
                System.out.println(sz_Error);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                writeLog_v2(0, 120, 6, null, null);
                if (!b_SvrStop)
                {
                    sSerSock.close();
                    sSerSock = null;
                }
                else
                {
                    b_SvrStop = false;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // -- Socket-Class -----------------------------------------------
    // handles existing connection, reads command, answers command

    public class SIPSet
            extends Thread
    {
        // Threads for communication client-server

        private int i_TimeOutS = i_TimeOut;

        private String sz_UserIP;

        private String szUserAdm = "";

        private Socket socket;
        private DataInputStream inS;
        private DataOutputStream outS;


        private boolean b_HLF = false; // true->send data to HLLog

        private boolean b_AidOk = false; // true->the client sent the right AID (4097): files, log and reload allowed

        // constructor: Socket from ServerThread

        public SIPSet(Socket sockInput)
                throws IOException
        {
            socket = sockInput;
            sz_UserIP = socket.getInetAddress().getHostAddress();

            inS = new DataInputStream(socket.getInputStream());
            outS = new DataOutputStream(socket.getOutputStream());

            socket.setSoTimeout(i_TimeOutS);
            start();
        }

        // executed after start(). Until socket 'dies', reads stream from client, answers.

        public void run()
        {
            try
            {
                byte[] by_RecBuffer = new byte[4];
                byte[] by_Command = null;

                boolean b_NoExit = true;
                while (b_NoExit)
                {
                    try
                    {
                        int iRec = 0;
                        while (b_NoExit && iRec < 4) // read 4 byte, not more!!
                        {
                            int iRecMax = 4 - iRec;
                            int i_RecBufLen = inS.read(by_RecBuffer, iRec, iRecMax);
                            if (i_RecBufLen > 0)
                            {
                                iRec += i_RecBufLen;
                            }
                            else
                            {
                                b_NoExit = false;
                            }
                        }
                        if (b_NoExit) // length of command
                        {
                            int iCommandLen = i_4ByteToInt(by_RecBuffer, 0);
                            if (iCommandLen < 24 || iCommandLen > 0x100000) // a 24-byte header; no command comes near 1 MB
                            {
                                break;
                            }
                            // got command length
                            by_Command = new byte[iCommandLen];
                            System.arraycopy(by_RecBuffer, 0, by_Command, 0, iRec);

                            while (b_NoExit && iCommandLen > iRec)
                            {
                                int iRecMax = iCommandLen - iRec;
                                int i_RecBufLen = inS.read(by_Command, iRec, iRecMax);
                                if (i_RecBufLen > 0)
                                {
                                    iRec += i_RecBufLen;
                                }
                                else
                                {
                                    b_NoExit = false;
                                }
                            }
                            // ok -> command read
                        }
                    }
                    catch (InterruptedIOException e)
                    {
                        if (b_HLF)
                        {
                            try
                            {
                                byte[] by_Test = by_GetSendB("", 10, false);
                                sendToClient(by_Test);
                            }
                            catch (IOException IOe)
                            {
                                b_HLF = false;
                                b_NoExit = false;
                                continue;
                            }

                        }
                        else
                        {
                            b_NoExit = false;
                        }
                        continue;
                    }

                    if (b_NoExit)
                    {
                        byte[] by_Send = null;

                        int iVersCl = i_4ByteToInt(by_Command, 8);

                        if (iVersCl / 100 > 14) // Client-Major > server-Major
                        {
                            writeLog_v2(1, 120, 10, getStrVersion(iVersCl) + "\u0007" + getStrVersion(1402), sz_UserIP);
                        }
                        int iCommNr = i_4ByteToInt(by_Command, 20);

                        switch (iCommNr)
                        {
                            case 2:  //- Get files -----------------------------------------------------------
                                by_Send = b_AidOk ? by_getf(by_Command) : by_GetSendB("\u7106", iCommNr, true);
                                break;
                            case 4097: //- Get Status for monitoring ---------------------------------------------------
                                by_Send = by_connM(by_Command);
                                break;
                            case 4099: //- Get status -----------------------------------------------------------
                                by_Send = by_GetSendB(getPStatus(), iCommNr, false);
                                break;
                            case 4101: //- Get Log-File ----------------------------------------------------------
                                by_Send = b_AidOk ? by_getLogF(by_Command) : by_GetSendB("\u7106", iCommNr, true);
                                break;
                            case 4106: // end HLF export ---------------------------------------------------------
                                b_HLF = false;
                                break;
                            case 4100: //- Get Log-Header --------------------------------------------------------
                                if (claLogFile != null)
                                {
                                    by_Send = by_GetSendB(claLogFile.getLogHeader(), iCommNr, false);
                                }
                                break;
                            case 4105: //- Get Log-Time ----------------------------------------------------------
                                if (claLogFile != null)
                                {
                                    by_Send = by_GetSendB(claLogFile.getServerTime(), iCommNr, false);
                                }
                                break;
                            case 4104: //- Reload personal Proxy ------------------------------------------------
                                by_Send = b_AidOk ? by_reload(by_Command) : by_GetSendB("\u7106", iCommNr, true);
                                break;
                            case 8: //- End Connection ---------------------------------------------------------
                                by_Send = by_GetSendB("", iCommNr, false);
                                b_NoExit = false; // end Thread
                                break;
                            default:
                                by_Send = by_GetSendB("\u7111", iCommNr, true);
                                break;
                        }
                        if (by_Send != null)
                        {
                            sendToClient(by_Send);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    synchronized (htSIPSet)
                    {
                        htSIPSet.remove(socket);
                    }
                    socket.close();
                    socket = null;
                    outS.close();
                    inS.close();
                    writeLog_v2(3, 120, 7, null, sz_UserIP + "\t" + szUserAdm);
                }
                catch (IOException e)
                {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // send data. Synchronized to avoid parallel output.

        private synchronized void sendToClient(byte[] by_Input)
                throws Exception
        {
            outS.write(by_Input, 0, by_Input.length);
        }

        // writes HLF-String to client; ends the HLF-Export-mode if sending fails

        synchronized void sendHLF(String szHLF)
        {
            if (b_HLF)
            {
                try
                {
                    sendToClient(by_GetSendB(szHLF, 4106, false));
                }
                catch (Exception e)
                {
                    b_HLF = false;
                }
            }
        }

        private byte[] by_connM(byte[] by_Input)
        {
            int iPosP = 24;
            int iLenP = i_4ByteToInt(by_Input, iPosP);
            iPosP += 4;

            String sz_Answer = "";
            boolean b_Exception = false;
            PNode PNode_In = new PNode(by_Input, iPosP, iLenP);
            try
            {
                szUserAdm = PNode_In.readString("user", "");
                if (i_Proxy_AID != PNode_In.readInt("aid", 0))
                {
                    b_Exception = true;
                    sz_Answer = "\u7106";//wrong AID
                }
                else
                {
                    b_AidOk = true;
                    sz_Answer = getPStatus();
                }
                writeLog_v2(3, 120, 8, null, sz_UserIP + "\t" + szUserAdm);
            }
            catch (Exception e)
            {
                b_Exception = true;
                sz_Answer = e.getMessage(); // no user
            }

            return by_GetSendB(sz_Answer, 4097, b_Exception);
        }

        private byte[] by_getf(byte[] by_Input)
        {
            String sz_Answer = "";
            boolean b_Exception = false;
            try
            {
                int i_NoF = i_4ByteToInt(by_Input, 12) - 1;
                String sz_DN = null;

                String[] filenames = new String[i_NoF];
                int[] method = new int[i_NoF];

                int iPosF = 24;
                int iLenF = i_4ByteToInt(by_Input, iPosF);
                iPosF += 4;
                if (iLenF != 0)
                {
                    sz_DN = sz_GetStr(by_Input, iPosF, iLenF);
                }
                iPosF += iLenF; // Start of MdfStr

                for (int iF = 0; iF < i_NoF; iF++)
                {
                    // W1 GF_GETATTR/GF_GETCONTENTS, W2 length, Filename
                    method[iF] = i_4ByteToInt(by_Input, iPosF);
                    iPosF += 4;
                    iLenF = i_4ByteToInt(by_Input, iPosF);
                    iPosF += 4;
                    filenames[iF] = sz_GetStr(by_Input, iPosF, iLenF);
                    iPosF += iLenF;
                }

                Vector[] VecR = getfiles(sz_DN, filenames, method);
                if (VecR != null)
                {
                    byte[][] by_Vec = new byte[VecR.length][];
                    for (int iVNo = 0; iVNo < VecR.length; iVNo++)
                    {
                        if (VecR[iVNo] != null)
                        {
                            int iVLenI = VecR[iVNo].size() / 3;    // number of files
                            int iVNoE = 0;
                            int[] i_Vec_Len = new int[iVLenI]; //total length of array
                            byte[][] by_Temp = new byte[iVLenI][]; //array of byte-array
                            int i_Elem_Len = 0;

                            for (int iVNoI = 0; iVNoI < iVLenI; iVNoI++)
                            {
                                byte[] by_Path = ((String) VecR[iVNo].elementAt(iVNoE++)).getBytes("8859_1");
                                byte[] by_FN = ((String) VecR[iVNo].elementAt(iVNoE++)).getBytes("8859_1");
                                byte[] by_Data = (byte[] )VecR[iVNo].elementAt(iVNoE++); // may be null

                                int iLenPath = by_Path.length;
                                int iLenFN = by_FN.length;
                                int iLenData;

                                if (by_Data != null)
                                {
                                    iLenData = by_Data.length;
                                }
                                else
                                {
                                    iLenData = 0;
                                }

                                i_Elem_Len += (i_Vec_Len[iVNoI] = iLenPath + iLenData + iLenFN + 12);

                                by_Temp[iVNoI] = new byte[i_Vec_Len[iVNoI]];

                                by_Temp[iVNoI] = by_InsertInt(by_Temp[iVNoI], iLenPath, 0); //Bytes on PathArray
                                by_Temp[iVNoI] = by_InsertInt(by_Temp[iVNoI], iLenFN, 4 + iLenPath); //Bytes on FilenameArray
                                by_Temp[iVNoI] = by_InsertInt(by_Temp[iVNoI], iLenData, 8 + iLenPath + iLenFN); //Bytes of data
                                System.arraycopy(by_Path, 0, by_Temp[iVNoI], 4, iLenPath);
                                System.arraycopy(by_FN, 0, by_Temp[iVNoI], 8 + iLenPath, iLenFN);
                                if (iLenData != 0)
                                {
                                    System.arraycopy(by_Data, 0, by_Temp[iVNoI], 12 + iLenPath + iLenFN, iLenData);
                                }
                            }

                            byte[] by_Tmp = new byte[i_Elem_Len + 4]; // +4: add Length of ElementLength
                            by_Tmp = by_InsertInt(by_Tmp, iVLenI, 0);

                            int iPos = 4;
                            for (int iVNoI = 0; iVNoI < iVLenI; iVNoI++)
                            {
                                System.arraycopy(by_Temp[iVNoI], 0, by_Tmp, iPos, i_Vec_Len[iVNoI]);
                                iPos += i_Vec_Len[iVNoI];
                            }
                            by_Vec[iVNo] = by_Tmp;
                        }
                    }
                    return by_GetSend(by_Vec, 2);
                }
            }
            catch (Exception e)
            {
                b_Exception = true;
                sz_Answer = e.getMessage();
            }
            return by_GetSendB(sz_Answer, 2, b_Exception);
        }


        private byte[] by_getLogF(byte[] by_Input)
        {
            if (claLogFile == null)
            {
                return null;
            }

            int iPosP = 24;
            int iLenP = i_4ByteToInt(by_Input, iPosP);
            iPosP += 4;

            String sz_Answer = "";
            boolean b_Exception = false;
            try
            {
                PNode PNode_In = new PNode(by_Input, iPosP, iLenP);
                b_HLF = PNode_In.readBool("hot", false);
                sz_Answer = claLogFile.readLog(PNode_In);
            }
            catch (Exception e)
            {
                b_Exception = true;
                sz_Answer = e.getMessage();
            }
            return by_GetSendB(sz_Answer, 4101, b_Exception);
        }

        // reload config-data

        private byte[] by_reload(byte[] by_Input)
        {
            String sz_Answer = "";
            boolean b_Exception = false;
            try
            {
                String szMessage = "Proxy " + sz_ProxyName + ". Reload settings...";
                System.out.println(szMessage);
                writeLog_v2(2, 120, 9, null, null);
                startServer();
            }
            catch (Exception e)
            {
                b_Exception = true;
                sz_Answer = e.getMessage();
            }
            return by_GetSendB(sz_Answer, 4104, b_Exception);
        }

        // reads the requested files below the base directory

        private Vector[] getfiles(String sz_UID, String[] filenames, int[] method)
                throws Exception
        {
            int i_Length = filenames.length;
            Vector[] VecR = new Vector[i_Length];
            for (int i = 0; i < i_Length; i++) // for all files one Vector
            {
                VecR[i] = new Vector();

                String sz_FileNameTemp = filenames[i];
                if (!b_SysWin)
                {
                    sz_FileNameTemp = sz_FileNameTemp.replace('\\', c_FS); // win > unix
                }
                if (sz_FileNameTemp.charAt(0) != c_FS)
                {
                    sz_FileNameTemp = sz_FS + sz_FileNameTemp;
                }
                VecR[i] = V_AddFC(VecR[i], sz_FileNameTemp);
            }
            return VecR;
        }
    }

    Vector V_AddFC(Vector VecIn, String sz_FileName)
    {
        int i_Last = sz_FileName.lastIndexOf(sz_FS);
        String szFileName = "";
        if (i_Last != -1)
            szFileName = sz_FileName.substring(i_Last);

        try {
            byte[] by_filecontents;
            if (sz_FileName.indexOf("logProxy.txt") != -1 && claLogFile != null)
            {

                by_filecontents = claLogFile.readLog(null).getBytes("8859_1");
            }
            else
            {
                String sz_Path = sz_BaseDir + sz_FileName;
                if (!isBelowBaseDir(sz_Path))
                {
                    throw new IOException("File not found: " + sz_FileName);
                }
                by_filecontents = fileContent(sz_Path);
            }
            VecIn.addElement(szFileName);
            VecIn.addElement(sz_FileName);
            VecIn.addElement(by_filecontents);
        }

        catch (Exception e) {
        }
        return VecIn;
    }

    private static boolean isBelowBaseDir(String sz_Path)
            throws IOException
    {
        String szBase = new File(sz_BaseDir).getCanonicalPath();
        String szFile = new File(sz_Path).getCanonicalPath();
        if (!szBase.endsWith(File.separator))
        {
            szBase += File.separator;
        }
        return szFile.startsWith(szBase);
    }

    public static byte[] fileContent(String sz_FileName)
            throws Exception
    {
        FileInputStream FileInput_Stream = new FileInputStream(sz_FileName);
        int i_full_length = FileInput_Stream.available();
        byte[] by_filecontents = new byte[i_full_length];
        FileInput_Stream.read(by_filecontents, 0, i_full_length);
        FileInput_Stream.close();
        return by_filecontents;
    }

    byte[] by_GetSendB(String sz_Input, int i_Command, boolean b_Exception)
    {
        // Return array (4 bytes each): length, status, version, number of files,
        // error code, command, answer length; then the answer
        int i_Status = 0;
        int i_Exception = 0; // No Exception
        if (sz_Input == null) // e.g. an exception without a message
        {
            sz_Input = "";
        }
        if (b_Exception) // error code is the first char of the answer
        {
            i_Exception = sz_Input.length() > 0 ? sz_Input.charAt(0) : 0;
            i_Status += 4;
        }
        byte[] by_Input = null;
        try
        {
            by_Input = sz_Input.getBytes("8859_1");
        }
        catch (Exception e)
        { by_Input = sz_Input.getBytes(); }
        int iLenE = by_Input.length;
        int i_GlobalLen = iLenE + 28; // Tot_Len 24 + Mdf_Len 4
        byte[] by_Command = new byte[i_GlobalLen];
        by_Command = by_InsertInt(by_Command, iLenE, 24); // gives Mdf_Len
        System.arraycopy(by_Input, 0, by_Command, 28, iLenE);

        by_Command = by_InsertInt(by_Command, i_GlobalLen, 0);
        by_Command = by_InsertInt(by_Command, i_Status, 4); //status
        by_Command = by_InsertInt(by_Command, 1402, 8); //version
        by_Command = by_InsertInt(by_Command, 1, 12); // 1 file
        by_Command = by_InsertInt(by_Command, i_Exception, 16); // Ok, error code
        by_Command = by_InsertInt(by_Command, i_Command, 20); // Command NR

      return by_Command;
    }

    // Return array: header (length, status 1, version, number of arrays, error code 0, command), then all arrays

    synchronized
    byte[] by_GetSend(byte[][] by_Input, int i_Command)
    {
        int i_GlobalLen = 24;
        int i_GlobalSend = 0;
        byte[] by_Command = new byte[i_GlobalLen];

        if (by_Input != null)
        {
            int i_GlobalNr = by_Input.length; // number of arrays
            int iG;
            int[] i_Len = new int[i_GlobalNr]; // array of corresponding lengths
            for (iG = 0; iG < i_GlobalNr; iG++) // all vectors
            {
                if (by_Input[iG] != null)
                {
                    i_GlobalLen += (i_Len[iG] = by_Input[iG].length);
                    // sets total length and saves temp. length of single vectors
                }
            }
            by_Command = new byte[i_GlobalLen] ;

            int iPos = 24;
            for (iG = 0; iG < i_GlobalNr; iG++) // all vectors
            {
                int iLenE = i_Len[iG];
                if (iLenE > 0)
                {
                    i_GlobalSend++;
                }

                System.arraycopy(by_Input[iG], 0, by_Command, iPos, iLenE);
                iPos += iLenE;
            }
        }
        by_Command = by_InsertInt(by_Command, i_GlobalLen, 0);
        by_Command = by_InsertInt(by_Command, 1, 4); //status
        by_Command = by_InsertInt(by_Command, 1402, 8); //version
        by_Command = by_InsertInt(by_Command, i_GlobalSend, 12);
        by_Command = by_InsertInt(by_Command, 0, 16); // Ok, error code
        by_Command = by_InsertInt(by_Command, i_Command, 20); // Command NR
        return by_Command;
    }

    String sz_GetStr(byte[] by_Input, int iPos, int iLenS)
            throws Exception
    {
        if (by_Input.length < iPos + iLenS || iLenS < 1)
        {
            return "";
        }
        return new String(by_Input, iPos, iLenS, "8859_1");
    }

    byte[] by_InsertInt(byte[] by_Array, int i_Insert, int i_Pos)
    {
        by_Array[i_Pos] = (byte) (i_Insert & 255);
        by_Array[i_Pos + 1] = (byte) ((i_Insert >> 8) & 255);
        by_Array[i_Pos + 2] = (byte) ((i_Insert >> 16) & 255);
        by_Array[i_Pos + 3] = (byte) ((i_Insert >> 24) & 255);
        return by_Array;
    }

    int i_4ByteToInt(byte[] by_Input, int iPos)
    {
        int iRet = 0;
        if ( by_Input != null )
        {
           if ( by_Input.length > iPos + 3 )
           {
              iRet = (((by_Input[iPos + 3] << 24) & 0xFF000000) + ((by_Input[iPos + 2] << 16) & 0x00FF0000) + ((by_Input[iPos + 1] << 8) & 0x0000FF00) + (by_Input[iPos] & 0x000000FF));
              if ( iRet < 0 )
              {
                 iRet = 0;
              }
           }
        }
        return iRet;
    }

    private static PNode getAttribute(String szID,
                                      String sAttrName)
    {
        PNode pnRet = new PNode();
        Vector[] pvGot = null;
        try
        {
            pvGot = clsHlSet.getfiles(szID, new String[]{sAttrName}, new int[]{2});
        }
        catch (Exception exc)
        {
            System.out.println(exc);
            return pnRet;
        }

        if (pvGot != null && pvGot.length > 0)
        {
            byte[][] ppbGot = new byte[pvGot.length][];
            for (int j = 0; j < pvGot.length; j++)
            {
                if (pvGot[j] != null)
                {
                    int k = 0;
                    while (k < pvGot[j].size())
                    {
                        k++;  // Path
                        k++;  // FileName
                        ppbGot[j] = (byte[])pvGot[j].elementAt(k++);
                        if (ppbGot[j] != null)
                        {
                            return new PNode(ppbGot[j]);
                        }
                    }
                }
            }
        }
        return pnRet;
    }

    public static String getStrVersion(int iVers)
    {
        int iMaxVers = iVers / 1000; // 1402 -> "1"
        int iMidVers = (iVers - iMaxVers * 1000) / 100; // 1402 -> "4"
        int iMinVers = iVers - iMaxVers * 1000 - iMidVers * 100; // 1402 -> "2"

        return String.valueOf(iMaxVers) + "." + String.valueOf(iMidVers) + (iMinVers < 10 ? ".0" : ".") + String.valueOf(iMinVers);
    }


    public static String replaceStringInString(String sOld,
                                               String sToReplace,
                                               String sReplaceWith)
    {
        if (sOld == null || sToReplace == null || sReplaceWith == null)
        {
            System.out.println("950200: invalid parameters");
            return null;
        }

        String sRet = sOld;

        for (int iPos = sRet.indexOf(sToReplace); iPos != -1; iPos = sRet.indexOf(sToReplace))
        {
            sRet = sRet.substring(0, iPos) +
                   sReplaceWith + sRet.substring(iPos + sToReplace.length());
        }

        return sRet;
    }

    public static String [] factorizeFullpath(String sFullPath)
    {
        int iPos = sFullPath.lastIndexOf (File.separator);
        if ( iPos == -1 )
        {
            System.out.println("HelperAWT: No file separator found in " + sFullPath);
            return null;
        }
        String sDir = sFullPath.substring(0, iPos + 1);
        String sFullName = sFullPath.substring (iPos + 1);
        iPos = sFullName.lastIndexOf (".");
        if ( iPos == -1 )
        {
            System.out.println("HelperAWT: No . found in " + sFullName);
            return null;
        }
        String sName = sFullName.substring(0, iPos);
        String sEnding = sFullName.substring(iPos + 1);
        String [] psRet = new String [3];
        psRet [0] = sDir;
        psRet [1] = sName;
        psRet [2] = sEnding;
        return psRet;
    }

}
