package nl.zenvaro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**	String helpers
 *	@version $Revision: 1.1 $
 */
public class StringUtil
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	Splits a text on a delimiter
	 *	@param text the text to split
	 *	@param delimiter the literal text between the pieces
	 *	@return the pieces between the delimiters, trimmed; empty pieces are left out
	 */
	public static String[] tokenizeDelimitedToArray(String text, String delimiter)
	{
		List<String> lPieces = new ArrayList<String>();
		for (String lPiece : text.split(Pattern.quote(delimiter)))
		{
			if (lPiece.trim().length() > 0)	lPieces.add(lPiece.trim());
		}
		return lPieces.toArray(new String[lPieces.size()]);
	}

	/**	@return true for "true", "yes" and "on" in any case; false otherwise, also for null
	 */
	public static boolean equalsTrueInSomeForm(String text)
	{
		return "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
	}
}
