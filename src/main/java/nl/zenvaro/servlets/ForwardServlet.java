/*
 * Rewrites each incoming HTTP request with a list of configured rules and then reposts it. init
 * only records an optional instance name. The rules are read from ConfigurationProperties on the
 * first call to service, under a lock, and kept in iRules for later requests. Each request is
 * wrapped in a RequestHolder, every rule is applied to it in list order, and the holder reposts
 * the result together with the original body stream.
 */
package nl.zenvaro.servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
import nl.zenvaro.util.CollectionUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;

import org.apache.log4j.Logger;

/**	Servlet that receives messages over HTTP and forwards them to another URL
 *	@version $Revision: 1.9 $
 */
@SuppressWarnings("serial")
public class ForwardServlet extends HttpServlet
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.9 $";

	/**	Logger */
	static Logger log4j = Logger.getLogger(ForwardServlet.class.getName());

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
		// When set, the name prefixes every rule key, so several servlets can read their own rules
		// from one set of properties; null means keys start directly with rule.
		if (log4j.isDebugEnabled())	log4j.debug("iInstanceName="+this.iInstanceName);
	}
	/** The ConfigurationProperties Instance Name, if more than 1 instance of ForwardServlet is deployed in a single container */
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
			if (log4j.isDebugEnabled())	log4j.debug("processing request: " + request.getMethod() + " " + request.getRequestURL() + " / " + CollectionUtil.toString(request.getParameterMap()));

			// Only one thread at a time checks the flag, so the rules are loaded once even when
			// the first requests arrive together; the other threads wait until the list is ready.
			this.iInitializedLock.lock();
			try
			{
				//	Process the Configuration Properties
				if (!this.iInitialized.get())
				{
					if (log4j.isDebugEnabled())	log4j.debug("Fetching configuration properties...");
					processConfigurationProperties(ConfigurationProperties.get());
					// The flag is set only after loading succeeds; if loading throws, the finally
					// below still unlocks and the next request tries again.
					this.iInitialized.set(true);
				}
			}
			finally
			{
				this.iInitializedLock.unlock();
			}

			//	Setup unpacked request
			RequestHolder lRequestHolder = new RequestHolder(request);

			//	Scan rules
			if (log4j.isDebugEnabled())	log4j.debug("Scanning rules");
			// Rules apply in configuration order, each one seeing the holder as changed by the
			// earlier ones. Types and contexts are compared ignoring case, and a type or context
			// that matches none of the names below leaves the request unchanged.
			for (Rule lRule : this.iRules)
			{
				if (log4j.isDebugEnabled())	log4j.debug("Examining rule " + lRule);

				//	=== RegExp ===
				if ("RegExp".equalsIgnoreCase(lRule.rule))
				{
					//	---- Process RegExp ----
					//	Host
					if ("Host".equalsIgnoreCase(lRule.context))
						lRequestHolder.setHost(processRegExpReplace(lRule, lRequestHolder.getHost()));
					//	Port
					if ("Port".equalsIgnoreCase(lRule.context))
						lRequestHolder.setPort(Integer.parseInt(processRegExpReplace(lRule, "" + lRequestHolder.getPort())));
					//	ContextPath
					if ("ContextPath".equalsIgnoreCase(lRule.context))
						lRequestHolder.setContextPath(processRegExpReplace(lRule, lRequestHolder.getContextPath()));
					//	ServletPath
					if ("ServletPath".equalsIgnoreCase(lRule.context))
						lRequestHolder.setServletPath(processRegExpReplace(lRule, lRequestHolder.getServletPath()));

					if (log4j.isDebugEnabled())	log4j.debug("RequestHolder = " + lRequestHolder.describe());
				}

				//	=== AddParameter ===
				if ("AddParameter".equalsIgnoreCase(lRule.rule))
				{
					lRequestHolder.addAdditionalParameter(lRule.name, lRule.value);

					if (log4j.isDebugEnabled())	log4j.debug("Processed rule " + lRule + ": parameter added");
					if (log4j.isDebugEnabled())	log4j.debug("RequestHolder = " + lRequestHolder.describe());
				}

				//	=== ReplaceParameter ===
				if ("ReplaceParameter".equalsIgnoreCase(lRule.rule))
				{
					lRequestHolder.addAdditionalParameter(lRule.name, lRule.value);

					if (log4j.isDebugEnabled())	log4j.debug("Processed rule " + lRule + ": parameter added");
					if (log4j.isDebugEnabled())	log4j.debug("RequestHolder = " + lRequestHolder.describe());
				}

				//	=== SetHeader ===
				if ("SetHeader".equalsIgnoreCase(lRule.rule))
				{
					// Header rules use only the rule's name and value; context, match and replace
					// play no part here.
					lRequestHolder.setHeader(lRule.name, lRule.value);

					if (log4j.isDebugEnabled())	log4j.debug("Processed rule " + lRule + ": header set");
					if (log4j.isDebugEnabled())	log4j.debug("RequestHolder = " + lRequestHolder.describe());
				}

				//	=== RemoveHeader ===
				if ("RemoveHeader".equalsIgnoreCase(lRule.rule))
				{
					lRequestHolder.removeHeader(lRule.name);

					if (log4j.isDebugEnabled())	log4j.debug("Processed rule " + lRule + ": header removed");
					if (log4j.isDebugEnabled())	log4j.debug("RequestHolder = " + lRequestHolder.describe());
				}
			}

			//	Repost reqest and copy the answer back to our client
			if (log4j.isDebugEnabled())	log4j.debug("Reposting request " + lRequestHolder.describe());
			// Hands the holder the client response together with the original, still unread body
			// stream of the request.
			lRequestHolder.repostRequest(response, request.getInputStream());
		}
		catch (ServletException e)
		{
			log4j.error(ExceptionUtil.getStacktrace(e));
			throw e;
		}
		catch (IOException e)
		{
			// IOException is the only failure that gets wrapped; ServletException and runtime
			// exceptions are logged and then rethrown unchanged.
			log4j.error(ExceptionUtil.getStacktrace(e));
			throw new ServletException(e);
		}
		catch (RuntimeException e)
		{
			log4j.error(ExceptionUtil.getStacktrace(e));
			throw e;
		}
	}

	/**	Process the configuration-properties
	 *	@throws ServletException when something goes wrong
	 */
	private void processConfigurationProperties(ConfigurationProperties lConfigurationProperties) throws ServletException
	{
		// Builds a fresh list and assigns it to iRules only at the end, so a failure part way
		// through leaves the current rules untouched. Keys are numbered upward from rule1; with
		// instance name api they are api.rule1, api.rule1.match, api.rule1.replace and so on.
		List<Rule> lRules = new ArrayList<Rule>();
		int lRuleCnt = 0;
		int lConsecutiveEmptyRulesCnt = 0;
		while (true)
		{
			lRuleCnt++;
			String lRulePrefix = (this.iInstanceName == null ? "" : this.iInstanceName + ".") + "rule" + lRuleCnt;
			if (log4j.isDebugEnabled())	log4j.debug("Checking for rule " + lRuleCnt + " (" + lRulePrefix + ")");
			String lRuleType = lConfigurationProperties.get2(this, lRulePrefix);
			// Scanning stops at a rule whose value is end, in any case, or at once when rule1 is
			// absent, which leaves an empty list.
			if ("end".equalsIgnoreCase(lRuleType) || (lRuleCnt == 1 && lRuleType == null))
			{
				break;
			}
			else if (lRuleType != null)
			{
				// A present rule resets the gap counter, so gaps in the numbering are allowed as
				// long as each run of missing numbers is 100 or fewer.
				lConsecutiveEmptyRulesCnt = 0;
				Rule lRule = new Rule();
				lRule.rule = lRuleType;
				if (log4j.isDebugEnabled())	log4j.debug("Rule " + lRuleCnt + ", rule=" + lRule.rule);

				if (lRule.rule == null)		throw new ServletException("Value for rule "+lRulePrefix+" is not present");

				//	=== Context ===
				lRule.context = lConfigurationProperties.get2(this, lRulePrefix + ".context");
				if (log4j.isDebugEnabled())	log4j.debug("Rule " + lRuleCnt + ", context=" + lRule.context);

				//	=== Match ===
				lRule.match = lConfigurationProperties.get2(this, lRulePrefix + ".match");
				if (log4j.isDebugEnabled())	log4j.debug("Rule " + lRuleCnt + ", match=" + lRule.match);
				// The pattern is compiled once here; an invalid expression throws a runtime
				// exception that ends loading and fails the current request.
				if (lRule.match != null)	lRule.pattern = Pattern.compile(lRule.match);

				//	=== Replace ===
				lRule.replace = lConfigurationProperties.get2(this, lRulePrefix + ".replace");
				if (log4j.isDebugEnabled())	log4j.debug("Rule " + lRuleCnt + ", replace=" + lRule.replace);

				//	=== Name ===
				lRule.name = lConfigurationProperties.get2(this, lRulePrefix + ".name");
				if (log4j.isDebugEnabled())	log4j.debug("Rule " + lRuleCnt + ", name=" + lRule.name);

				//	=== Value ===
				lRule.value = lConfigurationProperties.get2(this, lRulePrefix + ".value");
				if (log4j.isDebugEnabled())	log4j.debug("Rule " + lRuleCnt + ", value=" + lRule.value);

				lRules.add(lRule);
			}
			else if (++lConsecutiveEmptyRulesCnt > 100)
			{
				//	Some rules may be missing; scan without stopping a reasonable amount of rules, no further
				break;
			}
		}
		// Example: rule1 and rule2 are present and later rules are absent. rule3 through rule102
		// raise the counter to 100, rule103 makes it 101, and the scan ends with 2 rules.
		if (log4j.isDebugEnabled())	log4j.debug("No rules or rules end marker found, a total of " + lRules.size() + " are active");
		this.iRules = lRules;
	}
	/** The rules that are active for this servlet */
	private List<Rule> iRules = new ArrayList<Rule>();

	/**	Local rule class */
	private class Rule
	{
		/** Type of rule */
		String rule;
		/** Context name the rule relates to (for RegExp-rules) */
		String context;
		/** The regular expression to match */
		String match;
		/** The replacement for the matched text */
		String replace;
		/** The name the rule relates to */
		String name;
		/** The value the rule relates to */
		String value;
		/** The compiled pattern */
		Pattern pattern;

		/**	@see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			// Omits unset fields, e.g. rule=SetHeader, name=X-Id, value=7 for a header rule.
			return "rule=" + this.rule
					+ (this.context == null ? "" : ", context=" + this.context)
					+ (this.match == null ? "" : ", match=" + this.match)
					+ (this.replace == null ? "" : ", replace=" + this.replace)
					+ (this.name == null ? "" : ", name=" + this.name)
					+ (this.value == null ? "" : ", value=" + this.value);
		}
	}

	/**	Process regExp replace
	 *	@param rule
	 *	@param oldValue
	 */
	private String processRegExpReplace(Rule rule, String oldValue)
	{
		// Requires the rule to have both match and replace set. replaceAll substitutes every
		// match. For Port the number is turned into text and parsed back afterwards, e.g. 8080
		// with match ^80 and replace 90 gives 9080, while a non-numeric result throws
		// NumberFormatException.
		Matcher lMatcher = rule.pattern.matcher(oldValue);
		String lNewValue = lMatcher.replaceAll(rule.replace);
		if (log4j.isDebugEnabled())	log4j.debug("Processed rule " + rule + ": " + oldValue + " => " + lNewValue);
		return lNewValue;
	}

}
