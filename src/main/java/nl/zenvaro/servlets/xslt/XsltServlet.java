package nl.zenvaro.servlets.xslt;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import nl.zenvaro.servlets.log4j.InitServlet;
import nl.zenvaro.util.CollectionUtil;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * $Revision: 1.2 $
 */
public class XsltServlet extends HttpServlet {
    public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

    // ----------------------------------------------------------------------------------------------------
    // init:
    // ----------------------------------------------------------------------------------------------------
    static Logger cLog4J = Logger.getLogger(XsltServlet.class.getName());

    String iXsltDir;    // the directory where the xslt-file can be found - relative to /WEB-INF/
    String iXmlReq;     // the XML data request; the query string of the incoming request is appended to it

    /**
     * Reads the init parameters.
     */
    public void init(ServletConfig pServletConfig) throws ServletException {
        InitServlet.setNDC(pServletConfig.getServletContext());
        if (cLog4J.isDebugEnabled()) cLog4J.debug("initializing XsltServlet");

        // directory where the XSLT-files can be found
        this.iXsltDir = pServletConfig.getInitParameter("xsltdir");
        if (cLog4J.isDebugEnabled()) cLog4J.debug("iXsltDir=" + this.iXsltDir);

        // data request
        this.iXmlReq = pServletConfig.getInitParameter("xmlreq");
        if (cLog4J.isDebugEnabled()) cLog4J.debug("iXmlReq=" + this.iXmlReq);
    }


    // ----------------------------------------------------------------------------------------------------
    // get/post:
    // ----------------------------------------------------------------------------------------------------
    // the compiled XSLT, of which each request makes its own transformer; shared by the requests
    Map<String, Templates> iXsltTemplatesCache = new ConcurrentHashMap<String, Templates>();
    Map<String, Long> iXsltCacheTimestamps = new ConcurrentHashMap<String, Long>();

    /**
     * Just forwards to doGet().
     */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only the query string goes to the data request, so POST body parameters are not passed
        // on.
        doGet(req, resp);
	}

    /**
     * (HTTP-GET) Executes the actual response, writes to the HttpServletResponse's Writer.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // separator in the log
        if (cLog4J.isDebugEnabled()) cLog4J.debug("=============================");

        // log the request
        if (cLog4J.isDebugEnabled()) cLog4J.debug("processing request: " + request.getMethod() + " " + request.getRequestURL() + " / " + CollectionUtil.toString(request.getParameterMap()));
        // Transformer and parser errors are wrapped in ServletException, while IOException passes
        // through as is.
        try {
            // get the xslt file from the request
            String lApp = request.getParameter("app");
            // do not allow the file to be looked up outside the xslt directory
            if (lApp != null && lApp.contains("..")) throw new ServletException("invalid app parameter");
            // For example, xsltdir "xsl" and app "orders" give /WEB-INF/xsl/orders.xslt. A missing
            // app parameter gives "null.xslt". getSession() creates a session if the request has
            // none.
            String lXsltFileName = request.getSession().getServletContext().getRealPath("/WEB-INF/" + (this.iXsltDir == null ? "" : (this.iXsltDir + "/")) + lApp + ".xslt");
            if (cLog4J.isDebugEnabled()) cLog4J.debug("lXsltFileName=" + lXsltFileName);
            File lXsltFile = new File(lXsltFileName);
            if (cLog4J.isDebugEnabled()) cLog4J.debug("lXsltFile=" + lXsltFile.getAbsolutePath() + " (" + (lXsltFile.exists() ? "" : "NOT ") + "exists)");
            if (!lXsltFile.exists()) throw new ServletException(lXsltFile.getAbsolutePath() + " does not exist");

            // try the cache first:
            Templates lTemplates = this.iXsltTemplatesCache.get(lXsltFileName);
            // A cached entry is used only while the file's lastModified is not newer than the
            // timestamp stored with it.
            if (lTemplates != null) {
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Transformer found in cache");
                // is it current?
                if (lXsltFile.lastModified() > this.iXsltCacheTimestamps.get(lXsltFileName).longValue()) {
                    if (cLog4J.isDebugEnabled()) cLog4J.debug("Cache out-dated, discarding");
                    lTemplates = null;
                }
            }

            // create and remember; the timestamp first, so a request that finds the XSLT finds its timestamp
            if (lTemplates == null) {
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Transformer not found in cache, creating from file and remembering in cache");
                Source lXsltSource = new StreamSource(lXsltFile);
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Creating transformer");
                // Concurrent misses may each compile the file; the last put wins, and both results
                // are equivalent.
                lTemplates = TransformerFactory.newInstance().newTemplates(lXsltSource);
                this.iXsltCacheTimestamps.put(lXsltFileName, lXsltFile.lastModified());
                this.iXsltTemplatesCache.put(lXsltFileName, lTemplates);
            }
            // Each request gets its own Transformer, because Transformer instances are not
            // thread-safe. The data source is iXmlReq plus the query string: "data/list" with
            // "id=3" gives "data/list?id=3".
            Transformer lTransformer = lTemplates.newTransformer();

            // request the data and transform
            Source lXmlSource = createXmlSource(request.getQueryString() == null ? this.iXmlReq : this.iXmlReq + "?" + request.getQueryString());
            if (cLog4J.isDebugEnabled()) cLog4J.debug("Transforming");
            // The whole output is built in memory first, so that the content length is known
            // before anything is written.
            CharArrayWriter lCharArrayWriter = new CharArrayWriter();
            StreamResult lStreamResult = new StreamResult(lCharArrayWriter);
            lTransformer.transform(lXmlSource,  lStreamResult);
            String lHtmlContent = lCharArrayWriter.toString();

            // and send
            if (cLog4J.isDebugEnabled()) cLog4J.debug("Writing output (" + lHtmlContent.length() + " characters)");
            // in the encoding that the XSLT output declares, its length in bytes of that encoding
            response.setContentType("text/html;charset=" + lTransformer.getOutputProperty(OutputKeys.ENCODING));
            // The length is counted in bytes of that encoding, not in characters. For example, "é"
            // is one character but two bytes in UTF-8.
            response.setContentLength(lHtmlContent.getBytes(response.getCharacterEncoding()).length);
            // The writer is obtained after setContentType, so it encodes with the charset set
            // there.
            response.getWriter().write(lHtmlContent);

        } catch (TransformerException e) {
            throw new ServletException(e);
        } catch (ParserConfigurationException e) {
            throw new ServletException(e);
        } catch (SAXException e) {
            throw new ServletException(e);
        }
    }

    /**
     * Creates a source for the XML data that does not resolve external entities or external DTDs.
     */
    private static Source createXmlSource(String pSystemId) throws ParserConfigurationException, SAXException {
        // A new factory is built per call. Namespace awareness is needed for the XSLT to match
        // namespaced nodes.
        SAXParserFactory lFactory = SAXParserFactory.newInstance();
        lFactory.setNamespaceAware(true);
        lFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        lFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // A parser that does not recognize a feature throws a SAXException from setFeature, which
        // doGet turns into a ServletException.
        lFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        XMLReader lReader = lFactory.newSAXParser().getXMLReader();
        // The InputSource has only a system id, so the reader fetches the data itself when the
        // transform starts.
        return new SAXSource(lReader, new InputSource(pSystemId));
    }
}
