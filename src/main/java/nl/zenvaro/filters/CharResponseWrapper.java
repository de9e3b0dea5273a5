package nl.zenvaro.filters;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import nl.zenvaro.util.ExceptionUtil;

import org.apache.log4j.Logger;

/**
 * A response wrapper that stores the data as a character array for later
 * modification.
 * </p>
 *
 * <b>Usage:</b> in the doFilter method of a filter, do something like this:
 *
 * <pre>
 * CharResponseWrapper wrappedResponse = new CharResponseWrapper((HttpServletResponse)response);
 * chain.doFilter(request, wrappedResponse);
 * char[] data = wrappedResponse.getData();
 *
 * ... transform data ...
 *
 * // finally write the transformed data back to the client:
 * String out = new String(data);
 * response.setContentLength(out.length());
 * PrintWriter pw = new PrintWriter(response.getWriter());
 * pw.println(out);
 * pw.flush();
 * </pre>
 */
public class CharResponseWrapper extends HttpServletResponseWrapper
{

    /** CVS version from which this source is generated */
    public static final String SOURCECODE_VERSION = "$Revision: 1.8 $";

    /** Reference to Log4j Logger */
    static Logger log4j = Logger.getLogger(CharResponseWrapper.class.getName());

    /**
     * Constructor
     *
     * @param response
     */
    public CharResponseWrapper(HttpServletResponse response)
    {
        super(response);
        // One buffer per wrapper, shared by getWriter and getOutputStream, so text and bytes from
        // both end up interleaved in the order they were written.
        iCharArrayWriter = new CharArrayWriter();
    }

    /**
     * The array into which data is written before it is written to the original
     * response stream.
     */
    CharArrayWriter iCharArrayWriter = null;

