// Stand-in for the hob.hlc.srv.res.Rcsipset messages that the proxy prints.
package hob.hlc.srv.res;

import java.util.ListResourceBundle;

public class Rcsipset extends ListResourceBundle
{
	protected Object[][] getContents()
	{
		return new Object[][] {
			{"\u7001", "Monitoring port could not be opened: "},
			{"\u0001", " could not be read."},
			{"\u0003", "SSL: "},
			{"\u0004", "initialization failed, code"},
		};
	}
}
