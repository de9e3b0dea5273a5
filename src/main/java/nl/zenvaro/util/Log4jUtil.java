package nl.zenvaro.util;

import org.apache.log4j.Logger;

/**	Log4j helpers
 *	@version $Revision: 1.1 $
 */
public class Log4jUtil
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	Creates a logger named after the class whose static initializer calls this method
	 *	(<code>static Logger log4j = Log4jUtil.createLogger();</code>)
	 *	@return the logger of the calling class
	 */
	public static Logger createLogger()
	{
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
