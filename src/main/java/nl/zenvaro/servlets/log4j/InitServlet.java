/*
 * Servlet that configures log4j once per servlet context at startup, searching for an XML
 * configuration first and a properties file only if no XML is found. After configuring from a
 * file, it creates a daemon WorkerThread that polls that file and reloads log4j when its timestamp
 * grows; destroy stops the thread. A GET wakes the thread for an immediate check and shows a form,
 * and a POST reconfigures log4j from the pasted text. iActiveConfiguration records the last
 * configuration source and is shared between the worker and request threads. The static setNDC
 * overloads clear the calling thread's NDC stack and push one label for the current request,
 * servlet or context.
 */
package nl.zenvaro.servlets.log4j;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.ResourceLoader;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class InitServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";
	private static Logger log4j = Logger.getLogger(InitServlet.class.getName());

	/**
	 * Polling interval in milliseconds handed to Thread.sleep, so the file is checked about every
	 * 10 seconds.
	 */
	static final int cLog4jInterval = 10000;

	/**
	 * Set by initializeLog4j only when a configuration file was found. doGet and doPost interrupt
	 * it, and destroy stops it.
	 */
	WorkerThread iWorkerThread = null;
	/**
	 * Form field name shared by the textarea doGet writes and the parameter doPost reads.
	 */
	private static String PARAMETER_CONFIGFILE = "configfile";
	

	@Override
	public void init(ServletConfig servletConfig) throws ServletException
	{
		// Once the context attribute is set, later init calls in the same context return here, so
		// log4j is configured and a worker created only once per context.
		if (servletConfig.getServletContext().getAttribute(Log4jServlet.SERVLETCONTEXTID_INITIALIZED) != null) return;

		System.out.println("Log4jServlet initialization");
		
		// Base directory for the file search, the real path of WEB-INF plus a separator, e.g.
		// "/srv/app/WEB-INF/".
		String lPrefix = servletConfig.getServletContext().getRealPath("/WEB-INF") + File.separator;
		String lXmlFilename = servletConfig.getInitParameter("log4j.xml");
		String lPropertiesFilename = servletConfig.getInitParameter("log4j.properties");
		String lDisabled = servletConfig.getInitParameter("disabled");
		
		// Pushes the context name onto the NDC of the thread running init, so its log lines carry
		// that label.
		NDC.push(servletConfig.getServletContext().getServletContextName());
		
		initializeLog4j(lPrefix, lXmlFilename, lPropertiesFilename, lDisabled, null, null);
		// Set only after configuring; the empty string merely marks the context as done.
		servletConfig.getServletContext().setAttribute(Log4jServlet.SERVLETCONTEXTID_INITIALIZED, "");
	}	
	
	
	
	public static final String SERVLETCONTEXTID_INITIALIZED = InitServlet.class.getName() + ".initialized";
	
	
	/**
	 * Chooses a configuration source and applies it. An explicit filename wins; otherwise each
	 * additional path is tried, then WEB-INF, then WEB-INF/classes, then the classpath via
	 * ResourceLoader. Properties are tried the same way only when no XML was found.
	 */
	public void initializeLog4j(String prefix, String xmlFilename, String propertiesFilename, String disabled, List<File> additionalPaths, String applicationName)
	{
		// Clears existing appenders and loggers first, so the new configuration is not layered on
		// top of an earlier one.
		LogManager.resetConfiguration();

		// Get the configfiles
		
		String lXmlFilename = xmlFilename;
		if (additionalPaths != null)
		{
			for (File lAdditionalPath : additionalPaths)
			{
				// For applicationName "shop" the two candidates are "log4j_shop.xml" and
				// "shop_log4j.xml"; with a null name both become "log4j.xml". The null checks keep
				// the first match found.
				File lLog4jFile = new File(lAdditionalPath, "log4j" + (applicationName == null ? "" : "_" + applicationName) + ".xml");
				if (lXmlFilename == null && lLog4jFile.exists())
				{
					lXmlFilename = lLog4jFile.getAbsolutePath();
				}
				
				lLog4jFile = new File(lAdditionalPath, (applicationName == null ? "" : applicationName + "_") + "log4j.xml");
				if (lXmlFilename == null && lLog4jFile.exists())
				{
					lXmlFilename = lLog4jFile.getAbsolutePath();
				}
			}
		}
		if (lXmlFilename == null && new File(prefix + "log4j.xml").exists())
		{
			lXmlFilename = prefix + "log4j.xml";
		}
		if (lXmlFilename == null && new File(prefix + "classes/log4j.xml").exists())
		{
			lXmlFilename = prefix + "classes/log4j.xml";
		}
		if (lXmlFilename == null)
		{
			URL lURL = ResourceLoader.getResource("log4j.xml");
			if (lURL != null)
			{
				// getFile takes the path part of the resource URL.
				lXmlFilename = lURL.getFile();
			}
		}
		

		
		if (lXmlFilename != null)
		{
			System.out.println("Log4jInit: configuring using XML in " + lXmlFilename);
			
			DOMConfigurator.configure(lXmlFilename);
			iActiveConfiguration = lXmlFilename;
			
			// The thread is created here but only started further down, and only when logging is
			// not disabled.
			iWorkerThread = new WorkerThread(lXmlFilename, cLog4jInterval);
		}
		else
		{
			// as XML does not exist, try properties
			String lPropertiesFilename = propertiesFilename;
			if (additionalPaths != null)
			{
				for (File lAdditionalPath : additionalPaths)
				{
					File lLog4jFile = new File(lAdditionalPath, "log4j" + (applicationName == null ? "" : "_" + applicationName) + ".properties");
					if (lPropertiesFilename == null && lLog4jFile.exists())
					{
						lPropertiesFilename = lLog4jFile.getAbsolutePath();
					}
					
					lLog4jFile = new File(lAdditionalPath, (applicationName == null ? "" : applicationName + "_") + "log4j.properties");
					if (lPropertiesFilename == null && lLog4jFile.exists())
					{
						lPropertiesFilename = lLog4jFile.getAbsolutePath();
					}
				}
			}
			if (lPropertiesFilename == null && new File(prefix + "log4j.properties").exists())
			{
				lPropertiesFilename = prefix + "log4j.properties";
			}
			if (lPropertiesFilename == null && new File(prefix + "classes/log4j.properties").exists())
			{
				lPropertiesFilename = prefix + "classes/log4j.properties";
			}
			if (lPropertiesFilename == null)
			{
				URL lURL = ResourceLoader.getResource("log4j.properties");
				if (lURL != null)
				{
					lPropertiesFilename = lURL.getFile();
				}
			}
			if (lPropertiesFilename == null)
			{
				System.out.println("Log4jInit: could not determine log4j file, reverting to auto configuration");
				// Returning here skips the disable check below, leaves iWorkerThread null and logs
				// no "initialized" line.
				return;
			}


			System.out.println("Log4jInit: configuring using properties in " + lPropertiesFilename);

			PropertyConfigurator.configure(lPropertiesFilename);
			iActiveConfiguration = lPropertiesFilename;
			
			iWorkerThread = new WorkerThread(lPropertiesFilename, cLog4jInterval);
		}



		// Only the exact strings "true" and "yes" disable logging. The root logger is then set to
		// OFF and the worker is never started.
		if ("true".equals(disabled) || "yes".equals(disabled))
		{
			if (log4j.isDebugEnabled()) log4j.debug("Log4J: further logging disabled!");
			
			Logger.getRootLogger().setLevel(Level.OFF);
		}
		else
		{		
			if (iWorkerThread != null)
			{
				if (log4j.isDebugEnabled()) log4j.debug("Starting worker thread");
				
				iWorkerThread.start();
			}
		}



		if (log4j.isInfoEnabled()) log4j.info("Log4J: initialized");		
	}

	/**
	 * Volatile because the worker thread writes it while request threads read it in doGet.
	 */
	private volatile String iActiveConfiguration = null;
	
	public void destroy()
	{
		if (iWorkerThread != null)
		{
			if (log4j.isDebugEnabled()) log4j.debug("Stopping worker thread");
			
			iWorkerThread.stopAsSoonAsPossible();
		}
	}	 
	
	/**
	 * The interrupt cuts the worker's sleep short so the file is checked now rather than within
	 * the next 10 seconds. The page then shows the active source and a form that posts back to
	 * doPost.
	 */
	public void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse)
	{
		if (iWorkerThread != null)
		{
			iWorkerThread.interrupt();
		}
		
		try
		{
			pResponse.getOutputStream().println("<html>");
			pResponse.getOutputStream().println("  <body>");
			pResponse.getOutputStream().println("	Configuration file is reexamined<br/>");
			pResponse.getOutputStream().println("	Active configuration: " + iActiveConfiguration + "<br/>");
			pResponse.getOutputStream().println("	<form method=\"POST\">");
			pResponse.getOutputStream().println("	  Paste configuration file here:");
			pResponse.getOutputStream().println("	  <textarea name=\"" + PARAMETER_CONFIGFILE + "\"></textarea>");
			pResponse.getOutputStream().println("	  <input type=\"submit\" value=\"configure\"/>");
			pResponse.getOutputStream().println("	</form>");
			pResponse.getOutputStream().println("  </body>");
			pResponse.getOutputStream().println("</html>");
		}
		catch(IOException lException)
		{
			log4j.error(lException);
		}
		
	}

	
	public void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException
	{
		if (iWorkerThread != null)
		{
			iWorkerThread.interrupt();
		}
		
		try
		{
			pResponse.getOutputStream().print("<html><body>");
			pResponse.getOutputStream().print("configuration file is reexamined<br/>");
			
			if (pRequest.getParameter(PARAMETER_CONFIGFILE) != null)
			{
				String lConfigString = pRequest.getParameter(PARAMETER_CONFIGFILE);
				
				// Text containing the log4j XML root element is parsed as XML; anything else is
				// read as properties.
				if (lConfigString.indexOf("<log4j:configuration") >= 0)
				{
					if (log4j.isInfoEnabled()) log4j.info("Reinitializing Log4J using submitted text as XML: " + lConfigString.length() + " bytes");
					
					try
					{
						// submitted XML must not pull in external entities or DTDs
						DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
						lFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						lFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						lFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						lFactory.setExpandEntityReferences(false);
						// getBytes uses the platform default charset.
						Document lDocument = lFactory.newDocumentBuilder().parse(new ByteArrayInputStream(lConfigString.getBytes()));
						// The reset comes after a successful parse, so malformed XML throws a
						// ServletException and leaves the previous configuration in place.
						LogManager.resetConfiguration();
						DOMConfigurator.configure(lDocument.getDocumentElement());
						iActiveConfiguration = "via form submitted XML";
					}
					catch (SAXException e)
					{
						log4j.error(ExceptionUtil.describe(e));
						throw new ServletException(e);
					}
					catch (ParserConfigurationException e)
					{
						log4j.error(ExceptionUtil.describe(e));
						throw new ServletException(e);
					}
				}
				else
				{
					if (log4j.isInfoEnabled()) log4j.info("Reinitializing Log4J using submitted text as properties: " + lConfigString.length() + " bytes");
					
					Properties lProperties = new Properties();
					// Properties.load on a byte stream reads ISO-8859-1. As with XML, the old
					// configuration is cleared only after loading succeeds.
					lProperties.load(new ByteArrayInputStream(lConfigString.getBytes()));
					LogManager.resetConfiguration();
					PropertyConfigurator.configure(lProperties);
					iActiveConfiguration = "via form submitted properties";
				}



				pResponse.getOutputStream().print("Log4J reinitialized<br/>");
			}
			
			pResponse.getOutputStream().print("</body></html>");
		}
		catch (IOException e)
		{
			// Output errors are logged and not rethrown, so the request still ends normally.
			log4j.error(ExceptionUtil.describe(e));
		}
		



	}
 	

	/**
	 * Helper class to autoupdate log4j configuration
	 */
	private class WorkerThread extends Thread
	{
		/**
		 * Constructor 
		 * @param pConfigFilePath
		 * @param pSleep
		 */
		public WorkerThread(String pConfigFilePath, int pSleep)
		{
			super();


			// A daemon thread does not keep the JVM alive when the application shuts down.
			setDaemon(true);
			setName("InitServlet Log4j monitor");

			iConfigFilePath = pConfigFilePath;
			iSleep = pSleep;
		}

		private String iConfigFilePath = null;
		private int iSleep = cLog4jInterval;

		/**
		 * Written by destroy's thread and read by run, hence volatile.
		 */
		private volatile boolean iStop = false;
		
		public void stopAsSoonAsPossible()
		{
			// Setting the flag before the interrupt means that when the sleep is cut short, the
			// next loop pass sees the flag and returns.
			iStop = true;

			iWorkerThread.interrupt();
		}		
		
		@Override
		public void run()
		{
			// Baseline timestamp taken when the thread starts running; only a later, strictly
			// larger timestamp triggers a reload.
			long lLastModified = new File(iConfigFilePath).lastModified();
			
			while (true)
			{
				if (log4j.isDebugEnabled()) log4j.debug("Checking stop flag");

				if (iStop)
				{
					if (log4j.isDebugEnabled()) log4j.debug("Stopping!");
					return;
				}
				
				try
				{
					sleep(iSleep);
				}
				catch(InterruptedException lException){}


				// File.lastModified returns 0 for a missing file, so a deleted file gives 0 < last
				// as false and causes no reload.
				long lCurrentModified = new File(iConfigFilePath).lastModified();

				if (log4j.isDebugEnabled()) log4j.debug("Checking " + iConfigFilePath + ", current = " + lCurrentModified + ", last = " + lLastModified);

				if (lLastModified < lCurrentModified)
				{
					LogManager.resetConfiguration();
					// The file's extension decides which configurator reads it.
					if (iConfigFilePath.endsWith(".properties"))
					{
						PropertyConfigurator.configure(iConfigFilePath);
					}
					if (iConfigFilePath.endsWith(".xml"))
					{
						DOMConfigurator.configure(iConfigFilePath);
					}

					if (log4j.isInfoEnabled()) log4j.info("Log4J reinitialized using: " + iConfigFilePath);
					
					// Updates the outer servlet's field so doGet reports the file as the active
					// source again after a form submission.
					iActiveConfiguration = iConfigFilePath;
					lLastModified = lCurrentModified;
				}
			}
		}
	}

	

	
	/**
	 * Replaces the thread's whole NDC stack with one label, e.g. "/shop, session=A1, user=admin".
	 * getSession(false) never creates a session, so the session part appears only when one already
	 * exists.
	 */
	public static void setNDC(HttpServletRequest pRequest)
	{
		while (NDC.getDepth() > 0)
		{
			NDC.pop();
		}
		StringBuffer lStringBuffer = new StringBuffer();
		lStringBuffer.append(pRequest.getContextPath());
		if (pRequest.getSession(false) != null)
		{
			lStringBuffer.append(", session=");
			lStringBuffer.append(pRequest.getSession(false).getId());
		}
		if (pRequest.getUserPrincipal() != null)
		{
			lStringBuffer.append(", user=");
			lStringBuffer.append(pRequest.getUserPrincipal().getName());
		}

		NDC.push(lStringBuffer.toString());
	}


	/**
	 * Non-HTTP requests get an empty label, so no entry from a previous request on this thread
	 * remains.
	 */
	public static void setNDC(ServletRequest pRequest)
	{
		if (pRequest instanceof HttpServletRequest)
		{
			setNDC((HttpServletRequest)pRequest);
			return;			
		}
		
		while (NDC.getDepth() > 0)
		{
			NDC.pop();
		}
		NDC.push("");
	}

	/**
	 * The ServletConfig and FilterConfig versions both label the thread with the context name
	 * through setNDC(ServletContext).
	 */
	public static void setNDC(ServletConfig servletConfig)
	{
		setNDC(servletConfig.getServletContext());
	}
	
	public static void setNDC(FilterConfig pFilterConfig)
	{
		setNDC(pFilterConfig.getServletContext());
	}
	
	
	public static void setNDC(ServletContext servletContext)
	{
		while (NDC.getDepth() > 0)
		{
			NDC.pop();
		}
		NDC.push(servletContext.getServletContextName());
	}
	
	/**
	 * Same effect as the ServletContext version, reached through the servlet's own context.
	 */
	public static void setNDC(HttpServlet servlet)
	{
		while (NDC.getDepth() > 0)
		{
			NDC.pop();
		}
		NDC.push(servlet.getServletContext().getServletContextName());
	}
}
