package nl.zenvaro.servlets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.ssl.EasySSLProtocolSocketFactory;
import nl.zenvaro.util.ArrayUtil;
import nl.zenvaro.util.IOUtil;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.log4j.Logger;

/**
 * This class temporarily holds data of a request. Such that it
 * can later be modified and posted.
 */
public class RequestHolder {

    public final static String SOURCECODE_VERSION = "$Revision: 1.9 $";


    /***
     * log4j logger
     */
    static Logger log4j = Logger.getLogger(RequestHolder.class.getName());

    /**
     * Constructor from a request to hold the request.
     *
     * @param pRequest The request to hold
     */
    public RequestHolder (HttpServletRequest pRequest) {
        // All data is copied out of the request at construction, so later changes to the original
        // request are not seen.
        holdRequest(pRequest);
    }

    private boolean iIsSecure = false;
    private String iMethod = null;
    private String iSessionId = null;
    private String iHost = null;
    /**
     * Overwritten by the constructor with the request's server port.
     */
    private int iPort = 80;
    private String iContextPath = null;
    private String iServletPath = null;
    /** The query string part of the URL */
    private String iQueryString = null;
    /**
     * Held in the order the container returned them.
     */
    private List<javax.servlet.http.Cookie> iCookies  = new ArrayList<javax.servlet.http.Cookie>();
    private List<java.util.Locale> iLocales = new ArrayList<java.util.Locale> ();
    private Map<String,String> iHeaders = new HashMap<String,String> ();
    /**
     * Each value is the array from the container's parameter map, with every value of a repeated
     * parameter.
     */
    private Map<String,String[]> iParameters = new HashMap<String,String[]> ();
    /**
     * Sent only when the request is reposted; one value per name.
     */
    private Map<String, String> iAdditionalParameters = new HashMap<String,String> ();

    /**
     * Should the content be decompressed?
     */
    public boolean getReturnDecompressedContent() {
        return iReturnDecompressedContent;
    }

    /**
     * Should the content be decompressed?
     */
    public void setReturnDecompressedContent(boolean value) {
        iReturnDecompressedContent = value;
    }

    /**
     * Should the content be decompressed?
     */
    private boolean iReturnDecompressedContent = true;

    private void holdRequest(HttpServletRequest pRequest) {

        iIsSecure = pRequest.isSecure();
        if (log4j.isDebugEnabled())
            log4j.debug("holding request, IsSecure = " + iIsSecure);

        iMethod = pRequest.getMethod();
        if (log4j.isDebugEnabled())
            log4j.debug("holding request, Method = " + iMethod);

        // getSession() creates a new session when the request has none, so holding a request can
        // start a session.
        iSessionId = pRequest.getSession().getId();
        if (log4j.isDebugEnabled())
            log4j.debug("holding request, SessionId = " + iSessionId);

        iHost = pRequest.getServerName();
        if (log4j.isDebugEnabled())
            log4j.debug("holding request, Host = " + iHost);

        iPort = pRequest.getServerPort();
        if (log4j.isDebugEnabled())
            log4j.debug("holding request, Port = " + iPort);

        iContextPath = pRequest.getContextPath();
        if (log4j.isDebugEnabled())
            log4j.debug("holding request, ContextPath = " + iContextPath);

        // The request URI minus the context path, so it includes any path info. For example, URI
        // "/app/servlet/x" with context "/app" gives "/servlet/x".
        iServletPath = pRequest.getRequestURI().substring(iContextPath.length());
        if (log4j.isDebugEnabled())
            log4j.debug("holding request, ServletPath = " + iServletPath);

        iQueryString = pRequest.getQueryString();
        if (log4j.isDebugEnabled())
            log4j.debug("holding request, QueryString = " + iQueryString);


        javax.servlet.http.Cookie[] lCookies = pRequest.getCookies();
        if (lCookies != null) {
            for (int i=0; i<lCookies.length; i++) {
                iCookies.add(lCookies[i]);
                if (log4j.isDebugEnabled())
                    log4j.debug("holding request, cookie = " +
                                lCookies[i].getDomain() + "/" + lCookies[i].getName() + "=" + lCookies[i].getValue() + "," +
                                lCookies[i].getPath() + "," + lCookies[i].getMaxAge() + "," + lCookies[i].getSecure());
            }
        }

        Enumeration names = pRequest.getHeaderNames();
        while (names.hasMoreElements()) {
            String lName = (String)names.nextElement();
            Enumeration lValues = pRequest.getHeaders(lName);
            while (lValues.hasMoreElements()) {
                String lValue = (String)lValues.nextElement();
                // A header with several values keeps only its last one, since each put replaces
                // the previous value.
                iHeaders.put(lName, lValue);
                if (log4j.isDebugEnabled())
                    log4j.debug("holding request, header = " + lName + "=" + lValue);
            }
        }

        Enumeration lLocales = pRequest.getLocales();
        while(lLocales.hasMoreElements()) {
            Locale lLocale = (Locale)lLocales.nextElement();
            iLocales.add (lLocale);
            if (log4j.isDebugEnabled())
                log4j.debug("holding request, locale = " + lLocale.toString());
        }


        {
            // The map holds both query string and form body parameters. For a form POST, reading
            // it consumes the body, so the body is held only as parameters.
            Map lParameters = pRequest.getParameterMap();
            Iterator lParamNames = lParameters.keySet().iterator();
            while (lParamNames.hasNext()) {
                String lParamName = (String)lParamNames.next();
                String[] lParamValues = (String[])lParameters.get(lParamName);
                iParameters.put (lParamName, lParamValues);
                if (log4j.isDebugEnabled())
                    log4j.debug("holding request, parameter " + lParamName + "=" + ArrayUtil.deepToString(lParamValues));
            }
        }
    }

