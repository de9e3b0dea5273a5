/*
 * Initializes log4j once per web application when the servlet context starts, and releases it when
 * the context is destroyed. On start it returns early if a context attribute shows that log4j was
 * already initialized. Otherwise it builds a WEB-INF path prefix, a list of extra configuration
 * paths with duplicates removed, and an application name. It passes these to a new Log4jServlet's
 * initializeLog4j, then sets the attribute. The Log4jServlet is kept in a field so that
 * contextDestroyed can destroy it.
 */
package nl.zenvaro.servlets.log4j;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import nl.zenvaro.servlets.ServletUtil;
import nl.zenvaro.util.StringUtil;

/**
 * $Revision: 1.2 $
 * Listens to Servlet context based events to determine when to initialize log4j.
 */
public class Log4jContextListener implements ServletContextListener {
    public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";
    
    // ----------------------------------------------------------------------------------------------------
    // interface ServletContextListener
    // ----------------------------------------------------------------------------------------------------
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // Log4jFilter sets the same attribute, and so does this method once it finishes. When this
        // returns early, iLog4jServlet stays null and contextDestroyed does nothing.
        if (servletContextEvent.getServletContext().getAttribute(Log4jServlet.SERVLETCONTEXTID_INITIALIZED) != null) {
            return;
        }
        System.out.println("Log4jContextListener initialization");

        // The result is stored in a field and later decides whether the application name comes
        // from the context path or from an init parameter.
        this.iServletApiOk = ServletUtil.ifServletApiOk(servletContextEvent.getServletContext(), this.getClass(), "2.5", null);
        if (!this.iServletApiOk) {
            System.out.println(this.getClass().getName() + " expects Servlet API 2.5, but we have " + servletContextEvent.getServletContext().getMajorVersion() + "." + servletContextEvent.getServletContext().getMinorVersion() + ", this means the context-based configuration is not available");
        }
        // The separator is appended so configuration file names can simply be concatenated to this
        // prefix.
        String lPrefix = servletContextEvent.getServletContext().getRealPath("/WEB-INF") + File.separator;

        // optional: more configuration files, "Log4J.AdditionalPaths" takes precedence over "AdditionalPaths"
        List<File> lAdditionalPathFiles = null;
        String lAdditionalPaths = servletContextEvent.getServletContext().getInitParameter("Log4J.AdditionalPaths");
        if (lAdditionalPaths == null) {
            lAdditionalPaths = servletContextEvent.getServletContext().getInitParameter("AdditionalPaths");
        }
        System.out.println("Log4jContextListener additional paths: " + lAdditionalPaths);
        if (lAdditionalPaths != null) {
            lAdditionalPathFiles = new ArrayList<File>();
            // For example, "a.xml;b.xml;a.xml" yields three tokens, but only two files are kept
            // after the duplicate check below.
            String[] lPaths = StringUtil.tokenizeDelimitedToArray(lAdditionalPaths, ";");
            for (int i = 0; i < lPaths.length; i++) {
                File lFile = new File(lPaths[i]);
                // skip paths that are already present
                boolean lExists = false;
                for (File lAlreadyPresentFile : lAdditionalPathFiles) {
                    // Duplicates are detected by comparing absolute path strings. Paths are not
                    // normalized first, so "x" and "./x" count as different files.
                    if (!lExists && lAlreadyPresentFile.getAbsolutePath().equals(lFile.getAbsolutePath())) {
                        lExists = true;
                    }
                }
                if (!lExists) {
                    lAdditionalPathFiles.add(lFile);
                }
            }
        }

        // determine application name  
        String lApplicationName = null;
        if (this.iServletApiOk) {
            String lContext = servletContextEvent.getServletContext().getContextPath();
            // The leading slash is stripped, so "/shop" becomes "shop". The root context's empty
            // path becomes "root".
            lApplicationName = lContext.length() == 0 ? "root" : lContext.substring(1);
        }
        else {
            System.out.println("ApplicationName normally is the ContextPath, but that is only available in servlet api 2.5+." +
                " This is is not 2.5+, so we're using the ApplicationName specified in the web.xml context-param.");
            // If the parameter is absent, this is null and is passed on as is.
            lApplicationName = servletContextEvent.getServletContext().getInitParameter("ApplicationName");
        }
        System.out.println("Log4jContextListener application name: " + lApplicationName);

        this.iLog4jServlet = new Log4jServlet();
        // The XML, properties and disabled arguments are null here, whereas Log4jFilter reads them
        // from its own init parameters.
        this.iLog4jServlet.initializeLog4j(lPrefix, null, null, null, lAdditionalPathFiles, lApplicationName);

        // marker (to prevent double initializing by both  this listener and the Log4jServlet)
        servletContextEvent.getServletContext().setAttribute(Log4jServlet.SERVLETCONTEXTID_INITIALIZED, "");
    }
    
    // ----------------------------------------------------------------------------------------------------
    // destroying:
    // ----------------------------------------------------------------------------------------------------
    private volatile Log4jServlet iLog4jServlet = null;
    private volatile boolean iServletApiOk = false;
    
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // This is null when initialization was skipped because another component had already
        // initialized log4j.
        if (this.iLog4jServlet != null) {
            this.iLog4jServlet.destroy();
        }
    }
}
