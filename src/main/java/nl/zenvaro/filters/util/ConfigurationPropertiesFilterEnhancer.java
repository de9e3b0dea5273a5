/*
 * Servlet filter that prepares the shared ConfigurationProperties object before each request
 * continues down the chain. init reads the SetUsername init parameter once. When that flag is on
 * and the request has an authenticated principal, doFilter puts the principal's name into the
 * properties. In every case it then locks the identifiers and asks for the property files to be
 * read if they have not been read yet. Only after those steps does the request go on to the rest
 * of the chain.
 */
package nl.zenvaro.filters.util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

/**	Set the key-parameters to the {@link ConfigurationProperties} identifiers in order to retrieve the necessary properties
 *	@version $Revision: 1.6 $
 */
public class ConfigurationPropertiesFilterEnhancer implements Filter
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.6 $";

	/**	Logger */
	static Logger log4j = Log4jUtil.createLogger();

	/*	======================================== INIT-PARAMETERS ======================================== */

	/*	======================================== METHODS ======================================== */
	/**
	 *	@see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException
	{
		if (log4j.isInfoEnabled())	log4j.info("Initializing ConfigurationPropertiesFilterEnhacer...");

		//	=== SetUsername ===
		this.iSetUsername = StringUtil.equalsTrueInSomeForm(filterConfig.getInitParameter("SetUsername"));
		if (log4j.isDebugEnabled())	log4j.debug("iSetUsername="+this.iSetUsername);
	}
	/** Flag to indicate whether to use the username from the HTTP client. Default is "false" */
	private volatile boolean iSetUsername = false;

	/**
	 *	@see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		// The cast assumes an HTTP container; a non-HTTP request fails here with
		// ClassCastException before the chain runs.
		HttpServletRequest lRequest = (HttpServletRequest) request;
		try
		{
			//	Set CP-lock, determine the conf-files
			ConfigurationProperties lConfigurationProperties = ConfigurationProperties.get();

			//	=== Use username from client? ===
			if (this.iSetUsername && lRequest.getUserPrincipal() != null)
			{
				if (log4j.isDebugEnabled())	log4j.debug("Modifying for CP [" + lConfigurationProperties.hashCode() + "] the username to " + lRequest.getUserPrincipal().getName());
				// Unlocks the identifiers so the username can be replaced; the lock is set again
				// just below for every request, whether or not this branch ran.
				lConfigurationProperties.setIdentifierLock(false);
				lConfigurationProperties.setUserName(lRequest.getUserPrincipal().getName());
			}

			if (log4j.isDebugEnabled())	log4j.debug("Locking the CP-identifiers");
			// Locking comes before the files are determined, so the identifiers, including any
			// username set above, are fixed by the time the files are chosen.
			lConfigurationProperties.setIdentifierLock(true);

			if (log4j.isDebugEnabled())	log4j.debug("Tell CP to read the configuration files, if required...");
			lConfigurationProperties.determineAndReadPropertyFilesIfNotReadYet();

			if (log4j.isDebugEnabled())	log4j.debug("Pushing request up the chain...");
			// Runs only after the properties are locked and loaded; an exception from the steps
			// above stops the request before it reaches the chain.
			chain.doFilter(request, response);
			if (log4j.isDebugEnabled())	log4j.debug("Back from the chain");
		}
		finally
		{
		}
	}

	/** ServletRequest-storage identifier */
	private static final String STOREID_CP = ConfigurationPropertiesFilterEnhancer.class.getName()+".cp";

	/**
	 *	@see javax.servlet.Filter#destroy()
	 */
	public void destroy()
	{
	}

}
