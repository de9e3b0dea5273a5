package nl.zenvaro.util;

/**	System helpers
 *	@version $Revision: 1.1 $
 */
public class SystemAddon
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	@return the system property, else the environment variable named by the upper-cased name with '.' as '_' ("system.name" reads SYSTEM_NAME); null when neither is set
	 */
	public static String getProperty(String name)
	{
		String lValue = System.getProperty(name);
		if (lValue == null)	lValue = System.getenv(name.toUpperCase().replace('.', '_'));
		return lValue;
	}
}
