package nl.zenvaro.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**	Stream helpers
 *	@version $Revision: 1.1 $
 */
public class IOUtil
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	Copies everything from the input to the output, then closes both streams
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] lBuffer = new byte[4096];
			int lCount;
			while ((lCount = in.read(lBuffer)) != -1)
			{
				out.write(lBuffer, 0, lCount);
			}
		}
		finally
		{
			try
			{
				in.close();
			}
			finally
			{
				out.close();
			}
		}
	}

	/**	@return everything the stream holds; the stream is closed
	 */
	public static byte[] toByteArray(InputStream in) throws IOException
	{
		ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
		copy(in, lByteArrayOutputStream);
		return lByteArrayOutputStream.toByteArray();
	}
}
