package nl.zenvaro.util;

import java.util.Map;

/**	Collection helpers
 *	@version $Revision: 1.1 $
 */
public class CollectionUtil
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	@return the map as text, array values (as in a request's parameter map) written as their elements
	 */
	public static String toString(Map<?, ?> map)
	{
		StringBuilder lStringBuilder = new StringBuilder("{");
		for (Map.Entry<?, ?> lEntry : map.entrySet())
		{
			if (lStringBuilder.length() > 1)	lStringBuilder.append(", ");
			Object lValue = lEntry.getValue();
			lStringBuilder.append(lEntry.getKey()).append('=').append(lValue instanceof Object[] ? ArrayUtil.deepToString((Object[]) lValue) : lValue);
		}
		return lStringBuilder.append('}').toString();
	}
}
