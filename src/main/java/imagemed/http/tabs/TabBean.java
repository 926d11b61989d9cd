package imagemed.http.tabs;

/** Stand-in for the licence server: there is no licence server or key here, so every feature is refused. */
public class TabBean
{
	/**
	 * feature is ignored and the result is always false.
	 */
	public static boolean hasLicense(int feature)
	{
		return false;
	}
}
