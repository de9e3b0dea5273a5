package nl.zenvaro.servlets.util;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * Description: Buffers the written bytes in a ByteArray.
 */
public class BufferedServletOutputStream extends ServletOutputStream {

    private ByteArrayOutputStream iByteArrayOutputStream = new ByteArrayOutputStream();

    /**
     * With this the buffer can be obtained.
     */
    public byte[] getBuffer() {
        // This returns a copy, so later writes do not change an array already obtained.
        return iByteArrayOutputStream.toByteArray();
    }

    /**
     * The method that writes the bytes to the buffer.
     * Override in subclasses to intercept.
     */
    @Override
    public void write(int pData) {
        // Array writes inherited from OutputStream also end up here, one byte at a time.
        iByteArrayOutputStream.write(pData);
    }

    /**
     * Reinitializes the buffer. All previously saved data will be lost.
     */
    public void reset() {
        iByteArrayOutputStream.reset();
    }

    /**
     * Resets the ByteArrayOutputStream object making it another size.
     *
     * @param pSize Desired buffer size, will be assigned to an underlying ByteArrayOutputStream.
     */
    public void setBufferSize(int pSize) {
        // Content written so far is discarded. pSize is only the initial capacity; the buffer
        // grows beyond it, and a negative size throws IllegalArgumentException.
        iByteArrayOutputStream = new ByteArrayOutputStream(pSize);
    }
}
