package nl.zenvaro.util;

import nl.zenvaro.util.configuration.Configuration;

/**	{@link Configuration} under the names its callers use, with its own thread binding
 *	@version $Revision: 1.1 $
 */
public class ConfigurationProperties extends Configuration
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	Sets the "system" identifier */
	public void setSystemName(String value)
	{
		setIdentifier("system", value);
	}

	/**	Sets the "application" identifier */
	public void setApplicationName(String value)
	{
		setIdentifier("application", value);
	}

	/**	Sets the "user" identifier */
	public void setUserName(String value)
	{
		setIdentifier("user", value);
	}

	/**	@see Configuration#setupConfiguration() */
	public void determineAndReadPropertyFilesIfNotReadYet()
	{
		setupConfiguration();
	}

	/**	@see Configuration#describe() */
	public String reportUsedIdentifiersAndFiles()
	{
		return describe();
	}

	/**	@return the value under "&lt;caller's class name&gt;.&lt;key&gt;", else under "&lt;key&gt;", else null
	 */
	public String get2(Object caller, String key)
	{
		String lValue = this.iProperties.getProperty(caller.getClass().getName() + "." + key);
		return lValue != null ? lValue : this.iProperties.getProperty(key);
	}

	/** The configuration properties bound to the current thread */
	private static final ThreadLocal<ConfigurationProperties> cThreadRelatedConfigurationProperties = new ThreadLocal<ConfigurationProperties>();

	/**	Binds the configuration properties to the current thread
	 */
	public static void setThreadRelatedConfigurationProperties(ConfigurationProperties configurationProperties)
	{
		cThreadRelatedConfigurationProperties.set(configurationProperties);
	}

	/**	Removes the binding of the current thread
	 */
	public static void removeThreadRelatedConfigurationProperties()
	{
		cThreadRelatedConfigurationProperties.remove();
	}

	/**	@return the configuration properties bound to the current thread, or null
	 */
	public static ConfigurationProperties get()
	{
		return cThreadRelatedConfigurationProperties.get();
	}
}
