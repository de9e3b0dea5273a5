package nl.zenvaro.util;

import java.net.URL;

/**	Finds resources on the classpath
 *	@version $Revision: 1.1 $
 */
public class ResourceLoader
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	@return the URL of the resource from the thread's context class loader, else from this class's loader; null when absent
	 */
	public static URL getResource(String name)
	{
		URL lURL = null;
		ClassLoader lClassLoader = Thread.currentThread().getContextClassLoader();
		if (lClassLoader != null)	lURL = lClassLoader.getResource(name);
		if (lURL == null)	lURL = ResourceLoader.class.getClassLoader().getResource(name);
		return lURL;
	}
}
