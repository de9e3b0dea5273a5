package nl.zenvaro.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**	Exception helpers
 *	@version $Revision: 1.1 $
 */
public class ExceptionUtil
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	@return the printed stack trace of the throwable
	 */
	public static String getStacktrace(Throwable throwable)
	{
		StringWriter lStringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(lStringWriter));
		return lStringWriter.toString();
	}

	/**	@return the printed stack trace of the throwable
	 *	@see #getStacktrace(Throwable)
	 */
	public static String describe(Throwable throwable)
	{
		return getStacktrace(throwable);
	}
}
