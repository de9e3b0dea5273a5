package nl.zenvaro.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.servlets.log4j.InitServlet;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**	Servlet that receives requests and forwards them to another location
 *	@version $Revision: 1.6 $
 */
@SuppressWarnings("serial")
public class ForwardServlet2 extends HttpServlet
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.6 $";

	/**	Logger */
	static Logger log4j = Log4jUtil.createLogger();

	/*	======================================== INIT-PARAMETERS ======================================== */

	/*	======================================== METHODS ======================================== */
	/**
	 *	@see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig servletConfig) throws ServletException
	{
		//	Set contextName
		InitServlet.setNDC(servletConfig.getServletContext());

		if (log4j.isDebugEnabled())	log4j.debug("initializing " + this.getClass().getName());

		//	=== ConfigurationProperties.InstanceName ===
		this.iInstanceName = servletConfig.getInitParameter("ConfigurationProperties.InstanceName");
		if (log4j.isDebugEnabled())	log4j.debug("iInstanceName=" + this.iInstanceName);
	}
	/** The ConfigurationProperties Instance Name, if more than 1 instance of ForwardServlet2 is deployed in a single container */
	private volatile String iInstanceName = null;

	/** Lock to handle one-time-setup */
	private volatile Lock iInitializedLock = new ReentrantLock();
	/** Flag indicating that the system is completely initialized */
	private volatile AtomicBoolean iInitialized = new AtomicBoolean(false);

	/**
	 *	@see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		try
		{
			//	Set NDC
			InitServlet.setNDC(request);

			if (log4j.isDebugEnabled())	log4j.debug("------------------------------");
			if (log4j.isDebugEnabled())	log4j.debug("processing request: " + ServletUtils.describe(request));
			// Every request takes this lock, even after setup, so the rule list written inside it
			// is visible to the thread that reads it below.
			this.iInitializedLock.lock();
			try
			{
				//	Process the Configuration Properties
				if (!this.iInitialized.get())
				{
					if (log4j.isDebugEnabled())	log4j.debug("Fetching configuration properties...");
					processConfigurationProperties(ConfigurationProperties.get());
					// Set only after the rules were read without an exception; an invalid
					// expression makes the next request try again.
					this.iInitialized.set(true);
				}
			}
			finally
			{
				this.iInitializedLock.unlock();
			}

			String lUrlString = request.getRequestURL().toString();
			if (log4j.isDebugEnabled())	log4j.debug("lUrlString="+lUrlString);
			//	Apply the rules
			for (Rule lRule : this.iRules)
			{
				lUrlString = processRegExpReplace(lRule, lUrlString);
				if (log4j.isDebugEnabled())	log4j.debug("lUrlString="+lUrlString);
			}
			String lQueryString = request.getQueryString();
			// A rewritten string that is not a valid URL throws MalformedURLException, which
			// reaches the client as a ServletException.
			URL lURL = new URL(lQueryString == null ? lUrlString : lUrlString+"?"+lQueryString);
			if (log4j.isDebugEnabled())	log4j.debug("Setting up forwarded request: "+lURL);
			HttpURLConnection lHttpURLConnection = (HttpURLConnection) lURL.openConnection();

			//	Set the method type
			if (log4j.isDebugEnabled())	log4j.debug("Method="+request.getMethod());
			lHttpURLConnection.setRequestMethod(request.getMethod());

			//	Set some trivial parameters
			lHttpURLConnection.setDoInput(true);
			// Content-Length 0 or absent (-1) counts as no body unless Transfer-Encoding is
			// present.
			boolean lHasBody = request.getContentLength() > 0 || request.getHeader("Transfer-Encoding") != null;
			lHttpURLConnection.setDoOutput(lHasBody);
			// Must be set before the connection is made; the body is then sent in 4096-byte
			// chunks.
			if (lHasBody)	lHttpURLConnection.setChunkedStreamingMode(4096);
			// 3xx answers are passed back to the client, Location header included, instead of
			// being followed here.
			lHttpURLConnection.setInstanceFollowRedirects(false);
			//	Copy the headers
			Enumeration<String> lEnum = request.getHeaderNames();
			while (lEnum.hasMoreElements())
			{
				String lKey = lEnum.nextElement();
				String lValue = request.getHeader(lKey);
				if (log4j.isDebugEnabled())	log4j.debug("Copying request header: "+lKey+" = "+lValue);
				// getHeader returns only the first value and setRequestProperty keeps one value
				// per name, so a repeated request header is forwarded with its first value only.
				lHttpURLConnection.setRequestProperty(lKey, lValue);
			}

			//	Copy the body; establishes the connection
			if (log4j.isDebugEnabled())	log4j.debug("Writing request stream ");
			// Writing the body opens the connection; without a body it is opened by
			// getResponseCode below.
			if (lHasBody)	IOUtil.copy(request.getInputStream(), lHttpURLConnection.getOutputStream());

			//	Copy the status
			if (log4j.isDebugEnabled())	log4j.debug("Copying status: " + lHttpURLConnection.getResponseCode());
			response.setStatus(lHttpURLConnection.getResponseCode());

			//	Get the headers, each with all its values. NOTE: For lHeaders.get(null), several headers may be returned!
			Map<String,List<String>> lHeaders = lHttpURLConnection.getHeaderFields();
			for (String lKey : lHeaders.keySet())
			{
				List<String> lValues = lHeaders.get(lKey);
				if (log4j.isDebugEnabled())	log4j.debug("Copying response header: "+lKey+" = "+lValues);
				// The null key holds the status line, which is skipped. The first value replaces
				// any existing header and the rest are added, so repeated response headers keep
				// all their values.
				if (lKey != null)	response.setHeader(lKey, lValues.get(0));
				for (int i = 1; lKey != null && i < lValues.size(); i++)	response.addHeader(lKey, lValues.get(i));
			}

			//	Copy the body; an answer of 400 or more has it in the error stream, if it has one
			if (log4j.isDebugEnabled())	log4j.debug("Writing response stream ");
			// For 400 and up getInputStream would throw, so the error stream is read instead. It
			// is null when there is no body, and then nothing is copied.
			InputStream lInputStream = lHttpURLConnection.getResponseCode() >= 400 ? lHttpURLConnection.getErrorStream() : lHttpURLConnection.getInputStream();
			if (lInputStream != null)	IOUtil.copy(lInputStream, response.getOutputStream());
			if (log4j.isDebugEnabled())	log4j.debug("Done");
		}
		catch (IOException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			throw new ServletException(e);
		}
		catch (RuntimeException e)
		{
			log4j.error(ExceptionUtil.describe(e));
			throw e;
		}
	}

	/**	Process the configuration-properties
	 *	@throws ServletException when something goes wrong
	 */
	private void processConfigurationProperties(ConfigurationProperties lConfigurationProperties) throws ServletException
	{
		List<Rule> lRules = new ArrayList<Rule>();
		int lRuleCnt = 0;
		int lConsecutiveEmptyRulesCnt = 0;
		while (true)
		{
			lRuleCnt++;
			String lRulePrefix = (this.iInstanceName == null ? "" : this.iInstanceName + ".") + "rule" + lRuleCnt;
			if (log4j.isDebugEnabled())	log4j.debug("Checking for rule " + lRuleCnt + " (" + lRulePrefix + ")");
			String lRuleEndMarker = lConfigurationProperties.get2(this, lRulePrefix);
			// The value "end" (any case) stops the scan; rules after it are never read.
			if ("end".equalsIgnoreCase(lRuleEndMarker))
			{
				if (log4j.isDebugEnabled())	log4j.debug("End marker found, a total of " + lRules.size() + " are active");
				break;
			}

			//	Some rules may be missing; scan without stopping a reasonable amount of rules
			if (lRuleEndMarker != null)
			{
				lConsecutiveEmptyRulesCnt = 0;
			}
			else if (++lConsecutiveEmptyRulesCnt > 100)
			{
				if (log4j.isDebugEnabled())	log4j.debug("Too much empty rules found, stopping the scan; a total of " + lRules.size() + " are active");
				break;
			}

			// This point is reached even when the base key is missing, so rule7.match and
			// rule7.replace work without rule7. The base value only matters for the end marker and
			// the counter of missing rules.
			Rule lRule = new Rule();

			//	=== Match ===
			lRule.match = lConfigurationProperties.get2(this, lRulePrefix + ".match");
			if (log4j.isDebugEnabled())	log4j.debug("Rule " + lRuleCnt + ", match=" + lRule.match);
			if (lRule.match != null)	lRule.pattern = Pattern.compile(lRule.match);
			// A rule without .match or .replace is skipped without a message and does not stop the
			// scan.
			if (lRule.match == null)		continue;

			//	=== Replace ===
			lRule.replace = lConfigurationProperties.get2(this, lRulePrefix + ".replace");
			if (log4j.isDebugEnabled())	log4j.debug("Rule " + lRuleCnt + ", replace=" + lRule.replace);
			if (lRule.replace == null)		continue;

			lRules.add(lRule);
		}
		// The list is built completely before it is assigned, so iRules is replaced in one step.
		this.iRules = lRules;
	}
	/** The rules that are active for this servlet */
	private List<Rule> iRules = new ArrayList<Rule>();

	/**	Local rule class */
	private class Rule
	{
		/** The regular expression to match */
		String match;
		/** The replacement for the matched text */
		String replace;
		/** The compiled pattern */
		Pattern pattern;

		/**	@see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return ""
					+ (this.match == null ? "" : ", match=" + this.match)
					+ (this.replace == null ? "" : ", replace=" + this.replace);
		}
	}

	/**	Process regExp replace
	 *	@param rule
	 *	@param oldValue
	 */
	private String processRegExpReplace(Rule rule, String oldValue)
	{
		// Needs rule.pattern and rule.replace, which the scan guarantees for every listed rule. In
		// the replacement, $n refers to group n and a backslash escapes.
		Matcher lMatcher = rule.pattern.matcher(oldValue);
		String lNewValue = lMatcher.replaceAll(rule.replace);
		if (log4j.isDebugEnabled())	log4j.debug("Processed rule " + rule + ": " + oldValue + " => " + lNewValue);
		return lNewValue;
	}

}