    public String getHost() {
        return iHost;
    }

    public void setHost(String value) {
        iHost = value;
        if (log4j.isDebugEnabled())
            log4j.debug("modifying request, iHost=" + iHost);

    }

    public int getPort() {
        return iPort;
    }

    public void setPort(int value) {
        iPort = value;
        if (log4j.isDebugEnabled())
            log4j.debug("modifying request, iPort=" + iPort);
    }

    public String getContextPath() {
        return iContextPath;
    }

    public void setContextPath(String value) {
        iContextPath = value;
        if (log4j.isDebugEnabled())
            log4j.debug("modifying request, iContextPath=" + iContextPath);
    }

    public String getServletPath() {
        return iServletPath;
    }

    public void setServletPath(String value) {
        iServletPath = value;
        if (log4j.isDebugEnabled())
            log4j.debug("modifying request, iServletPath=" + iServletPath);
    }

    /**
     * Add a parameter for the current request. Such a parameter
     * will be sent along with the request that will be posted.
     */
    public void addAdditionalParameter(String pName, String pValue) {
        if (log4j.isDebugEnabled())
            log4j.debug("modifying request, additional parameter " + pName);

        // Only one value per name; a second call with the same name replaces the first.
        iAdditionalParameters.put(pName, pValue);
    }

    /**
     * Return headers, read only, so return as unmodifiable
     */
    public Map<String,String> getHeaders() {
        // A read-only view that still reflects later setHeader and removeHeader calls.
        return Collections.unmodifiableMap(iHeaders);
    }

    /**
     * Return a header value
     */
    public String getHeader(String name) {
        // Lookup is case-sensitive on the name as the container reported it, so "host" and "Host"
        // are different keys.
        return iHeaders.get (name);
    }

    /**
     * Set a new or replace a header
     */
    public void setHeader(String name, String value) {
        iHeaders.put (name, value);
        if (log4j.isDebugEnabled())
            log4j.debug("modifying request, set header " + name + "=" + value);
    }

    /**
     * Remove a header
     */
    public void removeHeader(String name) {
        iHeaders.remove (name);
        if (log4j.isDebugEnabled())
            log4j.debug("modifying request, removing header " + name);
    }

    /**
     * Post the request to the URL as specified in the holder to a given reply.
     * Reads the entire response and writes it back to the response later. This
     * may lead to problems with large downloads.
     *
     * @param response
     * @throws ServletException
     */
    public void repostRequest(HttpServletResponse response) throws ServletException {
        repostRequest (response, null);
    }


