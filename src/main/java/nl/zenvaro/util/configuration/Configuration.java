package nl.zenvaro.util.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**	Configuration read from property files, chosen by identifiers (application, system, user, host, port, ...)
 *	in a list of additional paths; can be bound to the current thread.
 *	<p>
 *	From each additional path in turn, <code>&lt;application&gt;.properties</code> is read, followed by
 *	<code>&lt;application&gt;_&lt;value&gt;.properties</code> for each other identifier that has a value, in the order
 *	the identifiers were first set. A later file overrides an earlier one; absent files are skipped.
 *	@version $Revision: 1.1 $
 */
public class Configuration
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	Logger */
	static Logger log4j = Log4jUtil.createLogger();

	/** The identifiers, in the order they were first set */
	private final Map<String, String> iIdentifiers = new LinkedHashMap<String, String>();
	/** When locked, identifiers cannot be set */
	private volatile boolean iIdentifierLock = false;
	/** The folders searched, in order */
	private volatile List<File> iAdditionalPaths = null;
	/** Flag indicating the files must be (re)read */
	private volatile boolean iChanged = true;
	/** The files read by the last setupConfiguration */
	private volatile List<File> iFilesRead = new ArrayList<File>();
	/** The properties read by the last setupConfiguration */
	protected volatile Properties iProperties = new Properties();

	/**	Sets an identifier
	 *	@throws IllegalStateException when the identifiers are locked
	 */
	public synchronized void setIdentifier(String name, String value)
	{
		if (this.iIdentifierLock)	throw new IllegalStateException("Identifiers are locked, cannot set " + name + "=" + value);
		String lOldValue = this.iIdentifiers.put(name, value);
		if (lOldValue == null ? value != null : !lOldValue.equals(value))	this.iChanged = true;
		if (log4j.isDebugEnabled())	log4j.debug("Identifier " + name + "=" + value);
	}

	/**	Locks or unlocks the identifiers
	 */
	public void setIdentifierLock(boolean lock)
	{
		this.iIdentifierLock = lock;
	}

	/**	Sets the folders that are searched, in order, for property files
	 */
	public synchronized void setAdditionalPaths(List<File> additionalPaths)
	{
		this.iAdditionalPaths = additionalPaths;
		this.iChanged = true;
	}

	/**	Reads the property files, only when never read or when an identifier or the paths changed since the last read
	 */
	public synchronized void setupConfiguration()
	{
		if (!this.iChanged)	return;

		Properties lProperties = new Properties();
		List<File> lFilesRead = new ArrayList<File>();
		String lApplicationName = this.iIdentifiers.get("application");
		if (this.iAdditionalPaths != null)
		{
			for (File lAdditionalPath : this.iAdditionalPaths)
			{
				readFile(new File(lAdditionalPath, lApplicationName + ".properties"), lProperties, lFilesRead);
				for (Map.Entry<String, String> lIdentifier : this.iIdentifiers.entrySet())
				{
					if (!"application".equals(lIdentifier.getKey()) && lIdentifier.getValue() != null)
					{
						readFile(new File(lAdditionalPath, lApplicationName + "_" + lIdentifier.getValue() + ".properties"), lProperties, lFilesRead);
					}
				}
			}
		}
		this.iProperties = lProperties;
		this.iFilesRead = lFilesRead;
		this.iChanged = false;
		if (log4j.isDebugEnabled())	log4j.debug("Configuration read:\n" + describe());
	}

	/**	Reads one property file into the properties, when it exists
	 */
	private static void readFile(File file, Properties properties, List<File> filesRead)
	{
		if (!file.isFile())
		{
			if (log4j.isDebugEnabled())	log4j.debug("Skipping absent " + file.getAbsolutePath());
			return;
		}
		try
		{
			InputStream lInputStream = new FileInputStream(file);
			try
			{
				properties.load(lInputStream);
			}
			finally
			{
				lInputStream.close();
			}
			filesRead.add(file);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot read " + file.getAbsolutePath(), e);
		}
	}

	/**	@return the identifiers and the files read
	 */
	public synchronized String describe()
	{
		return "identifiers=" + this.iIdentifiers + "\nfiles read=" + this.iFilesRead;
	}

	/** The configuration bound to the current thread */
	private static final ThreadLocal<Configuration> cThreadRelatedConfiguration = new ThreadLocal<Configuration>();

	/**	Binds the configuration to the current thread
	 */
	public static void setThreadRelatedConfiguration(Configuration configuration)
	{
		cThreadRelatedConfiguration.set(configuration);
	}

	/**	Removes the binding of the current thread
	 */
	public static void removeThreadRelatedConfiguration()
	{
		cThreadRelatedConfiguration.remove();
	}

	/**	@return the configuration bound to the current thread, or null
	 */
	public static Configuration get()
	{
		return cThreadRelatedConfiguration.get();
	}
}
