/*
 * Gives each HTTP request a Configuration that is bound to the current thread while the filter
 * chain runs. init works out the application name, the additional search paths, the OnePerSession
 * and HostAndPort switches and the system name once, and keeps them in volatile fields that
 * request threads read later. doFilter takes a configuration from the session or the servlet
 * context, or builds a fresh one. It stamps host and port when asked, locks the identifiers, binds
 * the configuration to the thread and has it set itself up. It then runs the chain and unbinds the
 * configuration in a finally block. createConfiguration builds every new instance from the values
 * that init found.
 */
package nl.zenvaro.filters.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import nl.zenvaro.servlets.ServletUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;
import nl.zenvaro.util.SystemAddon;
import nl.zenvaro.util.configuration.Configuration;

import org.apache.log4j.Logger;

/**
 * Keeps no per-request state in fields: the chosen configuration lives in the session, in the
 * servlet context, or only in a local of a single doFilter call.
 */
public class ConfigurationFilter implements Filter {
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

    static Logger log4j = Log4jUtil.createLogger();

    /**
     * Fills the fields in a fixed order, because createConfiguration at the end reads iSystemName,
     * iApplicationName and iAdditionalPaths.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        if (log4j.isInfoEnabled()) {
            log4j.info("Initializing ConfigurationFilter...");
        }

        // When this check passes, the context path can be read from the ServletContext for the
        // application-name fallback below; when it fails, only the warning is logged and init
        // carries on.
        iServletApiOk = ServletUtil.ifServletApiOk(filterConfig.getServletContext(), getClass(), "2.5", null);
        if (!iServletApiOk) {
            log4j.warn(getClass().getName() +
                " expects Servlet API 2.5, but we have "+filterConfig.getServletContext().getMajorVersion()+"."+filterConfig.getServletContext().getMinorVersion()+
                ", this means the context-based configuration is not available (that means the application name is not set to the value of the context path)"
            );
        }

        // Determine init params
        // =====================

        if (log4j.isDebugEnabled()) {
            log4j.debug("Processing filter parameters...");
        }

        // The ApplicationName init parameter wins; the context path is used only when that
        // parameter is absent.
        if (iApplicationName==null) {
            iApplicationName = filterConfig.getInitParameter("ApplicationName");
        }

        if (iServletApiOk) {
            String lContext = filterConfig.getServletContext().getContextPath();
            // The context path is empty for the root context and otherwise starts with a slash, so
            // "/shop" gives "shop" and "" gives "root".
            if (iApplicationName==null) {
                // No application name was provided, we can copy it from the context path
                iApplicationName = lContext.length()==0 ? "root" : lContext.substring(1);
            }
        }

        if (log4j.isDebugEnabled()) {
            log4j.debug("iApplicationName="+iApplicationName);
        }

        // Lookup order is filter init parameter, context init parameter, JVM system property
        // AdditionalPaths, then environment variable KP_ADDITIONALPATHS; the first non-null value
        // is used, and when all four are null iAdditionalPaths stays null.
        String lAdditionalPaths = filterConfig.getInitParameter("AdditionalPaths");
        if (lAdditionalPaths==null) {
            lAdditionalPaths = filterConfig.getServletContext().getInitParameter("AdditionalPaths");
            if (log4j.isDebugEnabled()) {
                log4j.debug("AdditionalPaths in ServletContext ="+lAdditionalPaths);
            }
        }
        if (lAdditionalPaths==null) {
            lAdditionalPaths = System.getProperty("AdditionalPaths");
            if (log4j.isDebugEnabled()) {
                log4j.debug("AdditionalPaths in System.properties ="+lAdditionalPaths);
            }
        }
        if (lAdditionalPaths==null) {
            lAdditionalPaths = System.getenv("KP_ADDITIONALPATHS");
            if (log4j.isDebugEnabled()) {
                log4j.debug("envvar KP_ADDITIONALPATHS ="+lAdditionalPaths);
            }
        }
        if (log4j.isDebugEnabled()) {
            log4j.debug("lAdditionalPaths ="+lAdditionalPaths);
        }

        // Duplicates are found by comparing absolute paths, keeping the first occurrence and the
        // original order: "conf;/etc/app;conf" gives two files, and the third token is dropped.
        // getAbsolutePath does not normalise, so "conf" and "./conf" both stay.
        if (lAdditionalPaths!=null) {
            iAdditionalPaths = new ArrayList<File>();

            // Split the additional paths on ;
            String[] lPaths = StringUtil.tokenizeDelimitedToArray(lAdditionalPaths, ";");
            for(int i=0; i<lPaths.length; i++) {
                File lFile = new File(lPaths[i]);

                // Check if we didn't have this path yet
                boolean lExists = false;
                for(File lAlreadyPresentFile : iAdditionalPaths) {
                    if (!lExists && lAlreadyPresentFile.getAbsolutePath().equals(lFile.getAbsolutePath())) {
                        lExists = true;
                    }
                }

                if (!lExists) {
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("Adding AdditionalPath: "+lFile.getAbsolutePath());
                    }
                    iAdditionalPaths.add(lFile);
                }
            }
        }

        if (log4j.isDebugEnabled()) {
            log4j.debug("iAdditionalPaths="+iAdditionalPaths);
        }

        // Both switches come only from the filter's own init parameters, unlike AdditionalPaths,
        // and they decide where doFilter looks for a configuration.
        iOnePerSession = StringUtil.equalsTrueInSomeForm(filterConfig.getInitParameter("OnePerSession"));
        if (log4j.isDebugEnabled()) {
            log4j.debug("iOnePerSession="+iOnePerSession);
        }

        iHostAndPort = StringUtil.equalsTrueInSomeForm(filterConfig.getInitParameter("HostAndPort"));
        if (log4j.isDebugEnabled()) {
            log4j.debug("iHostAndPort="+iHostAndPort);
        }

        // Determine static resources
        // ==========================

        iSystemName = SystemAddon.getProperty("system.name");
        if (log4j.isDebugEnabled()) {
            log4j.debug("systemname="+iSystemName);
        }

        // Determine basic Configuration
        // =============================

        if (log4j.isDebugEnabled()) {
            log4j.debug("We need a CFG for the remainder of the initialization");
        }
        // Built from the fields just set and bound to the thread running init, so later startup
        // work on that thread finds a configuration.
        Configuration lConfiguration = createConfiguration();

        if (log4j.isDebugEnabled()) {
            log4j.debug("Associating CFG ["+lConfiguration.hashCode()+"] with current thread:\n"+lConfiguration.describe());
        }
        Configuration.setThreadRelatedConfiguration(lConfiguration);
    }

    /**
     * Written by init and read by request threads; volatile makes the values written during init
     * visible to those threads.
     */
    private volatile boolean iServletApiOk = false;
    private volatile boolean iOnePerSession = false;
    private volatile boolean iHostAndPort = false;
    private volatile String iApplicationName = null;
    private volatile String iSystemName = null;
    private volatile List<File> iAdditionalPaths = null;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Assumes an HTTP request; any other request type fails here with a ClassCastException.
        HttpServletRequest lRequest = (HttpServletRequest)request;

