/*
 * Starts one web application with a Probe servlet under four paths and checks what configuration
 * the filter on each path binds to the request thread. Probe prints what it finds. When a
 * ConfigurationProperties is bound, it prints that object's greeting and farewell and its identity
 * hash. When none is bound, it prints Configuration.get().describe(). The base file kp.properties
 * and overlays for the host "localhost" and the user "alice" are written after the server starts.
 * The host-and-port test uses the two shared latches to hold one request inside Probe while a
 * second request, with another host, is served.
 */
package nl.zenvaro.filters.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import nl.zenvaro.Webapp;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.configuration.Configuration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**	The three configuration filters of web.xml, seen by a servlet behind each */
public class ConfigurationFiltersTest
{
	/**
	 * Shared by all tests: built and started in start, stopped in stop.
	 */
	static Webapp cWebapp;

	/** A request with "wait" counts down cArrived, then answers once cRelease is counted down */
	static final CountDownLatch cArrived = new CountDownLatch(1);
	/**
	 * Both latches start at one and are never reset, so only the first "wait" request blocks; any
	 * later one finds both at zero and passes straight through.
	 */
	static final CountDownLatch cRelease = new CountDownLatch(1);

	/**	Answers what the filters bound to the thread */
	@SuppressWarnings("serial")
	static class Probe extends HttpServlet
	{
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			// Only the host-and-port test sends "wait"; every other request answers at once.
			if (request.getParameter("wait") != null)
			{
				cArrived.countDown();
				try
				{
					// The timeout keeps a request whose release never comes from hanging; the
					// false result of await is ignored and the answer is written anyway.
					cRelease.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					// doGet may only throw IOException or ServletException, so the interruption is
					// wrapped.
					throw new IOException(e);
				}
			}
			ConfigurationProperties lConfigurationProperties = ConfigurationProperties.get();
			// The identity hash tells instances apart: two answers with the same hash came from
			// the same ConfigurationProperties object.
			response.getWriter().print(lConfigurationProperties == null
					? "cfg " + Configuration.get().describe()
					: "greeting=" + lConfigurationProperties.get2(this, "greeting") + " farewell=" + lConfigurationProperties.get2(this, "farewell") + " cp=" + System.identityHashCode(lConfigurationProperties));
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		cWebapp = new Webapp().servlet(new Probe(), "/forward/probe").servlet(new Probe(), "/secure/probe").servlet(new Probe(), "/config/probe").servlet(new Probe(), "/hostandport/probe");
		// The filter is added before start, so it is part of the context when the server runs.
		cWebapp.iContext.addFilter(ConfigurationFilter.class, "/hostandport/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("HostAndPort", "true");
		cWebapp.start();
		// These files are written only after start, so the tests pass only if the files are read
		// when a request comes in.
		Webapp.conf("kp.properties", "greeting=kp\nfarewell=kp\n");
		Webapp.conf("kp_localhost.properties", "greeting=localhost\n");
		Webapp.conf("kp_alice.properties", "greeting=alice\n");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		cWebapp.iServer.stop();
	}

	@Test
	public void configurationPropertiesFilterReadsTheApplicationFileThenTheHostFile() throws Exception
	{
		String lText = Webapp.request("GET", cWebapp.url("/forward/probe"), null).text();
		// A request to localhost takes greeting from kp_localhost.properties, and farewell from
		// kp.properties because the overlay lacks it.
		assertTrue(lText, lText.startsWith("greeting=localhost farewell=kp "));
	}

	@Test
	public void enhancerReadsTheLoggedInUsersFileWithAPoolPerSession() throws Exception
	{
		String lLogin = "Basic " + DatatypeConverter.printBase64Binary("alice:alice".getBytes("UTF-8"));
		// Without an Authorization header the secure path must answer 401.
		assertEquals(401, Webapp.request("GET", cWebapp.url("/secure/probe"), null).status);

		Webapp.Answer lFirst = Webapp.request("GET", cWebapp.url("/secure/probe"), null, "Authorization", lLogin);
		assertTrue(lFirst.text(), lFirst.text().startsWith("greeting=alice farewell=kp "));
		// Keeps only the "name=value" part of the session cookie, dropping attributes such as
		// Path.
		String lSession = lFirst.header("Set-Cookie").split(";")[0];
		String lAgain = Webapp.request("GET", cWebapp.url("/secure/probe"), null, "Authorization", lLogin, "Cookie", lSession).text();
		// No cookie is sent, so this request gets a new session.
		String lOtherSession = Webapp.request("GET", cWebapp.url("/secure/probe"), null, "Authorization", lLogin).text();
		assertEquals(lFirst.text(), lAgain);
		// Same session gives the same hash and so the same text; a new session gives another
		// pooled object.
		assertNotEquals(lFirst.text(), lOtherSession);
	}

	@Test
	public void configurationFilterBindsAConfiguration() throws Exception
	{
		String lText = Webapp.request("GET", cWebapp.url("/config/probe"), null).text();
		// With no system name set, the identifiers read system=null, application=kp and
		// user=anonymous.
		assertTrue(lText, lText.startsWith("cfg identifiers={system=null, application=kp, user=anonymous}"));
		assertTrue(lText, lText.contains("kp.properties]"));
	}

	@Test
	public void configurationFilterWithHostAndPortKeepsEachRequestsHostWhileAnotherComes() throws Exception
	{
		FutureTask<String> lFirst = new FutureTask<String>(new Callable<String>()
		{
			public String call() throws Exception
			{
				return Webapp.request("GET", cWebapp.url("/hostandport/probe?wait"), null).text();
			}
		});
		new Thread(lFirst).start();
		// Waits until the first request is parked inside Probe before sending the second.
		assertTrue(cArrived.await(10, TimeUnit.SECONDS));
		String lSecond = Webapp.request("GET", cWebapp.url("/hostandport/probe").replace("localhost", "127.0.0.1"), null).text();
		// The first request is released only after the second has answered, so its bound host must
		// survive the other request.
		cRelease.countDown();
		assertTrue(lSecond, lSecond.contains("host=127.0.0.1"));
		// get() blocks until the first request has finished.
		assertTrue(lFirst.get(), lFirst.get().contains("host=localhost, port=" + cWebapp.port()));
	}
}
