/*
 * Static helpers for servlet code: they mark responses as uncacheable or as a download, turn a
 * request into readable text for logs, compare the container's Servlet API version with a required
 * one, and fetch the container's temporary directory. describe gives a one-line summary.
 * describeFull lists each part of the request and then calls the request's other no-argument
 * getters by reflection. checkServletApi turns a failed ifServletApiOk check into a logged
 * exception. The last three methods forward to earlier ones.
 */
package nl.zenvaro.servlets;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.ArrayUtil;
import nl.zenvaro.util.CollectionUtil;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

public class ServletUtil
{
	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";
	static Logger log4j = Logger.getLogger(ServletUtil.class.getName());

	
	/**
	 * Method setNoCache 
	 * Sets the Cache-Control, Expires and Pragma headers so the response is not cached.
	 * 
	 * @param response
	 */
	public static void setNoCache(HttpServletResponse response)
	{
		if (log4j.isDebugEnabled())
		{
			log4j.debug("Setting response to no-cache");
		}
		
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setHeader("Pragma","no-cache");
		
	}
	
	public static void setForceDownload(HttpServletResponse response, String filename)
	{
		if (log4j.isDebugEnabled())
		{
			log4j.debug("Setting response to no-cache");
		}
		
		// The generic content type together with an attachment disposition makes the browser save
		// the body under the given filename instead of showing it.
		response.setContentType("application/x-download");
		response.setHeader("Content-Disposition", "attachment; filename=" + filename);
		
	}
	
	
	public static String describe(HttpServletRequest request)
	{
		return 
			request.getMethod() + 
			" " + 
			request.getRequestURL() + 
			" / " + 
			CollectionUtil.toString(request.getParameterMap()) + 
			" / " + 
			"content-type=" +
			request.getContentType();
	}
		
	
	public static String describeFull(HttpServletRequest request)
	{
		StringBuilder lStringBuilder = new StringBuilder();
		lStringBuilder.append(request.getMethod() + " " + request.getRequestURL() + "?" + request.getQueryString() + "\n");
		
		int lCnt = 1;
		// Names of getters whose data the sections below already print. The reflective pass at the
		// end skips them so nothing is listed twice.
		List<String> lSkipGetters = new ArrayList<>();
		lSkipGetters.add("getParameterNames");
		if (request.getParameterNames() != null)
		{
			Enumeration<String> lEnum = request.getParameterNames();
			while (lEnum.hasMoreElements())
			{
				String lId = lEnum.nextElement();
				String[] lValues = request.getParameterValues(lId);
				
				// A parameter with one value prints it plainly, while several values go through
				// ArrayUtil.deepToString. lCnt is reset before each section, so numbering restarts
				// at 1.
				lStringBuilder.append("Parameter " + lCnt++ + ": " + lId + " = " + (lValues.length == 1 ? lValues[0] : ArrayUtil.deepToString(lValues)) + "\n");
			}
		}

		lCnt = 1;
		lSkipGetters.add("getHeaderNames");
		if (request.getHeaderNames() != null)
		{
			Enumeration<String> lEnum = request.getHeaderNames();
			while (lEnum.hasMoreElements())
			{
				String lId = lEnum.nextElement();
				String lValue = request.getHeader(lId);
				
				lStringBuilder.append("Header " + lCnt++ + ": " + lId + " = " + lValue + "\n");
			}
		}

		lCnt = 1;
		lSkipGetters.add("getAttributeNames");
		if (request.getAttributeNames() != null)
		{
			Enumeration<String> lEnum = request.getAttributeNames();
			while (lEnum.hasMoreElements())
			{
				String lId = lEnum.nextElement();
				Object lValue = request.getAttribute(lId);
				
				lStringBuilder.append("Attribute " + lCnt++ + ": " + lId + " = " + lValue + "\n");
			}
		}

		lCnt = 1;
		lSkipGetters.add("getCookies");
		if (request.getCookies() != null)
		{
			for (Cookie lCookie : request.getCookies())
			{
				lStringBuilder.append("Cookie " + lCnt++ + ": " + lCookie.getName() + " = " + lCookie.getValue() + " / domain=" + lCookie.getDomain() + " / maxAge=" + lCookie.getMaxAge() + " / comment=" + lCookie.getComment() + "\n");
			}
		}

		lCnt = 1;
		lSkipGetters.add("getLocales");
		if (request.getLocales() != null)
		{
			Enumeration<Locale> lEnum = request.getLocales();
			while (lEnum.hasMoreElements())
			{
				Locale lLocale = lEnum.nextElement();
				
				lStringBuilder.append("Locale " + lCnt++ + ": " + lLocale + "\n");
			}
		}
		
		
		// getDeclaredMethods covers only methods declared by the request's concrete class, not
		// inherited ones. Any of those named get... with no parameters and not in lSkipGetters is
		// invoked, and its name without "get" becomes the label, e.g. getRemoteAddr prints as
		// "RemoteAddr = ...".
		for (Method lMethod : request.getClass().getDeclaredMethods())
		{
			if (lMethod.getName().startsWith("get") & lMethod.getParameterTypes().length == 0 & !lSkipGetters.contains(lMethod.getName()))
			{
				try
				{
					Object lValue = lMethod.invoke(request, new Object[] { });
					// The cast to Object[] fails for primitive arrays. Such an entry, like a
					// getter that throws or cannot be accessed, is dropped by the catch below.
					if (lValue != null && lValue.getClass().isArray()) lValue = ArrayUtil.deepToString((Object[])lValue);
					
					lStringBuilder.append(lMethod.getName().substring(3) + " = " + lValue + "\n");
				}
				catch (Throwable t)
				{
					// Okay, we've tried our best.
				}
			}
		}
		
		return lStringBuilder.toString();
	}
	
		
	
