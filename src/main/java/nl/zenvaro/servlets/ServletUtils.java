/*
 * Subclass that offers the inherited ServletUtil helpers under this name, with its own logger.
 */
package nl.zenvaro.servlets;

import org.apache.log4j.Logger;

public class ServletUtils extends ServletUtil
{
	public static final String SOURCECODE_VERSION = "$Revision: 1.7 $";
	static Logger log4j = Logger.getLogger(ServletUtils.class.getName());

}
