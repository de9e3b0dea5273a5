package nl.zenvaro.filters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import nl.zenvaro.servlets.ServletUtil;
import nl.zenvaro.servlets.log4j.InitServlet;
import nl.zenvaro.servlets.util.BufferedHttpResponseWrapper;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;

/**
 * Filter that renders the XSL-FO response through FOP when the request has an 'xslfo' parameter.
 *
 * @version $Revision: 1.5 $
 */
public class XsltfoFilter implements Filter
	{
	/** Revision of this sourcecode. */
	public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";
	
	/** Log4j Logger. */
	static Logger log4j = Log4jUtil.createLogger();
	
	
	
	/* *******************************************************************
	 * Initialize the filter.
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig pConfig) throws ServletException
		{
		InitServlet.setNDC(pConfig.getServletContext());
		
		if (log4j.isDebugEnabled())
			log4j.debug("initializing " + this.getClass().getName());
		}
	
	
	
	/* *******************************************************************
	 * Get filter request parameter to determine if we're done.
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws IOException, ServletException
		{
		InitServlet.setNDC(pRequest);
		
		// The request is cast to HttpServletRequest only when debug logging is on; a non-HTTP
		// request then fails here with ClassCastException.
		if (log4j.isDebugEnabled())
			log4j.debug("processing " + ServletUtil.describeRequest((HttpServletRequest) pRequest));
		
		/*
		 * ************************************************************
		 * 
		 * ASSUMING USAGE
		 * 
		 * we first test if the request has an 'xslfo' parameter. If
		 * it does not, it's none of our interest really.
		 *
		 * ************************************************************
		 */
		String lFOPIt = pRequest.getParameter("xslfo");
		if (log4j.isDebugEnabled())
			log4j.debug("xslfo=" + lFOPIt);
		
		// Any value, even an empty one, selects rendering; only an absent parameter passes the
		// request through untouched.
		if (lFOPIt == null)
			{
			if (log4j.isDebugEnabled())
				log4j.debug("Simply passing through.");
			
			/*
			 * ********************************************************
			 * P U S H   U P   T H E   C H A I N   U N T O U C H E D
			 */
			pChain.doFilter(pRequest, pResponse);
			return;
			}
		
		try
			{
			/*
			 * Capture the response and render it through FOP
			 */
			HttpServletRequest lRequest = (HttpServletRequest) pRequest;
			// The wrapper is built before the method check; a non-GET request fails with a
			// ServletException that the handlers below do not log.
			BufferedHttpResponseWrapper lResponse = new BufferedHttpResponseWrapper((HttpServletResponse) pResponse);
			
			/*
			 * Only GET requests are supported.
			 */
			if ( !"GET".equals(lRequest.getMethod()) )
				throw new ServletException("We only do GET");
			
			
			
			if (log4j.isDebugEnabled())
				log4j.debug("Capturing response...");
			
			/*
			 * Call the chain with a buffering wrapper, so the content can be read back.
			 */
			pChain.doFilter(lRequest, lResponse);
			
			
			
			/*
			 * Flush response buffers
			 */
			lResponse.flushBuffer();
			
			/*
			 * Captured XSL-FO content
			 */
			byte[] lContent = lResponse.getBuffer();
			if (log4j.isDebugEnabled())
				log4j.debug("Captured XML-FO content: "+lContent.length+" bytes");
			
			
			
			/*
			 * Determine mime type from parameter
			 */
			String lMimeType = "application/pdf";
			// The comparison ignores case, so "PDF" works too; a value not listed keeps
			// application/pdf. The same string tells newFop which output format to render.
			if      ("pdf".equalsIgnoreCase(lFOPIt))   lMimeType = "application/pdf";
			else if ("ps".equalsIgnoreCase(lFOPIt))    lMimeType = "application/postscript";
			else if ("eps".equalsIgnoreCase(lFOPIt))   lMimeType = "application/postscript";
			else if ("pcl".equalsIgnoreCase(lFOPIt))   lMimeType = "application/vnd.hp-PCL";
			else if ("x-afp".equalsIgnoreCase(lFOPIt)) lMimeType = "application/x-afp";
			else if ("modcap".equalsIgnoreCase(lFOPIt))lMimeType = "application/vnd.ibm.modcap";
			else if ("plain".equalsIgnoreCase(lFOPIt)) lMimeType = "text/plain";
			else if ("rtf".equalsIgnoreCase(lFOPIt))   lMimeType = "text/rtf";
			else if ("mif".equalsIgnoreCase(lFOPIt))   lMimeType = "application/mif";
			else if ("svg".equalsIgnoreCase(lFOPIt))   lMimeType = "image/svg+xml";
			else if ("gif".equalsIgnoreCase(lFOPIt))   lMimeType = "image/gif";
			else if ("png".equalsIgnoreCase(lFOPIt))   lMimeType = "image/png";
			else if ("jpeg".equalsIgnoreCase(lFOPIt))  lMimeType = "image/jpeg";
			else if ("tiff".equalsIgnoreCase(lFOPIt))  lMimeType = "image/tiff";
			if (log4j.isDebugEnabled())
				log4j.debug("MimeType = " + lMimeType);
			
			// Set on the original response, not on the wrapper, since the rendered bytes are
			// written there directly.
			pResponse.setContentType(lMimeType);
			
			
			
			/*
			 * FOP renders into a memory buffer.
			 */
			ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
			// The FopFactory is shared by all requests and used here without a lock.
			Fop lFop = this.iFopFactory.newFop(lMimeType, lByteArrayOutputStream);
			
			/*
			 * Get a new (identity) transformer to feed the content to FOP; the factory
			 * is shared by the requests, so one request at a time uses it.
			 */
			Transformer lTransformer;
			// JAXP does not require a TransformerFactory to be thread-safe, hence the lock; the
			// Transformer itself stays local to this request.
			synchronized (this.iTransformerFactory)
				{
				lTransformer = this.iTransformerFactory.newTransformer();
				}
			
			/*
			 * Create XSLT source from buffer
			 */
			Source lSource = new StreamSource(new ByteArrayInputStream(lContent));
			
			/*
			 * The transformation result is piped into FOP as SAX events
			 */
			Result lResult = new SAXResult(lFop.getDefaultHandler());
			
			/*
			 * Perform transformation!
			 */
			lTransformer.transform(lSource, lResult);
			if (log4j.isDebugEnabled())
				log4j.debug("FOP done");
			
			
			
			/*
			 * Now, we can collect the result.
			 */
			lContent = lByteArrayOutputStream.toByteArray();
			if (log4j.isDebugEnabled())
				log4j.debug("PDF's content size (response ContentLength) = "+lContent.length);
			
			// Byte length of the rendered output, which replaced the captured XSL-FO in lContent.
			pResponse.setContentLength(lContent.length);
			
			/*
			 * Stream out rendered content to the client
			 */
			pResponse.getOutputStream().write(lContent);
			pResponse.flushBuffer();
			}
		catch (FOPException fx)
			{
			// Only FOP and transformation failures are logged here; IOException, ServletException
			// and runtime exceptions pass through unlogged.
			log4j.error(ExceptionUtil.describe(fx));
			throw new ServletException(fx);
			}
		catch (TransformerConfigurationException tx)
			{
			log4j.error(ExceptionUtil.describe(tx));
			throw new ServletException(tx);
			}
		catch (TransformerException tx)
			{
			log4j.error(ExceptionUtil.describe(tx));
			throw new ServletException(tx);
			}
		}
	
	
	
	/**
	 * Factory for Fop objects.
	 */
	private volatile FopFactory iFopFactory;
	{
	// Instance initializers run when the filter is constructed, before init(), so both factories
	// exist for every doFilter call.
	this.iFopFactory = FopFactory.newInstance();
	}
	
	/**
	 * Factory for the transformer that feeds FOP.
	 */
	private volatile TransformerFactory iTransformerFactory;
	{
	this.iTransformerFactory = TransformerFactory.newInstance();
	}
	
	
	
	/**
	 * Do nothing at destroy.
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy()
		{
		}
	}
