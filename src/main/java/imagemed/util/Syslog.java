package imagemed.util;

/** Writes log lines "ident[priority]: message" to stderr. */
public class Syslog
{
	private String ident;

	/**
	 * option and facility are not used.
	 */
	public Syslog(String ident, int option, String facility)
	{
		this.ident = ident;
	}

	public void syslog(int priority, String message)
	{
		System.err.println(ident + "[" + priority + "]: " + message);
	}
}
