// Stand-in for hob.tools.HOBException: an exception with a numeric code.
package hob.tools;

public class HOBException extends Exception
{
	public int code;

	public HOBException(int code, String message)
	{
		super(message);
		this.code = code;
	}
}
