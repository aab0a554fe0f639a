package hob.proxy;

import java.applet.Applet;

public class ProxyServer extends Applet {
	  /**
	   * Applet entry point; a failure starting the proxy is printed.
	   */
	  public void init() {
		    try {
		      new Proxy(null,this);
		    }
		    catch (Exception e) {
		      System.out.println(e.getMessage());
		    }
	 }

	  /**
	   * Command line start: -u<DN> [-a<address>]
	   */
	  public static void main(String[] args) throws Exception {
		    new Proxy(args, null);
	  }
}
