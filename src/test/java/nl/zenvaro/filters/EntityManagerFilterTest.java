/*
 * Starts the webapp with Probe at /jpa/probe and makes one GET, so that the
 * EntityManagerFilterExample of web.xml wraps it. The probe records the EntityManager it finds on
 * the thread, then the test expects its open transaction to be inactive and the manager closed
 * once the answer is read, and the factory closed once Jetty stops.
 */
package nl.zenvaro.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.Webapp;
import nl.zenvaro.util.jpa.EntityManagerFinderThread;

import org.junit.Test;

/**	EntityManagerFilterExample of web.xml: an EntityManager per request, found on the thread */
public class EntityManagerFilterTest
{
	/**
	 * Volatile because these are written on Jetty's request thread and read afterwards on the test
	 * thread.
	 */
	static volatile EntityManager cEntityManager;
	static volatile EntityManagerFactory cEntityManagerFactory;
	static volatile EntityTransaction cEntityTransaction;

	/**	Finds the request's EntityManager and begins a transaction that it leaves uncommitted */
	@SuppressWarnings("serial")
	static class Probe extends HttpServlet
	{
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			EntityManager lEntityManager = EntityManagerFinderThread.find();
			cEntityManager = lEntityManager;
			// The factory is taken while the manager is still open, so the check after server
			// shutdown has it at hand.
			cEntityManagerFactory = lEntityManager.getEntityManagerFactory();
			cEntityTransaction = lEntityManager.getTransaction();
			// Left uncommitted on purpose: the request must end with an active transaction for the
			// inactive check below to mean anything.
			cEntityTransaction.begin();
			response.getWriter().print("open=" + lEntityManager.isOpen());
		}
	}

	@Test
	public void eachRequestHasAnOpenEntityManagerThatIsRolledBackAndClosedAfterwards() throws Exception
	{
		Webapp lWebapp = new Webapp().servlet(new Probe(), "/jpa/probe").start();
		try
		{
			assertEquals("open=true", Webapp.request("GET", lWebapp.url("/jpa/probe"), null).text());
			assertFalse(cEntityTransaction.isActive());
			assertFalse(cEntityManager.isOpen());
		}
		finally
		{
			lWebapp.iServer.stop();
		}
		// Outside the try, so it runs only after stop, when the filter's factory should be shut.
		assertFalse(cEntityManagerFactory.isOpen());
	}
}