    /**
     * Post the request to the URL as specified in the holder to a given reply.
     * Reads the entire response and writes it back to the response later. This
     * may lead to problems with large downloads.
     *
     * @param response
     * @param inputstream not used
     * @throws ServletException
     */
    public void repostRequest(HttpServletResponse response, InputStream inputstream) throws ServletException {

        // Create an instance of HttpClient.
        HttpClient lHttpClient = new HttpClient();

        // Check if we need to create a "secure" URL, create the
        // required host instead based on the port
        if (iIsSecure) {
            if (log4j.isDebugEnabled())
                log4j.debug("Request is secure, using special SSL factory for " + iHost + ":" + iPort);

            // iPort is given as the protocol's default port and again for the host, so a
            // non-standard HTTPS port is kept.
            Protocol lMyHttps = new Protocol("https", new EasySSLProtocolSocketFactory(), iPort);
            lHttpClient.getHostConfiguration().setHost(iHost, iPort, lMyHttps);
        } else {
            if (log4j.isDebugEnabled())
                log4j.debug("Regular request for " + iHost + ":" + iPort);

            lHttpClient.getHostConfiguration().setHost(iHost, iPort);
        }

        // Path only; scheme, host and port come from the host configuration set above.
        String lURL = iContextPath + iServletPath;

        if (log4j.isDebugEnabled())
            log4j.debug("recreating request, URL = " + lURL);



        HttpMethod lHttpMethod = null;
        String lQueryString = iQueryString;
        // Only POST, compared case-insensitively, is resent as POST. Every other method, such as
        // HEAD or PUT, is resent as GET.
        if (iMethod.equalsIgnoreCase ("post")) {
            if (log4j.isDebugEnabled())
                log4j.debug("recreating request, Method = POST ");
            // Create an instance of PostMethod, redirected to
            // the specified URL.
            PostMethod lPostMethod = new PostMethod(lURL);
            lHttpMethod = lPostMethod;
            Iterator lParameterIter = iParameters.entrySet().iterator();


            // Copy all parameters as they are
            while (lParameterIter.hasNext()) {
                // Add all parameters to the new poster URL
                java.util.Map.Entry lEntry = (Map.Entry)lParameterIter.next();
                String lName = (String)lEntry.getKey();
                String[] lValue = (String[])lEntry.getValue();

                if (log4j.isDebugEnabled())
                    log4j.debug("recreating request, parameter = " + lName + "=" + lValue);

                for (int i=0; i<lValue.length; i++)
                    lPostMethod.addParameter(new NameValuePair(lName, lValue[i]));

            }

            // Copy all additional parameters as they are
            lParameterIter = iAdditionalParameters.entrySet().iterator();
            while (lParameterIter.hasNext()) {
                // Add all parameters to the new poster URL
                java.util.Map.Entry lEntry = (Map.Entry)lParameterIter.next();
                String lName = (String)lEntry.getKey();
                String lValue = (String)lEntry.getValue();

                if (log4j.isDebugEnabled())
                    log4j.debug("recreating request, additional parameter = " + lName + "=" + lValue);

                // An additional parameter with the same name as an original one is sent alongside
                // it, not in its place.
                lPostMethod.addParameter (lName, lValue);
            }
        }
        else {
            if (log4j.isDebugEnabled())
                log4j.debug("recreating request, Method = GET ");

            // Create a GET method; additional parameters are
            // appended to the query string.

            GetMethod lGetMethod = new GetMethod(lURL);
            lHttpMethod = lGetMethod;

            Iterator lParameterIter = iAdditionalParameters.entrySet().iterator();
            while (lParameterIter.hasNext()) {
                // Add all parameters to the new poster URL
                java.util.Map.Entry lEntry = (Map.Entry)lParameterIter.next();
                String lName = (String)lEntry.getKey();
                String lValue = (String)lEntry.getValue();

                if (log4j.isDebugEnabled())
                    log4j.debug("recreating request, additional parameter = " + lName + "=" + lValue);

                // A null query string becomes empty only when there are additional parameters;
                // otherwise it stays null and the request gets no query.
                if (lQueryString == null)
                    lQueryString = "";

                if (lQueryString.length() > 0)
                    lQueryString += "&";

                // The pair is form-encoded in UTF-8. For example, query "a=1" plus name "b", value
                // "x y" gives "a=1&b=x+y".
                lQueryString += EncodingUtil.formUrlEncode(new NameValuePair[] { new NameValuePair(lName, lValue) }, "UTF-8");
            }

        }




        // Copy the query string
        if (log4j.isDebugEnabled())
            log4j.debug("recreating request, QueryString = " + lQueryString);

        // For POST the held query string is also kept on the URL, in addition to the body
        // parameters.
        lHttpMethod.setQueryString (lQueryString);

        // Check if a session id was set in the cookies
        boolean lSessionIdSet = false;

        // Set the client's cookie policy
        lHttpClient.getState().setCookiePolicy (CookiePolicy.COMPATIBILITY);

        // Add cookies
        for (int i=0; i<iCookies.size(); i++) {
            javax.servlet.http.Cookie lCookie = iCookies.get(i);
            // Cookies read from a request usually carry no domain or path, so they default to the
            // held host and context path, letting HttpClient match them to the target host.
            String lDomain = lCookie.getDomain() == null ? iHost : lCookie.getDomain();
            String lPath = lCookie.getPath() == null ? iContextPath : lCookie.getPath();

            // The browser's own session cookie is never forwarded; the session id held at
            // construction is sent in its place below.
            if (lCookie.getName().equals("JSESSIONID")) {
                if (log4j.isDebugEnabled())
                    log4j.debug("recreating request, ignoring cookie = " +
                                lDomain + "/" + lCookie.getName() + "=" + lCookie.getValue() + "," +
                                lPath + "," + lCookie.getMaxAge() + "," + lCookie.getSecure());
            } else {
                if (log4j.isDebugEnabled())
                    log4j.debug("recreating request, cookie = " +
                                lDomain + "/" + lCookie.getName() + "=" + lCookie.getValue() + "," +
                                lPath + "," + lCookie.getMaxAge() + "," + lCookie.getSecure());
                org.apache.commons.httpclient.Cookie lHttpCookie =
                        new org.apache.commons.httpclient.Cookie(lDomain, lCookie.getName(), lCookie.getValue(),
                                                                 lPath, lCookie.getMaxAge(), lCookie.getSecure());
                lHttpClient.getState().addCookie (lHttpCookie);

                if (lHttpCookie.getName().equals("JSESSIONID"))
                    lSessionIdSet = true;
            }
        }

        // No session cookie was copied, so pass the held session id
        // as the JSESSIONID cookie
        if (!lSessionIdSet) {
            if (log4j.isDebugEnabled())
                log4j.debug("recreating request, force add JSESSION cookie = " + iSessionId);
            // A session-scoped cookie, with max age -1, marked not secure, scoped to the held host
            // and context path.
            org.apache.commons.httpclient.Cookie lHttpCookie = new org.apache.commons.httpclient.Cookie(iHost, "JSESSIONID", iSessionId, iContextPath, -1, false);
            lHttpClient.getState().addCookie (lHttpCookie);
        }

        // Copy headers as they are
        // TODO: what about header multi-values
        Iterator lHeaderIter = iHeaders.entrySet().iterator();
        while (lHeaderIter.hasNext()) {
            java.util.Map.Entry lEntry = (Map.Entry)lHeaderIter.next();
            String lName = (String)lEntry.getKey();
            String lValue = (String)lEntry.getValue();
            // Cookies travel through the HttpClient state instead of this header. Content-Length
            // is left for HttpClient to compute, since the POST body is rebuilt from parameters
            // and may differ in length from the original.
            if (!lName.equalsIgnoreCase("cookie") && !lName.equalsIgnoreCase("content-length")) {
                if (log4j.isDebugEnabled())
                    log4j.debug("recreating request, header = " + lName + "=" + lValue);
                lHttpMethod.addRequestHeader(lName, lValue);
            }
        }



        // Execute the method
        int lAttempt = 0;
        int lStatusCode = -1;
        while (lStatusCode == -1) {
            try {
                lAttempt = lAttempt+1;
                if (log4j.isDebugEnabled())
                    log4j.debug("posting... (" + lHttpClient + ")");
                lStatusCode = lHttpClient.executeMethod(lHttpMethod);
                if (log4j.isDebugEnabled())
                    log4j.debug("------------------------------");
                if (log4j.isDebugEnabled())
                    log4j.debug("we're back after posting, status = " + lStatusCode);
            }
            catch (java.io.IOException lException) {
                if (log4j.isDebugEnabled())
                    log4j.debug("Failed to execute request or fetch response" + lException);
                // Release before rethrowing so the connection is not left held when the method
                // fails.
                lHttpMethod.releaseConnection();
                throw new ServletException(lException);
            }
        }

        // Send back the returned status code
        if (log4j.isDebugEnabled())
            log4j.debug("copying status to reply, status = " + lStatusCode);
        // The status must be set before the body is written, because writing can commit the
        // response.
        response.setStatus (lStatusCode);

        // Copy the received posts response body back to the request.
        // Instead of copying the stream directly the response is first read
        // completely and written afterwards. This will allow to check
        // on some headers such as Transfer-Encoding later.


        // Write out the response
        if (log4j.isDebugEnabled())
            log4j.debug("reading body...");

        byte[] lResponseBody = null;
        // read response completely as byte array
        try {
            // The body must be buffered here because the connection is released below, after which
            // the response stream can no longer be read.
            lResponseBody = lHttpMethod.getResponseBody();
        }
        catch (java.io.IOException lException) {
            if (log4j.isDebugEnabled())
                log4j.debug("Failed to download response body." + lException);
            lHttpMethod.releaseConnection();
            throw new ServletException(lException);
        }
        if (log4j.isDebugEnabled())
            log4j.debug((lResponseBody == null ? "null" : "" + lResponseBody.length) + " bytes read");


        boolean lResponseBodyGzipped = false;

        // Transfer headers as they are, except the Transfer-Encoding header.
        // Other possible headers to filter are as follows:

        // Server
        // Keep-Alive
        // proxy-authenticate
        // Proxy-Connection
        // Set-Cookie
        // TE
        // Trailer
        // WWW-Authenticate
        Set<String> lDisallowedHeaders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        // The body is fully buffered and sent with an explicit length, so an upstream chunked
        // Transfer-Encoding would no longer describe it.
        lDisallowedHeaders.add ("Transfer-Encoding");
        // A header that the response has several times is copied with each of its values
        Set<String> lCopiedHeaders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        Header[] lHeaders = lHttpMethod.getResponseHeaders();
        if (log4j.isDebugEnabled())
            log4j.debug("response contains " + lHeaders.length +
                        " headers, writing headers to original request");
        for (int i=0; i<lHeaders.length; i++) {

            if (lDisallowedHeaders.contains (lHeaders[i].getName())) {
                if (log4j.isDebugEnabled())
                    log4j.debug("ignored header: " + lHeaders[i].getName() + " = " +
                                lHeaders[i].getValue());
            }
            else if ("Content-Encoding".equalsIgnoreCase(lHeaders[i].getName()) && ("gzip".equalsIgnoreCase(lHeaders[i].getValue()))) {
                if (!getReturnDecompressedContent()) {
                    if (log4j.isDebugEnabled())
                        log4j.debug("Response is GZIPPED, but should not be decompressed according to getReturnDecompressedContent");
                    response.setHeader (lHeaders[i].getName(), lHeaders[i].getValue());
                } else {
                    if (log4j.isDebugEnabled())
                        log4j.debug("Response is GZIPPED, we will uncompressed before sending.");
                    lResponseBodyGzipped = true;
                }
            }
            else {
                if (log4j.isDebugEnabled())
                    log4j.debug("header: " + lHeaders[i].getName() + " = " +
                                lHeaders[i].getValue());
                // The first occurrence uses setHeader to replace any value the container already
                // set. Later occurrences of the same name, compared case-insensitively, are added.
                if (lCopiedHeaders.add (lHeaders[i].getName()))
                    response.setHeader (lHeaders[i].getName(), lHeaders[i].getValue());
                else
                    response.addHeader (lHeaders[i].getName(), lHeaders[i].getValue());
            }
        }

        // Release the connection.
        lHttpMethod.releaseConnection();

        // Check if we have received a reponse at all
        if (lResponseBody == null) {
            if (log4j.isDebugEnabled())
                log4j.debug("Response body is null, nothing to send");
        }
        else {
            try {
                // A gzipped response is decompressed on our side
                // before sending it along.
                if (lResponseBodyGzipped) {
                    if (log4j.isDebugEnabled())
                        log4j.debug("Content needed to be decompressed before sending, doing it now: creating GZIP inputstream");

                    // A body that is not valid gzip makes this throw IOException, which surfaces
                    // as a ServletException after the status and headers have already been set.
                    GZIPInputStream lGZIPInputStream = new GZIPInputStream (new ByteArrayInputStream (lResponseBody));

                    if (log4j.isDebugEnabled())
                        log4j.debug("Decompressing...");

                    lResponseBody = IOUtil.toByteArray (lGZIPInputStream);
                    if (log4j.isDebugEnabled())
                        log4j.debug((lResponseBody == null ? "null" : "" + lResponseBody.length) + " bytes after compression");
                }

                if (log4j.isDebugEnabled())
                    log4j.debug("sending received body (" + lResponseBody.length + " bytes) as my response");
                // Update content length in case it wasn't updated yet by the
                // header processing as we may have decompressed it ourselves.
                response.setContentLength (lResponseBody.length);
                response.getOutputStream().write(lResponseBody);
                response.getOutputStream().flush();
            }
            catch (IOException e) {
                throw new ServletException(e);
            }
        }

        if (log4j.isDebugEnabled())
            log4j.debug("done.");
    }