        // OnePerSession looks in the session, and HostAndPort still applies to that session's
        // instance. Otherwise HostAndPort forces null, so every request gets a new instance.
        // Otherwise one instance in the servlet context is shared by all requests.
        try {
            // Determine basic CFG (per session or per application)
            // ====================================================
            // With HostAndPort, requests under other hosts and ports come at the same time,
            // so instead of the one of the application, each request has a CFG of its own

            Configuration lConfiguration = iOnePerSession ? 
                    getConfigurationFromSessionContext(lRequest): 
                        iHostAndPort ? null : getConfigurationFromApplicationContext(lRequest);
            // Null means nothing is stored yet, or HostAndPort mode without OnePerSession; in that
            // mode the new instance is not stored and lives only for this request.
            if (lConfiguration==null) {
                // Not found
                lConfiguration = createConfiguration();
                if (iOnePerSession) {
                    setConfigurationInSessionContext(lRequest, lConfiguration);
                } else if (!iHostAndPort) {
                    setConfigurationInApplicationContext(lRequest, lConfiguration);
                }
            }

            // Identifiers stay locked from earlier requests, so they are unlocked before
            // overwriting; the port is stored as a string, so 8443 becomes "8443". A session
            // instance carries the values of its latest request.
            if (iHostAndPort) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Updating for CFG ["+lConfiguration.hashCode()+"] host and port to "+lRequest.getServerName()+":"+lRequest.getServerPort());
                }
                lConfiguration.setIdentifierLock(false);
                lConfiguration.setIdentifier("host", lRequest.getServerName());
                lConfiguration.setIdentifier("port", ""+lRequest.getServerPort());
            }

            if (log4j.isDebugEnabled()) {
                log4j.debug("Locking the CFG-identifiers");
            }
            // Locking after host and port are set fixes the identifiers for the rest of the chain.
            lConfiguration.setIdentifierLock(true);

            if (log4j.isDebugEnabled()) {
                log4j.debug("Associating CFG ["+lConfiguration.hashCode()+"] with current thread:\n"+lConfiguration.describe());
            }
            Configuration.setThreadRelatedConfiguration(lConfiguration);

            if (log4j.isDebugEnabled()) {
                log4j.debug("Tell CFG to read the configuration files, if required...");
            }
            // Comes after the identifiers are locked and the thread binding is made.
            lConfiguration.setupConfiguration();

            if (log4j.isDebugEnabled()) {
                log4j.debug("Pushing request up the chain...");
            }
            chain.doFilter(request, response);
            if (log4j.isDebugEnabled()) {
                log4j.debug("Back from the chain");
            }

        } finally {
            // No more Configuration holding please
            if (log4j.isDebugEnabled()) {
                log4j.debug("Disassociating any CFG from current thread");
            }
            // Runs even when setup or the chain throws, so the thread holds no configuration
            // afterwards; stored instances remain in the session or servlet context.
            Configuration.removeThreadRelatedConfiguration();
        }
    }

    /**
     * One key serves both the session and the servlet-context attribute: the class name plus
     * ".cp".
     */
    private static final String STOREID_CP = ConfigurationFilter.class.getName()+".cp";

    /**
     * Reads the init-derived fields at call time, so the result reflects whatever init has stored;
     * the user identifier always starts as "anonymous".
     */
    private Configuration createConfiguration() {
        Configuration lConfiguration = new Configuration();
        if (log4j.isDebugEnabled()) {
            log4j.debug("Created new CFG ["+lConfiguration.hashCode()+"]...");
        }
        lConfiguration.setIdentifier("system", iSystemName);
        lConfiguration.setIdentifier("application", iApplicationName);
        lConfiguration.setAdditionalPaths(iAdditionalPaths);

        // Mark current user as anonymous
        // ==============================

        lConfiguration.setIdentifier("user", "anonymous");
        return lConfiguration;
    }

    /**
     * getSession() creates a session when none exists; the result is null when nothing is stored
     * under the key.
     */
    public static Configuration getConfigurationFromSessionContext(HttpServletRequest request) {
        // Get Configuration from session context.

        Configuration lConfiguration = (Configuration)request.getSession().getAttribute(STOREID_CP);
        if (lConfiguration!=null && log4j.isDebugEnabled()) {
            log4j.debug("Found CFG ["+(lConfiguration!=null ? lConfiguration.hashCode() : "null")+"] in Session");
        }
        return lConfiguration;
    }

    private static void setConfigurationInSessionContext(HttpServletRequest request, Configuration configuration) {
        // Store Configuration in session context.

        request.getSession().setAttribute(STOREID_CP, configuration);
        if (log4j.isDebugEnabled()) {
            log4j.debug("Stored CFG ["+(configuration!=null ? configuration.hashCode() : "null")+"] in Session");
        }
    }

    /**
     * Reaches the servlet context through the session, so this also creates a session if needed;
     * returns null when nothing is stored.
     */
    public static Configuration getConfigurationFromApplicationContext(HttpServletRequest request) {
        // Get Configuration from application context.

        Configuration lConfiguration = (Configuration)request.getSession().getServletContext().getAttribute(STOREID_CP);
        if (lConfiguration!=null && log4j.isDebugEnabled()) {
            log4j.debug("Found CFG ["+(lConfiguration!=null ? lConfiguration.hashCode() : "null")+"] in Application");
        }
        return lConfiguration;
    }

    /**
     * Replaces any instance stored under the same key for the whole web application.
     */
    private static void setConfigurationInApplicationContext(HttpServletRequest request, Configuration configuration) {
        // Store Configuration in application context.

        request.getSession().getServletContext().setAttribute(STOREID_CP, configuration);

        if (log4j.isDebugEnabled()) {
            log4j.debug("Stored CFG ["+(configuration!=null ? configuration.hashCode() : "null")+"] in Application");
        }
    }

    public void destroy() {
            }

}