    /**
     * Get the data that have been written to the response so far.
     *
     * @return The data that have been written to the response so far. @Note
     *         This method does not include a <code>super.flush()</code> call!
     */
    public char[] getData()
    {
        // CharArrayWriter.toCharArray returns a copy, so later writes to the response do not
        // change an array already handed out.
        char[] lCharArray = iCharArrayWriter.toCharArray();
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getData length=" + lCharArray.length);
        }
        return lCharArray;
    }

    /**
     * Returns the data as a String, taking the buffered characters as
     * ISO-8859-1 bytes and decoding those as UTF-8, when they were written
     * to the output stream; text written to the writer is returned as it is.
     * <p/>
     */
    @Override
    public String toString()
    {
        String ret = "";
        try
        {
            if (log4j.isDebugEnabled())
            {
                log4j.debug("creating string from content (encoding=" + super.getCharacterEncoding());
            }
            // Stream output holds one char per byte (see WrappedServletOutputStream), so
            // ISO-8859-1 turns it back into the same bytes, which are then decoded as UTF-8. For
            // example, bytes C3 A9 are stored as U+00C3 U+00A9, come back as C3 A9 and become "é".
            // Once getWriter has been called, the whole buffer is returned unconverted, including
            // anything written through the stream. The response's character encoding is only
            // logged, never used.
            ret = iWriterUsed ? iCharArrayWriter.toString() : new String(iCharArrayWriter.toString().getBytes("ISO-8859-1"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Both charsets are standard in every JVM. If this is ever reached, the empty string
            // set above is returned.
            log4j.error(ExceptionUtil.getStacktrace(e));
        }
        return ret;
    }

    /**
     * Get the contentType that has been set on the response.
     */
    public String getContentType()
    {
        return iContentType;
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponseWrapper#setContentType(java.lang.String)
     */
    @Override
    public void setContentType(String contentType)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("setContentType=" + contentType);
        }
        super.setContentType(contentType);
        // Only values passed through this method are recorded. A Content-Type set through
        // setHeader leaves getContentType returning null.
        iContentType = contentType;
    }

    /**
     * The contentType that has been set on the response.
     */
    private String iContentType = null;

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServletResponseWrapper#setHeader(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public void setHeader(String key, String value)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("setHeader: " + key + "=" + value);
        }
        super.setHeader(key, value);
    }

    /**
     * Pass the custom writer to the container.
     */
    public PrintWriter getWriter()
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getWriter returning wrapped writer");
        }
        // This flag stays set even if nothing is written, and it is never reset.
        iWriterUsed = true;
        // A PrintWriter built on a Writer passes each write straight through, so the text is in
        // the buffer without a flush. Each call returns a new PrintWriter over the same buffer.
        return new PrintWriter(iCharArrayWriter);
    }

    /**
     * Flag indicating that the data were written as text to the writer, not as bytes to the output stream.
     */
    private boolean iWriterUsed = false;

    /**
     * Pass the custom output stream to the container.
     */
    public ServletOutputStream getOutputStream()
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("getOutputStream returning wrapped outputstream");
        }
        // This does not set iWriterUsed, so toString treats the buffer as bytes unless getWriter
        // was also called.
        return new WrappedServletOutputStream(iCharArrayWriter);
    }


    /**
     * Pass all data written to the stream to a CharArrayWriter.
     */
    private class WrappedServletOutputStream extends ServletOutputStream
    {

        CharArrayWriter buffer;

        public WrappedServletOutputStream(CharArrayWriter aCharArrayWriter)
        {
            buffer = aCharArrayWriter;
        }

        /**
         * Writes the specified value as a single character to the buffer.
         *
         * @param aInt the <code>byte</code>.
         */
        @Override
        public void write(int aInt)
        {
            // CharArrayWriter stores the int as a char, so a byte value 0..255 becomes the char
            // with the same code, matching the ISO-8859-1 mapping used for arrays.
            buffer.write(aInt);
        }

        /**
         * Writes <code>len</code> bytes from the specified byte array starting at
         * offset <code>off</code> to this output stream, each as a single character
         * to the buffer, like {@link #write(int)}.
         * <p>
         * The general contract for <code>write(b, off, len)</code> is that some of
         * the bytes in the array <code>b</code> are written to the output stream in
         * order; element <code>b[off]</code> is the first byte written and
         * <code>b[off+len-1]</code> is the last byte written by this operation.
         * <p>
         * If <code>b</code> is <code>null</code>, a
         * <code>NullPointerException</code> is thrown.
         * <p>
         * If <code>off</code> is negative, or <code>len</code> is negative, or
         * <code>off+len</code> is greater than the length of the array
         * <code>b</code>, then an <tt>IndexOutOfBoundsException</tt> is thrown.
         *
         * @param b   the data.
         * @param off the start offset in the data.
         * @param len the number of bytes to write.
         * @throws IOException if an I/O error occurs.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // ISO-8859-1 maps every byte to exactly one char and back, which is what lets toString
            // recover the original bytes.
            buffer.write(new String(b, off, len, "ISO-8859-1"));
        }

        /**
         * Writes <code>b.length</code> bytes from the specified byte array
         * to this output stream.
         *
         * @param b the data.
         * @throws IOException if an I/O error occurs.
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        @Override
        public void write(byte[] b) throws IOException
        {
            buffer.write(new String(b, "ISO-8859-1"));
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#print(boolean)
           */
        public void print(boolean value) throws IOException
        {
            // The print methods store characters, not encoded bytes. toString later reads them as
            // ISO-8859-1 bytes, which leaves ASCII text such as numbers and booleans unchanged.
            buffer.write("" + value);
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#print(char)
           */
        public void print(char value) throws IOException
        {
            buffer.write("" + value);
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#print(double)
           */
        public void print(double value) throws IOException
        {
            buffer.write("" + value);
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#print(float)
           */
        public void print(float value) throws IOException
        {
            buffer.write("" + value);
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#print(int)
           */
        public void print(int value) throws IOException
        {
            buffer.write("" + value);
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#print(long)
           */
        public void print(long value) throws IOException
        {
            buffer.write("" + value);
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#print(java.lang.String)
           */
        @Override
        public void print(String value) throws IOException
        {
            // Concatenating with "" turns a null argument into the text "null" instead of
            // throwing.
            buffer.write("" + value);
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#println()
           */
        public void println() throws IOException
        {
            // The line end is always a single "\n", whatever the platform separator.
            buffer.write("\n");
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#println(boolean)
           */
        public void println(boolean value) throws IOException
        {
            buffer.write("" + value + "\n");
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#println(char)
           */
        public void println(char value) throws IOException
        {
            buffer.write("" + value + "\n");
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#println(double)
           */
        public void println(double value) throws IOException
        {
            buffer.write("" + value + "\n");
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#println(float)
           */
        public void println(float value) throws IOException
        {
            buffer.write("" + value + "\n");
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#println(int)
           */
        public void println(int value) throws IOException
        {
            buffer.write("" + value + "\n");
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#println(long)
           */
        public void println(long value) throws IOException
        {
            buffer.write("" + value + "\n");
        }

        /*
           * (non-Javadoc)
           *
           * @see javax.servlet.ServletOutputStream#println(java.lang.String)
           */
        @Override
        public void println(String value) throws IOException
        {
            buffer.write("" + value + "\n");
        }
    }
}
