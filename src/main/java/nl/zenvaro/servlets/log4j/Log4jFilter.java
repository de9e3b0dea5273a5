package nl.zenvaro.servlets.log4j;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * $Revision: 1.1 $
 * Does the same as Log4jServlet in filter form.
 * <p>
 * It is possible to use this as first filter, to make sure it is initialized before all others.
 * @see InitServlet
 * @see Log4jServlet
 */
public class Log4jFilter implements Filter {
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
    
    // ----------------------------------------------------------------------------------------------------
    // log4j related:
    // ----------------------------------------------------------------------------------------------------
    static Logger log4j = Log4jUtil.createLogger(); 

    // ----------------------------------------------------------------------------------------------------
    // filter methods:
    // ----------------------------------------------------------------------------------------------------
    public void init(FilterConfig filterConfig) throws ServletException { 
        // This is the same marker the listener sets. If the listener ran first, this filter does
        // nothing, and iLog4jServlet stays null.
        if (filterConfig.getServletContext().getAttribute(Log4jServlet.SERVLETCONTEXTID_INITIALIZED) != null) {
            return;
        }
        System.out.println("Log4jFilter initialization");

        String lPrefix = filterConfig.getServletContext().getRealPath("/WEB-INF") + File.separator;
        // These are init parameters of this filter, not context parameters. Unlike the listener,
        // this filter passes no additional paths and no application name.
        String lXmlFilename = filterConfig.getInitParameter("log4j.xml");
        String lPropertiesFilename = filterConfig.getInitParameter("log4j.properties");
        String lDisabled = filterConfig.getInitParameter("disabled");

        this.iLog4jServlet = new Log4jServlet();
        this.iLog4jServlet.initializeLog4j(lPrefix, lXmlFilename, lPropertiesFilename, lDisabled, null, null);
        
        // marker (to prevent double initializing by both a listener/servlet and this filter)
        filterConfig.getServletContext().setAttribute(Log4jServlet.SERVLETCONTEXTID_INITIALIZED, "");
    }
    
    /**
     * Package-private and not volatile; it stays null when init returned early.
     */
    Log4jServlet iLog4jServlet = null;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Requests pass through unchanged. This filter exists only for its init.
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