    /**
     * Describes the request in a single line, as a URL followed
     * by its parameters and additional parameters.
     *
     * @return Single-line description
     */
    public String describe () {
        StringBuffer lStringBuffer = new StringBuffer ();

        lStringBuffer.append ("http://");
        lStringBuffer.append (iHost);
        lStringBuffer.append (":");
        lStringBuffer.append (iPort);
        lStringBuffer.append (iContextPath);
        lStringBuffer.append (iServletPath);
        lStringBuffer.append ("?");

        boolean lFirstParameter = true;
        Iterator lParameterIter = iParameters.entrySet().iterator();
        while (lParameterIter.hasNext()) {
            Map.Entry lEntry = (Map.Entry)lParameterIter.next ();
            if (!lFirstParameter)
                lStringBuffer.append ("&");
            lFirstParameter = false;
            lStringBuffer.append (lEntry.getKey());
            lStringBuffer.append ("=");
            // Held parameters are arrays and additional ones are plain strings; this check lets
            // one loop shape fit both.
            if (lEntry.getValue().getClass().isArray())
                lStringBuffer.append (ArrayUtil.deepToString ((Object[])lEntry.getValue()));
            else
                lStringBuffer.append (lEntry.getValue());
        }

        lParameterIter = iAdditionalParameters.entrySet().iterator();
        while (lParameterIter.hasNext()) {
            Map.Entry lEntry = (Map.Entry)lParameterIter.next ();
            if (!lFirstParameter)
                lStringBuffer.append ("&");
            lFirstParameter = false;
            lStringBuffer.append (lEntry.getKey());
            lStringBuffer.append ("=");
            if (lEntry.getValue().getClass().isArray())
                lStringBuffer.append (ArrayUtil.deepToString ((Object[])lEntry.getValue()));
            else
                lStringBuffer.append (lEntry.getValue());
        }

        return lStringBuffer.toString();
    }

