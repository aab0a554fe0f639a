package hob.proxy;

import java.applet.Applet;

public class ProxyServer extends Applet {
	  /**
	   * Applet entry point; any failure starting the proxy is silently ignored.
	   */
	  public void init() {
		    try {
		      new Proxy(null,this);
		    }
		    catch (Exception e) {
		    }
	 }

	  /**
	   * Command line start: -u<DN> [-a<address>]
	   */
	  public static void main(String[] args) throws Exception {
		    new Proxy(args, null);
	  }
}
