// Stand-in for the hob.ssl engine, on the JDK's JSSE: the certificate DB is a PKCS12 key store.
package hob.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class hssldpro
{
	SSLContext context;

	/** cfg holds the TLS protocol name, pwd the key store's password; ret[0] = 0, 1 bad config, 2 bad store or password */
	public hssldpro(byte[] cfg, int cfgLen, byte[] certDb, int certDbLen, byte[] pwd, int pwdLen,
			byte[] pwd2, int pwd2Len, int hardware, int unid, int role, int[] ret)
	{
		ret[0] = 2;
		try
		{
			char[] password = new String(pwd, 0, pwdLen, "UTF-8").trim().toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(certDb, 0, certDbLen), password);
			ret[0] = 1;
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			String protocol = new String(cfg, 0, cfgLen, "UTF-8").trim();
			context = SSLContext.getInstance(protocol.length() == 0 ? "TLS" : protocol);
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			ret[0] = 0;
		}
		catch (IOException e)
		{
			System.out.println("hssldpro: " + e);
		}
		catch (Exception e)
		{
			System.out.println("hssldpro: " + e);
			ret[0] = 1;
		}
	}
}
