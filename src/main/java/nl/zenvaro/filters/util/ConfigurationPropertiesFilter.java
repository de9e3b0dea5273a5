/*
 * Binds a ConfigurationProperties object to the current thread for each HTTP request, borrowing it
 * from a round-robin object pool instead of keeping a single instance. init determines the
 * application name, the additional search paths, the OnePerSession and HostAndPort switches and
 * the system name, and keeps them in volatile fields. The pool's factory builds new objects from
 * those fields through createConfigurationProperties. doFilter picks the shared pool or a
 * per-session pool and borrows an object. It stamps host and port when asked, locks the
 * identifiers, reads property files, binds the object to the thread and runs the chain. The
 * finally block unbinds the object and returns it to the pool it came from.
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
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;
import nl.zenvaro.util.SystemAddon;
import nl.zenvaro.util.pool.ObjectPool;
import nl.zenvaro.util.pool.PoolableObjectFactory;
import nl.zenvaro.util.pool.RoundRobinObjectPool;

import org.apache.log4j.Logger;

/**
 * The factory's activate and passivate hooks do nothing, so state set on a borrowed object, such
 * as host, port and the identifier lock, stays on it after it goes back to the pool.
 */
public class ConfigurationPropertiesFilter implements Filter {
    public static final String SOURCECODE_VERSION = "$Revision: 1.11 $";

    static Logger log4j = Log4jUtil.createLogger();

    /**
     * Follows the same startup steps as ConfigurationFilter and ends with a
     * ConfigurationProperties built from the new fields.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        if (log4j.isInfoEnabled()) {
            log4j.info("Initializing ConfigurationPropertiesFilter...");
        }

        // A failed check only logs the warning; the application name then cannot fall back to the
        // context path.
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

        // The ApplicationName init parameter takes priority over the context path.
        if (iApplicationName==null) {
            iApplicationName = filterConfig.getInitParameter("ApplicationName");
        }

        if (iServletApiOk) {
            String lContext = filterConfig.getServletContext().getContextPath();
            // "/shop" gives "shop", and the empty root context path gives "root".
            if (iApplicationName==null) {
                // No application name was provided, we can copy it from the context path
                iApplicationName = lContext.length()==0 ? "root" : lContext.substring(1);
            }
        }

        if (log4j.isDebugEnabled()) {
            log4j.debug("iApplicationName="+iApplicationName);
        }

        // Lookup order is filter parameter, context parameter, system property, then
        // KP_ADDITIONALPATHS; when all are null, iAdditionalPaths stays null and objects get null
        // paths.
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

        // Absolute paths decide duplicates, so "a;b;a" keeps a and b in that order, while "conf"
        // and "./conf" count as different.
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

        // Read only from the filter's init parameters; together they choose the pool and whether
        // host and port are stamped.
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

        // Determine basic CP
        // ==================

        if (log4j.isDebugEnabled()) {
            log4j.debug("We need a CP for the remainder of the initialization");
        }
        // Bound to the thread running init, so later startup work on that thread finds an object;
        // this one is not taken from the pool.
        ConfigurationProperties lConfigurationProperties = createConfigurationProperties();

        if (log4j.isDebugEnabled()) {
            log4j.debug("Associating CP ["+lConfigurationProperties.hashCode()+"] with current thread\n"+lConfigurationProperties.reportUsedIdentifiersAndFiles());
        }
        ConfigurationProperties.setThreadRelatedConfigurationProperties(lConfigurationProperties);
    }

    /**
     * Written during init and read by request threads; volatile makes init's values visible to
     * them.
     */
    private volatile boolean iServletApiOk = false;
    private volatile boolean iOnePerSession = false;
    private volatile boolean iHostAndPort = false;
    private volatile String iApplicationName = null;
    private volatile String iSystemName = null;
    private volatile List<File> iAdditionalPaths = null;

    /**
     * Define our own object-factory for our pool
     */
    private volatile PoolableObjectFactory<ConfigurationProperties> iPoolableObjectFactory = new PoolableObjectFactory<ConfigurationProperties>() {
        // Called when the pool needs a new object; createConfigurationProperties reads the filter
        // fields at that moment, so only objects made after init carry the names and paths init
        // sets.
        public ConfigurationProperties makeObject() {
            return createConfigurationProperties();
        }

        public void destroyObject(ConfigurationProperties obj) {
            // No need for destroying
        }

        // Every object is accepted as valid.
        public boolean validateObject(ConfigurationProperties obj) {
            return true;
        }

        // No reset on borrow or return, which the locking note in doFilter relies on.
        public void activateObject(ConfigurationProperties obj) {
            // Nothing to do
        }

        public void passivateObject(ConfigurationProperties obj) {
            // Nothing to do
        }
    };

    /**
     * The shared pool used when OnePerSession is off. It is created with the filter instance,
     * before init runs, and it takes objects from the same factory as the per-session pools.
     */
    private volatile ObjectPool<ConfigurationProperties> iConfigurationPropertiesPool = new RoundRobinObjectPool(iPoolableObjectFactory);

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest lRequest = (HttpServletRequest)request;

        // Declared outside the try so the finally block returns the object to the pool it was
        // borrowed from.
        ObjectPool<ConfigurationProperties> lConfigurationPropertiesPool = null;
        ConfigurationProperties lConfigurationProperties = null;

