package nl.zenvaro.servlets.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Description: Wraps a HttpServletResponse to be able to access the buffer
 * while processing a response. Useful in MVC filters, logging filters, etc.
 */
public class BufferedHttpResponseWrapper extends HttpServletResponseWrapper {

    /**
     * All output lands in this buffer. Nothing reaches the wrapped response unless a caller copies
     * getBuffer() into it.
     */
    private BufferedServletOutputStream iBufferedServletOutputStream = new BufferedServletOutputStream();
    private PrintWriter iPrintWriter = null;
    private ServletOutputStream iServletOutputStream = null;

    /**
     * The constructor that accepts a HttpServletResponse object as a parameter.
     * @param pOrigResponse A HttpServletResponse object on which you want to buffer.
     */
    public BufferedHttpResponseWrapper(HttpServletResponse pOrigResponse) {
        super(pOrigResponse);
    }

    /**
     * With this method you can obtain the buffer, with the text that the writer still holds.
     */
    public byte[] getBuffer() {
        // Characters still held by the PrintWriter and its encoder reach the byte buffer only
        // after a flush. Without this line, the tail of the text would be missing.
        if (iPrintWriter != null) iPrintWriter.flush();
        return iBufferedServletOutputStream.getBuffer();
    }

    /**
     * Overrides <code>getWriter()</code> from HttpServletResponseWrapper.
     * @return A PrintWriter object that is attached to the intercepting BufferedServletOutputStream, in the response's character encoding
     * @throws IllegalStateException If <code>getOutputStream()</code> has been called earlier.
     */
    public PrintWriter getWriter() throws IOException {
        // standard servlet api behavior
        if (iServletOutputStream != null) throw new IllegalStateException("The Servlet API forbids calling getWriter( ) after getOutputStream( ) has been called");

        // must be created only once
        if (iPrintWriter == null) iPrintWriter = new PrintWriter(new OutputStreamWriter(iBufferedServletOutputStream, getCharacterEncoding()));

        // The writer is created once, with the character encoding current at the first call. Later
        // encoding changes do not affect it.
        return iPrintWriter;
    }

    /**
     * Overrides <code>getOutputStream()</code> from HttpServletResponseWrapper.
     * @return A ServletOutputStream object intercepts all calls.
     * @throws IllegalStateException If <code>getWriter()</code> has been called earlier.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        // standard servlet api behavior
        if (iPrintWriter != null) throw new IllegalStateException("The Servlet API forbids calling getOutputStream( ) after getWriter( ) has been called");

        // always the same
        if (iServletOutputStream == null) iServletOutputStream = iBufferedServletOutputStream;

        // The stream and the writer share one byte buffer. The two IllegalStateException checks
        // keep a response from mixing them.
        return iServletOutputStream;
    }

    /**
     * Overrides <code>flushBuffer()</code> from HttpServletResponseWrapper.
     */
    public void flushBuffer() throws IOException {
        // whichever has been initialized
        if (iServletOutputStream != null) iServletOutputStream.flush();
        else
        if (iPrintWriter != null) iPrintWriter.flush();
    }

    /**
     * Overrides <code>getBufferSize()</code> from HttpServletResponseWrapper.
     * @return Current size of buffer.
     */
    public int getBufferSize() {
        // This is the number of bytes written so far, not a capacity. It copies the buffer on each
        // call and does not flush the writer, so unflushed characters are not counted.
        return iBufferedServletOutputStream.getBuffer().length;
    }

    /**
     * Resets the underlying OutputStream.
     * @see #resetBuffer()
     */
    public void reset() {
        // Only the buffered bytes are cleared. Headers and status of the wrapped response stay,
        // and an already returned writer or stream keeps working.
        iBufferedServletOutputStream.reset();
    }

    /**
     * Resets the buffer, so everything will be lost.
     */
    public void resetBuffer() {
        iBufferedServletOutputStream.reset();
    }

    /**
     * Overrides <code>setBufferSize()</code> from HttpServletResponseWrapper.
     * It will reset the size of the underlying OutputStream, but nothing will be saved.
     * @param pSize Bytes to reserve.
     */
    public void setBufferSize(int pSize) {
        // The same BufferedServletOutputStream object remains, so a writer or stream already
        // handed out writes into the new, empty buffer.
        iBufferedServletOutputStream.setBufferSize(pSize);
    }
}