    /**
     * Describe the request in multiple lines. Each element of the
     * request is specified on its own line.
     *
     * @return Multi-line description
     */
    public String describeLong () {
        StringBuffer lStringBuffer = new StringBuffer ();

        // Each entry ends with " \n", a trailing space before the newline.
        lStringBuffer.append ("IsSecure = " + iIsSecure + " \n");
        lStringBuffer.append ("Method = " + iMethod + " \n");
        lStringBuffer.append ("SessionId = " + iSessionId + " \n");
        lStringBuffer.append ("Host = " + iHost + " \n");
        lStringBuffer.append ("Port = " + iPort + " \n");
        lStringBuffer.append ("ContextPath = " + iContextPath + " \n");
        lStringBuffer.append ("ServletPath = " + iServletPath + " \n");
        lStringBuffer.append ("QueryString = " + iQueryString + " \n");

        // Copy cookies
        for (int i=0; i<iCookies.size(); i++) {
            javax.servlet.http.Cookie lCookie = iCookies.get(i);
            lStringBuffer.append ("cookie = " +
                                  lCookie.getDomain() + "/" + lCookie.getName() + "=" + lCookie.getValue() + "," +
                                  lCookie.getPath() + "," + lCookie.getMaxAge() + "," + lCookie.getSecure());
            lStringBuffer.append (" \n");
        }

        // Copy headers
        Iterator lIter = iHeaders.entrySet().iterator();
        while(lIter.hasNext()) {
            Map.Entry lEntry = (Map.Entry)lIter.next();
            lStringBuffer.append ("header: " + lEntry.getKey() + "=" + lEntry.getValue());
            lStringBuffer.append (" \n");
        }

        for (int i=0; i<iLocales.size(); i++) {
            Locale lLocale = iLocales.get(i);
            lStringBuffer.append ("locale = " + lLocale.toString());
            lStringBuffer.append (" \n");
        }

        Iterator lParameterIter = iParameters.entrySet().iterator();
        while(lParameterIter.hasNext()) {
            Map.Entry lEntry = (Map.Entry)lParameterIter.next();
            String[] lValues = (String[])lEntry.getValue();

            lStringBuffer.append ("header: " + lEntry.getKey() + "=[");
            for (int i=0; i<lValues.length; i++) {
                if (i != 0)
                    lStringBuffer.append (",");
                lStringBuffer.append (lValues[i]);
            }
            lStringBuffer.append ("]");
            lStringBuffer.append (" \n");
        }

        return lStringBuffer.toString();
    }

}