        try {
            // Determine basic CP pool (per session or shared)
            // ===============================================

            lConfigurationPropertiesPool = iConfigurationPropertiesPool;

            // Each session gets its own pool under STOREID_CP, created on its first request and
            // reused afterwards; getSession() creates the session if needed.
            if (iOnePerSession) {
                // When one-pool-per-session, retrieve the pool from the session itself
                lConfigurationPropertiesPool = (ObjectPool<ConfigurationProperties>)lRequest.getSession().getAttribute(STOREID_CP);
                if (log4j.isDebugEnabled()) {
                    log4j.debug("OnePerSession mode, get pool from session "+lConfigurationPropertiesPool);
                }
                if (lConfigurationPropertiesPool==null) {
                    // This session does not have a pool, create one and store it
                    lConfigurationPropertiesPool = new RoundRobinObjectPool(iPoolableObjectFactory);
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("OnePerSession mode, created new pool and stored in session "+lConfigurationPropertiesPool);
                    }
                    lRequest.getSession().setAttribute(STOREID_CP, lConfigurationPropertiesPool);
                }
            }

            // Fetch a default CP
            lConfigurationProperties = lConfigurationPropertiesPool.borrowObject();
            if (log4j.isDebugEnabled()) {
                log4j.debug("Got CP [" + lConfigurationProperties.hashCode() + "] from pool " + lConfigurationPropertiesPool);
            }

            // Overwrites host and port on the borrowed object for every request, with the port as
            // a string, for example 8080 as "8080".
            if (iHostAndPort) {
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Updating for CP ["+lConfigurationProperties.hashCode()+"] host and port to "+lRequest.getServerName()+":"+lRequest.getServerPort());
                }
                // Since the host and port is something specific for the current CP (for this session, or pool), 
                // we remove any locks, set the values, and set the locks again
                lConfigurationProperties.setIdentifierLock(false);
                lConfigurationProperties.setIdentifier("host", lRequest.getServerName());
                lConfigurationProperties.setIdentifier("port", ""+lRequest.getServerPort());
            }

            if (log4j.isDebugEnabled()) {
                log4j.debug("Locking the CP-identifiers");
            }
            // Note: when a CP is borrowed from a pool, its identifiers are still locked (when put back into the pool, the locks are not removed),
            // so we're good here
            lConfigurationProperties.setIdentifierLock(true);

            if (log4j.isDebugEnabled()) {
                log4j.debug("Tell CP to read the configuration files, if required...");
            }
            // Runs after the identifiers are locked and before the thread binding, the reverse of
            // the order used in ConfigurationFilter.
            lConfigurationProperties.determineAndReadPropertyFilesIfNotReadYet();

            if (log4j.isDebugEnabled()) {
                log4j.debug("Associating CP ["+lConfigurationProperties.hashCode()+"] with current thread\n"+lConfigurationProperties.reportUsedIdentifiersAndFiles());
            }
            ConfigurationProperties.setThreadRelatedConfigurationProperties(lConfigurationProperties);

            if (log4j.isDebugEnabled()) {
                log4j.debug("Pushing request up the chain...");
            }
            chain.doFilter(request, response);
            if (log4j.isDebugEnabled()) {
                log4j.debug("Back from the chain");
            }

        } finally {
            // No more CP holding please
            if (log4j.isDebugEnabled()) {
                log4j.debug("Disassociating any CP from current thread");
            }
            // Unbinding comes first and runs even when the chain or an earlier step throws.
            ConfigurationProperties.removeThreadRelatedConfigurationProperties();

            // Always try to return the CP to the pool
            if (lConfigurationProperties!=null) {
                // lConfigurationProperties is still null when the borrow or an earlier step threw,
                // so nothing is returned in that case.
                if (log4j.isDebugEnabled()) {
                    log4j.debug("Returning CP [" + lConfigurationProperties.hashCode() + "] to pool " + lConfigurationPropertiesPool);
                }
                lConfigurationPropertiesPool.returnObject(lConfigurationProperties);
            }
        }
    }

    /**
     * In the session this key holds a pool; in the servlet context it is read as a
     * ConfigurationProperties.
     */
    private static final String STOREID_CP = ConfigurationPropertiesFilter.class.getName()+".cp";

    /**
     * Sets the system name, application name and search paths from the init fields, and the user
     * name to "anonymous".
     */
    private ConfigurationProperties createConfigurationProperties() {
        ConfigurationProperties lConfigurationProperties = new ConfigurationProperties();
        if (log4j.isDebugEnabled()) {
            log4j.debug("Created new CP ["+lConfigurationProperties.hashCode()+"]...");
        }
        lConfigurationProperties.setSystemName(iSystemName);
        lConfigurationProperties.setApplicationName(iApplicationName);
        lConfigurationProperties.setAdditionalPaths(iAdditionalPaths);

        // Mark current user as anonymous
        // ==============================

        lConfigurationProperties.setUserName("anonymous");
        return lConfigurationProperties;
    }

    /**
     * Uses the session to reach the servlet context, so a session is created if none exists;
     * returns null when nothing is stored under the key.
     */
    public static ConfigurationProperties getConfigurationPropertiesFromApplicationContext(HttpServletRequest request) {
        // Get ConfigurationProperties from application context.

        ConfigurationProperties lConfigurationProperties = (ConfigurationProperties)request.getSession().getServletContext().getAttribute(STOREID_CP);
        if (lConfigurationProperties!=null && log4j.isDebugEnabled()) {
            log4j.debug("Found CP ["+(lConfigurationProperties!=null ? lConfigurationProperties.hashCode() : "null")+"] in Application");
        }
        return lConfigurationProperties;
    }

    /**
     * Stores under the key for the whole web application, replacing any earlier value.
     */
    private static void setConfigurationPropertiesInApplicationContext(HttpServletRequest request, ConfigurationProperties configurationProperties) {
        // Store ConfigurationProperties in application context.

        request.getSession().getServletContext().setAttribute(STOREID_CP, configurationProperties);

        if (log4j.isDebugEnabled()) {
            log4j.debug("Stored CP ["+(configurationProperties!=null ? configurationProperties.hashCode() : "null")+"] in Application");
        }
    }

    public void destroy() {
            }

}
