package nl.zenvaro.filters;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.jpa.EntityManagerFinderThread;

import org.apache.log4j.Logger;

/**
 * An abstract Servlet filter implementation that creates an EntityManagerFactory
 * and makes the corresponding EntityManager available by registering it on the
 * current thread. On the appropriate EntityManager the corresponding transaction
 * is rolled back (this will abort any transaction that was not explicitly
 * committed during request processing) and the EntityManager is closed (all
 * corresponding live objects will be in detached state).
 * <p/>
 * For descending classes:
 * <ul>
 * <li>An appropriate filter-mapping should be specified so that EntityManagerFilter
 * surrounds the desired invocations of the processing code.
 * <li>Environment-dependent information for the EntityManagerFactory should
 * be appropriately specified in the concrete filter declaration in web.xml:<br/>
 * <code>
 * &lt;filter&gt;
 * <!-- The name of the EntityManagerFactory -->
 * &lt;init-param&gt;
 * &lt;param-name&gt;persistence.unit.name&lt;/param-name&gt;
 * &lt;param-value&gt;myname&lt;/param-value&gt;
 * &lt;/init-param&gt;
 * < !-- The database to use -->
 * &lt;init-param&gt;
 * &lt;param-name&gt;hibernate.connection.url&lt;/param-name&gt;
 * &lt;param-value&gt;jdbc:mysql://db.example/mydb&lt;/param-value&gt;
 * &lt;/init-param&gt;
 * &lt;filter&gt;
 * </code>
 * <li>As the actual processing code is invoked through the regular filter chain,
 * you should register your extensions of this class as regular filter, not as
 * listener:<br/>
 * <code>
 * &lt;filter&gt;
 * &lt;filter-name&gt;EntityManagerFilter&lt;/filter-name&gt;
 * &lt;filter-class&gt;nl.zenvaro.examples.EntityManagerFilterExample&lt;/filter-class&gt;
 * &lt;/filter&gt;
 * </code>
 * </ul>
 * </p>
 */
public abstract class EntityManagerFilterAbstract implements Filter
{
    /** CVS version from which this source is generated */
    public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

    /** Reference to Log4j Logger */
    static Logger log4j = Log4jUtil.createLogger();

    /**
     * The EntityManagerFactory that provides the EntityManager instances.
     */
    private volatile EntityManagerFactory iEntityManagerFactory;

    /*
      * (non-Javadoc)
      *
      * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
      */
    public void init(FilterConfig filterConfig) throws ServletException
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info("Creating EntityManagerFactory...");
        }
        // If the factory creation throws, init stops here and EntityManagerFinderThread is not
        // registered.
        iEntityManagerFactory = createEntityManagerFactory();

        if (log4j.isInfoEnabled())
        {
            log4j.info("Registering EntityManagerFinderThread...");
        }

        // Registering runs after the factory exists, so any request that is served already has a
        // factory to draw from.
        EntityManagerFinderThread.register();
    }

    /**
     * Should be implemented by the descendant to create the
     * EntityManagerFactory.
     */
    protected abstract EntityManagerFactory createEntityManagerFactory();

    /*
      * (non-Javadoc)
      *
      * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
      *      javax.servlet.ServletResponse, javax.servlet.FilterChain)
      */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {

        // Create an EntityManager and bind it to the current thread of
        // execution, so that it can be retrieved during request handling
        EntityManager lEntityManager = createEntityManager(iEntityManagerFactory);
        if (log4j.isDebugEnabled())
        {
            log4j.debug("Created EntityManager and bound to current thread "+ lEntityManager);
        }
        // The binding has to happen before the chain runs, so that code further down can find the
        // manager for this thread.
        EntityManagerFinderThread.associateWithCurrentThread(lEntityManager);

        try
        {
            if (log4j.isDebugEnabled())
            {
                log4j.debug("Pushing request up the chain...");
            }
            // Push the request up the chain, to be handled by the actual code.
            chain.doFilter(request, response);

            if (log4j.isDebugEnabled())
            {
                log4j.debug("Back from the chain");
            }
        }
        catch (IOException e)
        {
            // Checked exceptions are rethrown unchanged. Runtime exceptions and errors also
            // propagate, and in every case the finally block rolls back and closes.
            throw e;
        }
        catch (ServletException e)
        {
            throw e;
        }
        finally
        {
            // Roll back current transaction if it was not committed during
            // request handling.
            if (lEntityManager.getTransaction().isActive())
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("Rollback on EntityManager " + lEntityManager);
                }
                // A committed transaction is no longer active, so this only discards work that
                // request handling left uncommitted. It has to come before close.
                lEntityManager.getTransaction().rollback();
            }
            if (log4j.isDebugEnabled())
            {
                log4j.debug("Closing EntityManager " + lEntityManager);
            }
            // Closing detaches every entity loaded during the request, so using those entities
            // afterwards cannot lazily load data.
            lEntityManager.close();
        }
    }

    /**
     * Creates an entity manager from the entity manager factory instance to bind
     * with the current thread of execution.
     */
    EntityManager createEntityManager(EntityManagerFactory entityManagerFactory)
    {
        // This is called once per request. It throws NullPointerException if init failed or
        // destroy has already set the factory to null.
        return entityManagerFactory.createEntityManager();
    }

    /*
      * (non-Javadoc)
      *
      * @see javax.servlet.Filter#destroy()
      */
    public void destroy()
    {
        // The null check lets destroy run after a failed init or a second time without error.
        if (iEntityManagerFactory != null)
        {
            if (log4j.isInfoEnabled())
            {
                log4j.info("Closing EntityManagerFactory...");
            }

            iEntityManagerFactory.close();
            // iEntityManagerFactory is volatile because init, destroy and request threads all
            // touch it. Clearing it here makes later doFilter calls fail in createEntityManager.
            iEntityManagerFactory = null;
        }
    }
}
