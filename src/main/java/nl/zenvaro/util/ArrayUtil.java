package nl.zenvaro.util;

import java.util.Arrays;

/**	Array helpers
 *	@version $Revision: 1.1 $
 */
public class ArrayUtil
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	@return the elements of the array, nested arrays included, as text
	 */
	public static String deepToString(Object[] array)
	{
		return Arrays.deepToString(array);
	}
}
