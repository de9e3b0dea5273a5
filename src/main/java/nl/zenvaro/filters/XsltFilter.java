package nl.zenvaro.filters;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import nl.zenvaro.pools.XmlTransformerPoolFactory;
import nl.zenvaro.servlets.ServletUtils;
import nl.zenvaro.servlets.log4j.InitServlet;
import nl.zenvaro.util.CollectionUtil;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.LinearMap;
import nl.zenvaro.util.pool.ObjectPool;
import nl.zenvaro.util.pool.RoundRobinObjectPool;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Filter that pulls the response through an XSLT engine.
 *
 * @version $Revision: 1.10 $
 */
public class XsltFilter implements Filter
	{
	/** Revision of this sourcecode. */
	public static final String SOURCECODE_VERSION = "$Revision: 1.10 $";
	
	/** Log4j Logger. */
	static Logger log4j = Logger.getLogger(XsltFilter.class.getName());
	
	
	/**
	 * ServletRequest attribute under which the map is stored that is used for the xslt parameters.
	 */
	public final static String REQUEST_ATTRIBUTE_PARAMETERMAP = XsltFilter.class.getName() + ".parameters";
	
	/**
	 * Directory, inside "/WEB-INF/", from wich XSLT files are read.
	 */
	private String iXsltDir;
	
	/**
	 * Name of XSLT file used when no rule of the {@link #iConfigurationFilename} matches.
	 */
	private String iDefaultXsltFileName;
	
	/**
	 * Name of configuration file, from wich content is read to decide WHICH XSLT file applies to which request.
	 */
	private String iConfigurationFilename;
	
	/**
	 * Flag indicating whether patterns, XSLT filenames and transformer object pools
	 * are cached between requests. True when the "cache" parameter is absent.
	 */
	private boolean iCache;
	
	/**
	 * TransformerPool property.
	 */
	private int iPoolMaxActive;
	
	/**
	 * TransformerPool property.
	 */
	private int iPoolMaxIdle;
	
	/**
	 * TransformerPool property.
	 */
	private int iPoolMinIdle;
	
	
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig pConfig) throws ServletException
		{
		InitServlet.setNDC(pConfig.getServletContext());
		
		if (log4j.isDebugEnabled())
			log4j.debug("initializing " + this.getClass().getName());
		
		
		/*
		 * Directory containing the XSLT files
		 */
		this.iXsltDir = pConfig.getInitParameter("xsltdir");
		if (log4j.isDebugEnabled())
			log4j.debug("iXsltDir=" + this.iXsltDir);
		
		
		/*
		 * Default XSLT configuration
		 */
		this.iDefaultXsltFileName = pConfig.getInitParameter("defaultxslt");
		// Without a "defaultxslt" init parameter the name xsltfilter.xsl is used, resolved under
		// /WEB-INF/ plus xsltdir like every other XSLT file.
		if (this.iDefaultXsltFileName == null)
			this.iDefaultXsltFileName = "xsltfilter.xsl";
		if (log4j.isDebugEnabled())
			log4j.debug("iDefaultXsltFileName=" + this.iDefaultXsltFileName);
		
		
		/*
		 * Name of configuration XML file to read for pattern evaluation and XSLT filename lookup.
		 */
		this.iConfigurationFilename = pConfig.getInitParameter("configurationfile");
		if (log4j.isDebugEnabled())
			log4j.debug("iConfigurationFilename=" + this.iConfigurationFilename);
		
		
		/*
		 * Caching
		 */
		final String lCache = pConfig.getInitParameter("cache");
		// Only the exact lowercase values "on", "true" and "yes" turn caching on; any other value,
		// including "TRUE" or "1", turns it off.
		if (lCache == null)
			this.iCache = true;
		else
			this.iCache = ("on".equals(lCache) | "true".equals(lCache) | "yes".equals(lCache));
		
		if (log4j.isDebugEnabled())
			log4j.debug("iCache=" + this.iCache);
		
		
		
		/*
		 * Get XSLT object pool properties from config
		 */
		this.iPoolMaxActive = -1;
		// A value that is not a whole number makes parseInt throw NumberFormatException, so the
		// filter fails to initialize; the same holds for poolMaxIdle and poolMinIdle.
		if(pConfig.getInitParameter("poolMaxActive") != null)
        	this.iPoolMaxActive = Integer.parseInt(pConfig.getInitParameter("poolMaxActive"));
		
		if (log4j.isDebugEnabled())
			log4j.debug("iPoolMaxActive=" + this.iPoolMaxActive);
		
		
		
		/*
		 * Get XSLT object pool properties from config
		 */
		this.iPoolMaxIdle = -1;
		if(pConfig.getInitParameter("poolMaxIdle") != null)
        	this.iPoolMaxIdle = Integer.parseInt(pConfig.getInitParameter("poolMaxIdle"));
		
		if (log4j.isDebugEnabled())
			log4j.debug("iPoolMaxIdle=" + this.iPoolMaxIdle);
		
		
		
		/*
		 * Get XSLT object pool properties from config
		 */
		this.iPoolMinIdle = 0;
		if(pConfig.getInitParameter("poolMinIdle") != null)
        	this.iPoolMinIdle = Integer.parseInt(pConfig.getInitParameter("poolMinIdle"));
		if (log4j.isDebugEnabled())
			log4j.debug("iPoolMinIdle=" + this.iPoolMinIdle);
		}
	
	
	
	/* *******************************************************************
	 * Instance fields to deal with the filterconfig XML file
	 */
	long iConfigurationFileTimestamp = 0;
	/**
	 * Stays null while no configuration file is configured or found, and then every request uses
	 * the default XSLT file.
	 */
	Document iConfigurationDocument = null;
	/**
	 * Keyed by the pattern text of a rule. Filled in the same step as iXsltFilenameCache, so a
	 * cached pattern always has a filename under the same key.
	 */
	Map<String, Pattern> iPatternCache = new HashMap<String, Pattern>();
	Map<String, String> iXsltFilenameCache = new HashMap<String, String>();
	/**
	 * Keyed by the full real path of the XSLT file; an entry here and its timestamp in
	 * iXsltTransformerPoolCacheTimestamps are always put together.
	 */
	Map<String, ObjectPool> iXsltTransformerPoolCache = new HashMap<String, ObjectPool>();
	Map<String, Long> iXsltTransformerPoolCacheTimestamps = new HashMap<String, Long>();
	
	/* *******************************************************************
	 * Do the actual work.
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws IOException, ServletException
		{
		Transformer lTransformer = null;
		ObjectPool lTransformerObjectPool = null;
		try
			{
			/*
			 * Fail fast for non-HTTP requests
			 */
			if (!(pRequest instanceof HttpServletRequest) || !(pResponse instanceof HttpServletResponse))
				throw new ServletException(this.getClass().getName() + " processes only HTTP requests");
			
			
			HttpServletRequest lRequest = (HttpServletRequest) pRequest;
			HttpServletResponse lResponse = (HttpServletResponse) pResponse;
			InitServlet.setNDC(lRequest);
			if (log4j.isDebugEnabled())
				log4j.debug("------------------------------");
			if (log4j.isDebugEnabled())
				log4j.debug("processing request: " + lRequest.getMethod() + " " + lRequest.getRequestURL() + " / " + CollectionUtil.toString(lRequest.getParameterMap()));
			
			
			
			/*
			 * ##############################################################
			 * 
			 * PUSH THE REQUEST UP THE CHAIN
			 * The request passes through the chain while the response is
			 * captured in a wrapper, so it can be transformed afterwards.
			 * 
			 */
			CharResponseWrapper lCharResponseWrapper = new CharResponseWrapper(lResponse);
			if (log4j.isDebugEnabled())
				log4j.debug("pushing request up the chain");
			
			// PUSH UP CHAIN!
			pChain.doFilter(pRequest, lCharResponseWrapper);
			/*
			 * ##############################################################
			 */
			if (log4j.isDebugEnabled())
				log4j.debug("request is back from the chain");
			
			
			
			if (log4j.isDebugEnabled())
				log4j.debug("Getting data from response in order to pull it through the XSLT engine");
			
			
			// Holds what the chain wrote through the wrapper's writer; output written through
			// getOutputStream is not captured in it.
			String lContent = lCharResponseWrapper.toString();
			// The length guard keeps charAt(4) in range; shorter content is not logged character
			// by character.
			if (log4j.isDebugEnabled() && lContent.length() >= 5)
				{
				for (int lIndex=0; lIndex<=4; lIndex++)
					log4j.debug("Response byte " + lIndex + "=" + (int) lContent.charAt(lIndex) + " " + lContent.charAt(lIndex));
				}
			// getSession() creates a session when the request has none. Every request writes the
			// same file name, so the file holds the latest request's content only.
			File lFile = new File(ServletUtils.getTempDir(lRequest.getSession().getServletContext()), "XsltFilter.bin");
			if (log4j.isDebugEnabled())
				log4j.debug("Writing pre transform content to " + lFile.getAbsolutePath());
			// getBytes() uses the platform default charset, so the bytes in the file follow that
			// charset.
			IOUtil.copy(new ByteArrayInputStream(lContent.getBytes()), new FileOutputStream(lFile));
			if (log4j.isDebugEnabled())
				log4j.debug("Content length=" + lContent.length());
			
			
			/*
			 * Return empty result, SILENTLY, if there is no content.
			 * We would rather send nothing than having an XSLT parse exception
			 * indicator in the client.
			 */
			if (lContent.length() == 0)
				{
				if (log4j.isDebugEnabled())
					log4j.debug("No content, so there is no use pulling this through the engine");
				
				// Returning here, before any pool lookup, leaves nothing for the finally block to
				// hand back.
				lResponse.setContentLength(0);
				return;
				}
			
			
			
			/*
			 * The configuration document and the caches are shared by the requests, so one
			 * request at a time reads and changes them.
			 */
			synchronized (this)
				{
				/*
				 * Read configuration from XML file IF THE CONFIGURATION FILE is configured AND HAS CHANGED
				 */
				if (this.iConfigurationFilename != null)
					{
					// With xsltdir "xsl" and configurationfile "rules.xml" this resolves
					// "/WEB-INF/xsl/rules.xml"; without xsltdir it resolves "/WEB-INF/rules.xml".
					String lConfigurationFileName = lRequest.getSession().getServletContext().getRealPath("/WEB-INF/" + ((this.iXsltDir == null) ? "" : (this.iXsltDir + "/")) + this.iConfigurationFilename);
					File lConfigurationFile = new File(lConfigurationFileName);
					if (log4j.isDebugEnabled())
						log4j.debug("lConfigurationFile=" + lConfigurationFile.getAbsolutePath() + " (" + (lConfigurationFile.exists()?"":"NOT ") + "exists)");
					
					// lastModified() is 0 for a missing file, so a configured but absent file
					// never passes this check and is never parsed.
					if (lConfigurationFile.lastModified() > this.iConfigurationFileTimestamp)
						{
						/*
						 * Ok, we have to reread this, so clear all local properties that have to do with this.
						 */
						if (log4j.isDebugEnabled())
							log4j.debug("ConfigurationFile not yet read or out dated");
						// The timestamp is stored before parsing: if parsing throws, the previous
						// document and caches stay in use until the file changes again.
						this.iConfigurationFileTimestamp = lConfigurationFile.lastModified();
						if (log4j.isDebugEnabled())
							log4j.debug("(re)loading ConfigurationFile");
						this.iConfigurationDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(lConfigurationFile);
					
						/*
						 * Now reset local caches. All dependent XSLT pools are discarded,
						 * even if only one rule of the configuration file has changed.
						 */
						if (log4j.isDebugEnabled())
							log4j.debug("clearing all caches");
						this.iPatternCache.clear();
						this.iXsltFilenameCache.clear();
						for (ObjectPool lObjectPool : this.iXsltTransformerPoolCache.values())
							lObjectPool.clear();
						this.iXsltTransformerPoolCache.clear();
						this.iXsltTransformerPoolCacheTimestamps.clear();
						}
					}
				
				
				
				/*
				 * Read configuration from XML file IF THE CONFIGURATION FILE is configured AND
				 * read the name of the XSLT file to use.
				 */
				String lXsltSourceName = null;
				if (this.iConfigurationDocument != null)
					{
					/*
					 * Determine PATTERN OF THE REQUEST URL that we are trying to rewrite.
					 */
					String lUrlPattern = lRequest.getRequestURL().toString() + '?' + lRequest.getQueryString();
					
					// The string matched below is the request URL, '?', and the query string;
					// without a query string getQueryString() is null and the text "null" follows
					// the '?'. Patterns are applied with matches(), so they must cover the whole
					// string.
					XPath xpath = XPathFactory.newInstance().newXPath();
					// Rules are tried in document order and the first match wins; each rule is
					// read through its pattern and xsltfile children.
					NodeList lRuleNodes = (NodeList) xpath.evaluate("/xsltfilter/rules/rule", this.iConfigurationDocument, XPathConstants.NODESET);
					if (log4j.isDebugEnabled())
						log4j.debug("Number of rules =" + lRuleNodes.getLength());
					
					/*
					 * Loop over all rules. We stop as soon as we find a match.
					 */
					for (int i=0; i<lRuleNodes.getLength() && lXsltSourceName == null; i++)
						{
						Node lRuleNode = lRuleNodes.item(i);
						
						/*
						 * Get the cached pattern for this rule
						 */
						String lPatternString = (String) xpath.evaluate("pattern", lRuleNode, XPathConstants.STRING);
						Pattern lPattern = this.iPatternCache.get(lPatternString);
						
						if (lPattern != null)
							{
							if (log4j.isDebugEnabled())
								log4j.debug("Pattern found in cache: " + lPatternString);
							}
						
						/*
						 * Compile the pattern and remember it, with its XSLT filename, when caching
						 */
						if (lPattern == null)
							{
							if (log4j.isDebugEnabled())
								log4j.debug("Pattern not found in cache, pattern AND XSLTfilename stored in cache: " + lPatternString);
							// An invalid regular expression throws PatternSyntaxException, which
							// the RuntimeException handler logs and rethrows.
							lPattern = Pattern.compile(lPatternString);
							// With caching off nothing is stored, so every request compiles each
							// rule it tries.
							if (this.iCache) this.iPatternCache.put(lPatternString, lPattern);
							
							if (this.iCache) this.iXsltFilenameCache.put(lPatternString, (String) xpath.evaluate("xsltfile", lRuleNode, XPathConstants.STRING));
							}
						
						/*
						 * Match the Pattern against the actual request URL to see what happens.
						 */
						final boolean lMatches = lPattern.matcher(lUrlPattern).matches();
						
						if (!lMatches)
							{
							if (log4j.isDebugEnabled())
								log4j.debug("No match for rule " + i + ", pattern=" + lPattern + ", url=" + lUrlPattern);
							}
						else
							{
							// With caching on, the filename comes from iXsltFilenameCache, filled
							// in the same step as iPatternCache; with caching off it is read from
							// the rule node each time.
							if (log4j.isDebugEnabled())
								log4j.debug("Match found for rule " + i + ", pattern=" + lPattern + ", url=" + lUrlPattern);
							
							/*
							 * We have a match, so the XSLT filename will be used...
							 * exit the loop from here.
							 */
							lXsltSourceName = this.iCache ? this.iXsltFilenameCache.get(lPatternString) : (String) xpath.evaluate("xsltfile", lRuleNode, XPathConstants.STRING);
							if (log4j.isDebugEnabled())
								log4j.debug("lXsltSourceName=" + lXsltSourceName);
							}
						}
					}
				
				
				
				/*
				 * If the rules from the configuration document return no name, we will use our default filename
				 */
				if (lXsltSourceName == null)
					{
					lXsltSourceName = this.iDefaultXsltFileName;
					if (log4j.isDebugEnabled())
						log4j.debug("Nothing matched in the configuration file, so we're using the default XSLT file=" + lXsltSourceName);
					}
				
				/*
				 * Compose the full path of the XSLT file
				 */
				String lXsltFileName = lRequest.getSession().getServletContext().getRealPath("/WEB-INF/" + ((this.iXsltDir == null) ? "" : (this.iXsltDir + "/")) + lXsltSourceName);
				if (log4j.isDebugEnabled())
					log4j.debug("Composing full XsltFileName=" + lXsltFileName);
				
				
				/*
				 * Create the fully qualified name and check if the file exists
				 */
				File lXsltFile = new File(lXsltFileName);
				if (log4j.isDebugEnabled())
					log4j.debug("XsltFile=" + lXsltFile.getAbsolutePath() + " (" + (lXsltFile.exists()?"":"NOT ") + "exists)");
				// Checked before any pool is built, so a missing file never produces a pool or a
				// cache entry.
				if (!lXsltFile.exists())
					{
					throw new ServletException(lXsltFile.getAbsolutePath() + " does not exist");
					}
				
				
				
				/*
				 * Ok, we have determined the name of the XSLT file to use. Now get a Transformer
				 * object pool for this filename.
				 */
				lTransformerObjectPool = this.iXsltTransformerPoolCache.get(lXsltFileName);
				if (lTransformerObjectPool != null)
					{
					if (log4j.isDebugEnabled())
						log4j.debug("TransformerObjectPool found in cache, comparing timestamp to see if the pool contents need to be discarded");
					
					/*
					 * Cache was found, but the XSLT file may have changed.
					 */
					Long lSavedTimestamp = this.iXsltTransformerPoolCacheTimestamps.get(lXsltFileName);
					// A pool is only in the cache when caching is on, and its timestamp is put
					// with it, so lSavedTimestamp is not null here.
					if (lXsltFile.lastModified() > lSavedTimestamp.longValue())
						{
						if (log4j.isDebugEnabled())
							log4j.debug("Cache is out-dated, discarding");
						// The stale timestamp stays until the new pool is cached below, which
						// overwrites it.
						this.iXsltTransformerPoolCache.remove(lXsltFileName);
						lTransformerObjectPool.clear();
						lTransformerObjectPool = null;
						}
					}
				
				/*
				 * If the pool was discarded or did not exist, it is set up again and
				 * remembered in the cache when caching is on.
				 */
				if (lTransformerObjectPool == null)
					{
					if (log4j.isDebugEnabled())
						log4j.debug("TransformerObjectPool discarded or not found in cache, creating new using XSLT file");
					
					// With caching off this pool lives for one request only, so it is built anew
					// from the XSLT file each time.
					lTransformerObjectPool = new RoundRobinObjectPool(new XmlTransformerPoolFactory(new StreamSource(lXsltFile)));
					if (log4j.isDebugEnabled())
						log4j.debug("TransformerObjectPool remembered in cache");
					if (this.iCache) this.iXsltTransformerPoolCache.put(lXsltFileName, lTransformerObjectPool);
					
					if (this.iCache) this.iXsltTransformerPoolCacheTimestamps.put(lXsltFileName, Long.valueOf(lXsltFile.lastModified()));
					}
				}
			
			
			
			/*
			 * 
			 * POP FROM THE POOL
			 * 
			 */
			if (log4j.isDebugEnabled())
				log4j.debug("Obtaining a new transformer from the pool");
			
			// Borrowed outside the synchronized block, so transformations of different requests
			// run in parallel; the finally block returns it.
			lTransformer = (Transformer)lTransformerObjectPool.borrowObject();
			
			/*
			 * A pooled transformer still holds the parameters of the request that used it before.
			 */
			lTransformer.clearParameters();
			
			
			/*
			 * Get any parameters for the XSLT transformation.
			 */
			Map lParameters = (Map) lRequest.getAttribute(REQUEST_ATTRIBUTE_PARAMETERMAP);
			if (lParameters != null)
				{
				if (log4j.isDebugEnabled())
					log4j.debug("Parameters found");
				// Keys are cast to String, so a non-String key fails with ClassCastException;
				// values reach setParameter unchanged.
				Iterator lIter = lParameters.entrySet().iterator();
				while (lIter.hasNext())
					{
					Map.Entry lEntry = (Map.Entry) lIter.next();
					if (log4j.isDebugEnabled())
						log4j.debug("Setting parameter: " + lEntry.getKey() + "=" + lEntry.getValue());
					
					
					/*
					 * Now set all the collected parameters on the Transformer.
					 */
					lTransformer.setParameter((String)lEntry.getKey(), lEntry.getValue());
					}
				}
			
			
			
			/*
			 * C H E C K   F O R   B O M   C H A R A C T E R S
			 * ------------------------------------------------
			 * They can introduce erratic behaviour when doing XML manipulations. Not
			 * in every tool though, so in order to have consistent and reproducable
			 * results we always cut them out. If the content does not start with an
			 * XML opening tag '<' character, we assume there IS A BOM and we simply
			 * cut out everything up untill the first opening tag character.
			 */
			{
			if (log4j.isDebugEnabled())
				log4j.debug("Checking for BOM in XML content");
				
			// The length check always holds here, since empty content returned earlier. Any text
			// before the first '<' is cut, not only a BOM; content without any '<' makes indexOf
			// return -1 and substring throw StringIndexOutOfBoundsException.
			if (lContent.length() > 0 && lContent.charAt(0) != '<')
				{
				if (log4j.isDebugEnabled())
					log4j.debug("BOM found! Stripping it from XML content");
				lContent = lContent.substring(lContent.indexOf('<'));
				}
			}
			
			
			
			/*
			 * Use the captured content as XML source.
			 */
			Source lXmlSource = new StreamSource(new StringReader(lContent));
			
			
			/*
			 * All components set, go execute the transformation
			 */
			if (log4j.isDebugEnabled())
				log4j.debug("Transforming...");
			
			/*
			 * Collect the transformed output.
			 */
			CharArrayWriter lCharArrayWriter = new CharArrayWriter();
			StreamResult lStreamResult = new StreamResult(lCharArrayWriter);
			
			lTransformer.transform(lXmlSource, lStreamResult);
			
			
			
			/*
			 * The transformed content is never cached.
			 */
			if (log4j.isDebugEnabled())
				log4j.debug("marking response as no-cache");
			ServletUtils.noCache(lResponse);
			
			String lHtmlContent = lCharArrayWriter.toString();
			
			/*
			 * Set the content type, in the encoding that the XSLT output declares, and the length
			 * in bytes of that encoding, and return it to the browser
			 */
			if (log4j.isDebugEnabled())
				log4j.debug("Writing output (" + lHtmlContent.length() + " characters)");
			
			// The charset is the encoding found in the transformer's output properties.
			lResponse.setContentType("text/html;charset=" + lTransformer.getOutputProperty(OutputKeys.ENCODING));
			// After setContentType with a charset, getCharacterEncoding() returns that charset, so
			// the length counts its bytes: "é" is one char but two bytes in UTF-8.
			lResponse.setContentLength(lHtmlContent.getBytes(lResponse.getCharacterEncoding()).length);
			// The writer is taken only after the content type is set, so it encodes in the
			// declared charset.
			lResponse.getWriter().write(lHtmlContent);
			}
		catch (ParserConfigurationException px)
			{
			log4j.error(ExceptionUtil.getStacktrace(px));
			throw new ServletException(px);
			}
		catch (SAXException sx)
			{
			log4j.error(ExceptionUtil.getStacktrace(sx));
			throw new ServletException(sx);
			}
		catch (TransformerException tx)
			{
			log4j.error(ExceptionUtil.getStacktrace(tx));
			throw new ServletException(tx);
			}
		catch (XPathExpressionException x)
			{
			log4j.error(ExceptionUtil.getStacktrace(x));
			throw new ServletException(x);
			}
		catch (ZipException z)
			{
			// ZipException is an IOException and is rethrown unchanged; other IOExceptions pass
			// through without being logged here.
			log4j.error(ExceptionUtil.getStacktrace(z));
			throw z;
			}
		catch (ServletException e)
			{
			// Also catches the ServletExceptions thrown inside the try block, such as for a
			// non-HTTP request or a missing XSLT file.
			log4j.error(ExceptionUtil.getStacktrace(e));
			throw e;
			}
		catch (RuntimeException e)
			{
			log4j.error(ExceptionUtil.getStacktrace(e));
			throw e;
			}
		finally
			{
			// Both are non-null only after a successful borrow, so early returns and failures
			// before it hand nothing back.
			if (lTransformerObjectPool != null && lTransformer != null)
				{
				if (log4j.isDebugEnabled())
					log4j.debug("Returning Transformer to TransformerObjectPool");
				
				lTransformerObjectPool.returnObject(lTransformer);
				}
			}
		}
	
	
	
	/* *******************************************************************
	 * Do nothing at destroy.
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy()
		{
		}
	
	
	
	/* ********************************************************************** *
	 * ********************************************************************** *
	 * Response wrapper that captures the written characters.                 *
	 * ********************************************************************** *
	 * ********************************************************************** *
	 */
	private class myCharResponseWrapper extends HttpServletResponseWrapper
		{
		/**
		 * All captured characters; toString() returns them.
		 */
		private CharArrayWriter output;
		
		@Override
		public String toString()
			{
			return output.toString();
			}
		
		public myCharResponseWrapper(HttpServletResponse response)
			{
			super(response);
			output = new CharArrayWriter();
			}
		
		/**
		 * Each call wraps the same buffer. A PrintWriter over a Writer adds no buffer of its own,
		 * so text reaches output without a flush. getOutputStream is not overridden, so bytes
		 * written there go to the wrapped response.
		 */
		public PrintWriter getWriter()
			{
			return new PrintWriter(output);
			}
		}
	
	
	
	/* ********************************************************************** *
	 * ********************************************************************** *
	 * Helper method for others to easily set Strings that will be delivered  *
	 * to the XSLT engine as XSLT parameters.                                 *
	 * ********************************************************************** *
	 * ********************************************************************** *
	 */
	public static void setParameter(HttpServletRequest pRequest, String pKey, Object pValue)
		{
		// A parameter only reaches the XSLT when it is set before the transformation, by code that
		// runs further down the chain for the same request.
		if (log4j.isDebugEnabled())
			log4j.debug("Storing parameter: " + pKey + "=" + pValue);
		
		/*
		 * Initialize the map and set it in the request for this job
		 */
		Map lParameterMap = (Map) pRequest.getAttribute(REQUEST_ATTRIBUTE_PARAMETERMAP);
		// Created once per request on first use and kept as a request attribute, where doFilter
		// looks it up.
		if (lParameterMap == null)
			{
			lParameterMap = new LinearMap();
			pRequest.setAttribute(REQUEST_ATTRIBUTE_PARAMETERMAP, lParameterMap);
			}
		
		lParameterMap.put(pKey, pValue);
		}
	}
