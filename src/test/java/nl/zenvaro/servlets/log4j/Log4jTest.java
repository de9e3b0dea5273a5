/*
 * Checks the log4j listener, servlet and filter. The tests run in name order because each changes
 * global log4j state that the next one sees. start writes log4j_kp.properties before the app
 * starts, so the listener can read it at startup. The servlet test then shows the form and posts
 * new configurations. The last test swaps the server's handler for a new context with only the
 * filter and the servlet.
 */
package nl.zenvaro.servlets.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import nl.zenvaro.Webapp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**	The log4j jobs: the listener's start, the servlet's page and form, the filter when it starts first */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Log4jTest
{
	static Webapp cWebapp;

	@BeforeClass
	public static void start() throws Exception
	{
		cWebapp = new Webapp();
		// Setting kp.listener to ERROR is the marker test a looks for; the file is written before
		// start so the listener finds it.
		Webapp.conf("log4j_kp.properties", "log4j.rootLogger=INFO, out\nlog4j.appender.out=org.apache.log4j.ConsoleAppender\nlog4j.appender.out.layout=org.apache.log4j.SimpleLayout\nlog4j.logger.kp.listener=ERROR\n");
		cWebapp.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		cWebapp.iServer.stop();
	}

	@Test
	public void a_listenerConfiguresFromTheAdditionalPath()
	{
		// ERROR is expected only if the listener read the extra file when the app started.
		assertEquals(Level.ERROR, Logger.getLogger("kp.listener").getLevel());
	}

	@Test
	public void b_getAnswersThePageWithTheForm() throws Exception
	{
		Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/log4j"), null);
		assertEquals(200, lAnswer.status);
		assertTrue(lAnswer.text(), lAnswer.text().contains("Active configuration: "));
		// The textarea name "configfile" is the form field that post fills in.
		assertTrue(lAnswer.text().contains("<textarea name=\"configfile\">"));
	}

	@Test
	public void c_postReconfiguresFromPropertiesAndFromXml() throws Exception
	{
		// First a properties text, then an XML one, both through the same form field.
		Webapp.Answer lAnswer = post("log4j.rootLogger=INFO\nlog4j.logger.kp.post=WARN\n");
		assertTrue(lAnswer.text(), lAnswer.text().contains("Log4J reinitialized"));
		assertEquals(Level.WARN, Logger.getLogger("kp.post").getLevel());

		post("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\"><logger name=\"kp.post\"><level value=\"fatal\"/></logger></log4j:configuration>");
		assertEquals(Level.FATAL, Logger.getLogger("kp.post").getLevel());
	}

	private static Webapp.Answer post(String configfile) throws Exception
	{
		// URL-encoding is needed because the configuration holds newlines, '=', '<' and quotes.
		return Webapp.request("POST", cWebapp.url("/log4j"), "configfile=" + URLEncoder.encode(configfile, "UTF-8"), "Content-Type", "application/x-www-form-urlencoded");
	}

	@Test
	public void d_filterStartingFirstConfiguresAndDisables() throws Exception
	{
		Webapp.conf("filter.properties", "log4j.rootLogger=INFO\nlog4j.logger.kp.filter=WARN\n");
		ServletContextHandler lContext = new ServletContextHandler();
		FilterHolder lFilterHolder = lContext.addFilter(Log4jFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		lFilterHolder.setInitParameter("log4j.properties", "target/test-conf/filter.properties");
		lFilterHolder.setInitParameter("disabled", "true");
		// Init order 1 loads the servlet when the context starts.
		lContext.addServlet(Log4jServlet.class, "/log4j").setInitOrder(1);
		// The server is stopped before its handler is swapped and then restarted, so the new
		// context's filter and servlet are started.
		cWebapp.iServer.stop();
		cWebapp.iServer.setHandler(lContext);
		cWebapp.iServer.start();
		// The attribute is expected once the filter has started first and done the setup.
		assertNotNull(lContext.getServletContext().getAttribute(InitServlet.SERVLETCONTEXTID_INITIALIZED));
		assertEquals(Level.WARN, Logger.getLogger("kp.filter").getLevel());
		// With disabled=true the root logger is expected OFF, while kp.filter keeps WARN from the
		// file.
		assertEquals(Level.OFF, Logger.getRootLogger().getLevel());
	}
}
