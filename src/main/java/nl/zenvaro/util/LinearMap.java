package nl.zenvaro.util;

import java.util.LinkedHashMap;

/**	Map that keeps its entries in the order they were put in
 *	@version $Revision: 1.1 $
 */
public class LinearMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
}