	/**
	 * Reads requiredVersion as "major.minor": "2.4" passes on 2.5 (same major, minor 5 >= 4) and
	 * on 3.0 (major 3 > 2) but fails on 2.3. A missing minor counts as 0, and a non-numeric part
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static boolean ifServletApiOk(ServletContext servletContext, Class clazz, String requiredVersion, Logger log4j)
	{
		String[] lRequiredVersionString = StringUtil.tokenizeDelimitedToArray(requiredVersion, ".");
		int lRequiredVersionMajor = lRequiredVersionString.length <= 0 ? 0 : Integer.parseInt(lRequiredVersionString[0]);		
		int lRequiredVersionMinor = lRequiredVersionString.length <= 1 ? 0 : Integer.parseInt(lRequiredVersionString[1]);		
		
		int lServletApiMajorVersion = servletContext.getMajorVersion();
		int lServletApiMinorVersion = servletContext.getMinorVersion();
		
		if (lServletApiMajorVersion < lRequiredVersionMajor |
			(lServletApiMajorVersion == lRequiredVersionMajor & lServletApiMinorVersion < lRequiredVersionMinor))
		{
			return false;
		}
		
		return true;
	}

	

	/**
	 * The message reads like "X requires ServletApi 2.4 or higher, currently using 2.3". It goes
	 * to the given logger, which hides the class's own, or to System.err when that logger is null,
	 * before the exception is thrown.
	 */
	public static void checkServletApi(ServletContext servletContext, Class clazz, String requiredVersion, Logger log4j)
	{
		if (!ifServletApiOk(servletContext, clazz, requiredVersion, log4j))
		{
			RuntimeException lRuntimeException = new RuntimeException(clazz.getName() + " requires ServletApi " + requiredVersion + " or higher, currently using " + servletContext.getMajorVersion() + "." + servletContext.getMinorVersion());
			
			if (log4j != null)
			{
				log4j.error(ExceptionUtil.describe(lRuntimeException));
			}
			else
			{
				System.err.println(ExceptionUtil.describe(lRuntimeException));
			}
			
			throw lRuntimeException;
		}
	}



	private static final String SERVLETCONTEXTID_TEMPDIR = "javax.servlet.context.tempdir";
	
	/**
	 * Gets the temporary directory as provided by the servletcontext. Throws an exception
	 * if it does not exist. 
	 *  
	 * @param servletContext
	 * @return the temporary directory
	 */
	public static File getTempDir(ServletContext servletContext)
	{
		// The cast expects a File in the attribute, and the checks below turn an absent or
		// non-existent directory into a RuntimeException.
		File lFile = (File) servletContext.getAttribute(SERVLETCONTEXTID_TEMPDIR);
		
		if (lFile == null)
		{
			throw new RuntimeException("no " + SERVLETCONTEXTID_TEMPDIR + " is set");
		}
		
		if (!lFile.exists())
		{
			throw new RuntimeException(SERVLETCONTEXTID_TEMPDIR + " does not exist: " + lFile.getAbsolutePath());
		}
		
		return lFile;
	}

	/**
	 * noCache, describeRequest and setSaveAsHeader forward unchanged to setNoCache, describe and
	 * setForceDownload.
	 */
	public static void noCache(HttpServletResponse response)
	{
		setNoCache(response);
	}

	public static String describeRequest(HttpServletRequest request)
	{
		return describe(request);
	}

	public static void setSaveAsHeader(HttpServletResponse response, String name)
	{
		setForceDownload(response, name);
	}
	
}
