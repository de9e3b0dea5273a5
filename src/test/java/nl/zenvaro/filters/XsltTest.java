/*
 * Boots one Webapp for the whole class, with Probe at /data/probe, and sends GET and POST requests
 * to XsltServlet at /xslt and to files under /data. Each test checks status, Content-Type and body
 * of the transformed answer, so the XSLT files and data files of src/main/webapp are part of what
 * is tested.
 */
package nl.zenvaro.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.Webapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**	XsltServlet, XsltFilter and XsltfoFilter with the XSLT and data files of the webapp */
public class XsltTest
{
	/**
	 * Shared by every test; started once before them and stopped once after them.
	 */
	static Webapp cWebapp;

	/**	Writes XML through its writer, with an XSLT parameter for XsltFilter; with "intl" it writes non-ASCII text,
	 *	with "stream" as UTF-8 bytes through its output stream */
	@SuppressWarnings("serial")
	static class Probe extends HttpServlet
	{
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			// Only this request carries the parameter; the
			// xsltFilterPassesTheParametersOfSetParameter test expects it as the page title.
			XsltFilter.setParameter(request, "title", "Set by the servlet");
			String lXml = "<probe>written" + (request.getParameter("intl") == null ? "" : " " + INTL) + "</probe>";
			// Both the writer and the output stream are used, so the filter sees text and raw
			// bytes.
			if (request.getParameter("stream") == null)	response.getWriter().print(lXml);
			else	response.getOutputStream().write(lXml.getBytes("UTF-8"));
		}
	}

	/**
	 * Each of its six characters needs two bytes in UTF-8, twelve in all, so a length counted in
	 * characters would be too short.
	 */
	static final String INTL = "\u043f\u0440\u0438\u0432\u0435\u0442";

	@BeforeClass
	public static void start() throws Exception
	{
		cWebapp = new Webapp().servlet(new Probe(), "/data/probe").start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		cWebapp.iServer.stop();
	}

	@Test
	public void xsltServletTransformsTheDataWithTheXsltOfApp() throws Exception
	{
		Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/xslt?app=hello"), null);
		assertTrue(lAnswer.header("Content-Type").startsWith("text/html"));
		assertTrue(lAnswer.text(), lAnswer.text().contains("<h1>Hello from KpServletsAndFilters</h1>"));
	}

	@Test
	public void xsltServletRefusesAnAppOutsideItsFolderAndAMissingXslt() throws Exception
	{
		// The "../" leaves the XSLT folder, so the servlet must refuse it; an absent file must
		// also give 500 with its name.
		Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/xslt?app=../xslt/hello"), null);
		assertEquals(500, lAnswer.status);
		assertTrue(lAnswer.text().contains("invalid app parameter"));
		lAnswer = Webapp.request("GET", cWebapp.url("/xslt?app=absent"), null);
		assertEquals(500, lAnswer.status);
		assertTrue(lAnswer.text().contains("absent.xslt does not exist"));
	}

	@Test
	public void xsltFilterTransformsAStaticFileWithTheDefaultXslt() throws Exception
	{
		// Sent first so the following request shows that a parameter from setParameter does not
		// carry over: the default title must appear.
		Webapp.request("GET", cWebapp.url("/data/probe"), null);	// its title parameter is for its own request only
		Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/data/hello.xml"), null);
		assertTrue(lAnswer.header("Content-Type").startsWith("text/html"));
		assertTrue(lAnswer.text(), lAnswer.text().contains("<title>XsltFilter</title>"));
		assertTrue(lAnswer.text(), lAnswer.text().contains("<p>Hello from KpServletsAndFilters</p>"));
	}

	@Test
	public void xsltFilterPassesTheParametersOfSetParameter() throws Exception
	{
		String lText = Webapp.request("GET", cWebapp.url("/data/probe"), null).text();
		assertTrue(lText, lText.contains("<title>Set by the servlet</title>"));
		assertTrue(lText, lText.contains("<p>written</p>"));
	}

	@Test
	public void xsltFilterKeepsNonAsciiTextWrittenAsTextOrAsBytesWithItsLength() throws Exception
	{
		// Runs once through the writer and once through the output stream; the trimmed ending
		// checks that the whole body arrived.
		for (String lQuery : new String[] { "?intl", "?intl&stream" })
		{
			Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/data/probe" + lQuery), null);
			assertEquals("text/html;charset=UTF-8", lAnswer.header("Content-Type"));
			// Decoded as UTF-8 here, as text() reads ISO-8859-1.
			String lText = new String(lAnswer.body, "UTF-8");
			assertTrue(lText, lText.contains("<p>written " + INTL + "</p>"));
			assertTrue(lText, lText.trim().endsWith("</html>"));
		}
		String lPlain = new String(Webapp.request("GET", cWebapp.url("/data/probe?intl&xslfo=plain"), null).body, "UTF-8");
		assertTrue(lPlain, lPlain.contains("written " + INTL));
	}

	@Test
	public void xsltfoFilterRendersTheXslFoThatTheRuleChoseAsPdfAndPng() throws Exception
	{
		Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/data/hello.xml?xslfo=pdf"), null);
		assertTrue(lAnswer.header("Content-Type").startsWith("application/pdf"));
		assertTrue(lAnswer.text().startsWith("%PDF"));
		lAnswer = Webapp.request("GET", cWebapp.url("/data/hello.xml?xslfo=png"), null);
		assertTrue(lAnswer.header("Content-Type").startsWith("image/png"));
		assertTrue(lAnswer.text().startsWith("\u0089PNG"));
	}

	@Test
	public void xsltfoFilterRefusesAPost() throws Exception
	{
		// An empty body still makes it a POST, which the filter must answer with 500.
		Webapp.Answer lAnswer = Webapp.request("POST", cWebapp.url("/data/hello.xml?xslfo=pdf"), "");
		assertEquals(500, lAnswer.status);
		assertTrue(lAnswer.text().contains("We only do GET"));
	}
}
