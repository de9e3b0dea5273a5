/*
 * Checks ForwardServlet and ForwardServlet2 against two local target servers, one over plain HTTP
 * and one over HTTPS, both served by the same handler. The web app's rules in kp.properties
 * rewrite the port, host, context path and servlet path, so each forwarded request lands on a
 * target. Each test sends a request through the web app, then inspects the handler's record of
 * what arrived (cReceived, cReceivedBody) and the answer the client got. A second ForwardServlet
 * named "noend" reads its own rule keys. Because the shared fields hold only the last exchange,
 * the tests cannot run at the same time.
 */
package nl.zenvaro.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import nl.zenvaro.Webapp;
import nl.zenvaro.ssl.EasySSLProtocolSocketFactory;
import nl.zenvaro.util.IOUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

/**	ForwardServlet and ForwardServlet2 forwarding to a target on this machine, over HTTP and HTTPS */
public class ForwardTest
{
	static Webapp cWebapp;
	static HttpServer cTarget;
	static HttpsServer cSecureTarget;
	/** The last request the targets received */
	static volatile HttpExchange cReceived;
	/**
	 * The body is decoded as ISO-8859-1 so each byte maps to one char and a form body comes back
	 * exactly as sent.
	 */
	static volatile String cReceivedBody;

	/**	Remembers the request and answers "target <method> <uri>", gzipped for a path with "gzip", with 404 for a path with "missing" */
	static HttpHandler cHandler = new HttpHandler()
	{
		public void handle(HttpExchange exchange) throws IOException
		{
			// The body is stored before the exchange, so once cReceived is seen, cReceivedBody is
			// already in place.
			cReceivedBody = new String(IOUtil.toByteArray(exchange.getRequestBody()), "ISO-8859-1");
			cReceived = exchange;
			// The body echoes the method and URI the target saw, for example "target GET
			// /ctx/target/x?a=1&added=yes".
			byte[] lBody = ("target " + exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes("ISO-8859-1");
			if (exchange.getRequestURI().getPath().contains("gzip"))
			{
				ByteArrayOutputStream lGzipped = new ByteArrayOutputStream();
				IOUtil.copy(new ByteArrayInputStream(lBody), new GZIPOutputStream(lGzipped));
				lBody = lGzipped.toByteArray();
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			exchange.getResponseHeaders().add("X-Target", "answered");
			// Two values under one name let tests check that both copies of a repeated header are
			// passed through.
			exchange.getResponseHeaders().add("Values", "1");
			exchange.getResponseHeaders().add("Values", "2");
			// 203 rather than 200 proves the status came from the target; a path with "missing"
			// gets 404. The length given must equal the bytes written next.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 203, lBody.length);
			OutputStream lOut = exchange.getResponseBody();
			lOut.write(lBody);
			lOut.close();
		}
	};

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port; the real one is read back with
		// getAddress().getPort() in the rules.
		cTarget = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cTarget.createContext("/", cHandler);
		cTarget.start();

		KeyStore lKeyStore = KeyStore.getInstance("JKS");
		// The keystore path is relative, so the tests must run with the project root as working
		// directory.
		lKeyStore.load(new FileInputStream("src/test/resources/keystore.jks"), "changeit".toCharArray());
		KeyManagerFactory lKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		lKeyManagerFactory.init(lKeyStore, "changeit".toCharArray());
		SSLContext lSSLContext = SSLContext.getInstance("TLS");
		// Only the server key matters here, so the default trust managers and random source are
		// used.
		lSSLContext.init(lKeyManagerFactory.getKeyManagers(), null, null);
		cSecureTarget = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cSecureTarget.setHttpsConfigurator(new HttpsConfigurator(lSSLContext));
		cSecureTarget.createContext("/", cHandler);
		cSecureTarget.start();

		//	a ForwardServlet of its own rules, "noend.rule<N>", that have a gap and no end marker
		cWebapp = new Webapp();
		ServletHolder lNoEnd = new ServletHolder(new ForwardServlet());
		// The instance name "noend" makes this servlet read the keys that carry ".noend." in the
		// rule properties below.
		lNoEnd.setInitParameter("ConfigurationProperties.InstanceName", "noend");
		cWebapp.iContext.addServlet(lNoEnd, "/forward/noend/*");
		cWebapp.start();
		String lRule = "nl.zenvaro.servlets.ForwardServlet.rule";
		Webapp.conf("kp.properties", ""
				+ lRule + "1=RegExp\n" + lRule + "1.context=Port\n" + lRule + "1.match=^" + cWebapp.port() + "$\n" + lRule + "1.replace=" + cTarget.getAddress().getPort() + "\n"
				+ lRule + "2=RegExp\n" + lRule + "2.context=Port\n" + lRule + "2.match=^" + cWebapp.sslPort() + "$\n" + lRule + "2.replace=" + cSecureTarget.getAddress().getPort() + "\n"
				+ lRule + "3=RegExp\n" + lRule + "3.context=Host\n" + lRule + "3.match=^localhost$\n" + lRule + "3.replace=127.0.0.1\n"
				+ lRule + "4=RegExp\n" + lRule + "4.context=ContextPath\n" + lRule + "4.match=^/kp$\n" + lRule + "4.replace=/ctx\n"
				+ lRule + "5=RegExp\n" + lRule + "5.context=ServletPath\n" + lRule + "5.match=^/forward/\n" + lRule + "5.replace=/target/\n"
				+ lRule + "6=AddParameter\n" + lRule + "6.name=added\n" + lRule + "6.value=yes\n"
				+ lRule + "7=SetHeader\n" + lRule + "7.name=X-Rule\n" + lRule + "7.value=set\n"
				+ lRule + "8=RemoveHeader\n" + lRule + "8.name=X-Remove\n"
				+ lRule + "9=end\n"
				+ "nl.zenvaro.servlets.ForwardServlet.noend.rule1=RegExp\nnl.zenvaro.servlets.ForwardServlet.noend.rule1.context=Port\n"
				+ "nl.zenvaro.servlets.ForwardServlet.noend.rule1.match=^" + cWebapp.port() + "$\nnl.zenvaro.servlets.ForwardServlet.noend.rule1.replace=" + cTarget.getAddress().getPort() + "\n"
				+ "nl.zenvaro.servlets.ForwardServlet.noend.rule3=RegExp\nnl.zenvaro.servlets.ForwardServlet.noend.rule3.context=Host\n"
				+ "nl.zenvaro.servlets.ForwardServlet.noend.rule3.match=^localhost$\nnl.zenvaro.servlets.ForwardServlet.noend.rule3.replace=127.0.0.1\n"
				+ "nl.zenvaro.servlets.ForwardServlet2.rule1.match=http://localhost:" + cWebapp.port() + "/kp/forward2/\n"
				+ "nl.zenvaro.servlets.ForwardServlet2.rule1.replace=http://127.0.0.1:" + cTarget.getAddress().getPort() + "/target2/\n"
				+ "nl.zenvaro.servlets.ForwardServlet2.rule2=end\n");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		cWebapp.iServer.stop();
		// stop(0) closes the targets without waiting for open exchanges.
		cTarget.stop(0);
		cSecureTarget.stop(0);
	}

	@Test
	public void forwardServletForwardsAGetWithItsRulesApplied() throws Exception
	{
		// X-Remove is sent so rule 8 can drop it, and X-Kept shows that other headers pass
		// through.
		Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/forward/x?a=1"), null, "X-Remove", "r", "X-Kept", "k");
		assertEquals("GET", cReceived.getRequestMethod());
		assertEquals("/ctx/target/x?a=1&added=yes", cReceived.getRequestURI().toString());
		assertEquals("set", cReceived.getRequestHeaders().getFirst("X-Rule"));
		assertEquals("k", cReceived.getRequestHeaders().getFirst("X-Kept"));
		assertNull(cReceived.getRequestHeaders().getFirst("X-Remove"));
		assertEquals(203, lAnswer.status);
		assertEquals("answered", lAnswer.header("X-Target"));
		// Compared as sets because the order of the repeated values is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("1", "2")), new HashSet<String>(lAnswer.connection.getHeaderFields().get("Values")));
		assertEquals("target GET /ctx/target/x?a=1&added=yes", lAnswer.text());
	}

	/**
	 * The timeout makes a servlet that keeps looking for further rules fail the test instead of
	 * hanging it.
	 */
	@Test(timeout = 20000)
	public void forwardServletReadsRulesPastAGapAndWithoutAnEndMarker() throws Exception
	{
		// Only the port and host rules apply to noend, so the target sees the unchanged
		// /kp/forward/noend/x.
		assertEquals("target GET /kp/forward/noend/x", Webapp.request("GET", cWebapp.url("/forward/noend/x"), null).text());
	}

	@Test
	public void forwardServletPostsTheFormParametersWithTheAddedOnes() throws Exception
	{
		Webapp.request("POST", cWebapp.url("/forward/form"), "a=1", "Content-Type", "application/x-www-form-urlencoded");
		assertEquals("POST", cReceived.getRequestMethod());
		// For a POST the added parameter goes into the body, not the query, so the URI has no
		// query.
		assertEquals("/ctx/target/form", cReceived.getRequestURI().toString());
		assertEquals("a=1&added=yes", cReceivedBody);
	}

	@Test
	public void forwardServletDecompressesAGzippedAnswer() throws Exception
	{
		Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/forward/gzip"), null);
		// Readable text, with no Content-Encoding header, means the servlet unpacked the gzip body
		// and dropped the header.
		assertEquals("target GET /ctx/target/gzip?added=yes", lAnswer.text());
		assertNull(lAnswer.header("Content-Encoding"));
	}

	@Test
	public void forwardServletForwardsASecureRequestToATargetWithASelfSignedCertificate() throws Exception
	{
		HttpClient lHttpClient = new HttpClient();
		// Connects to the web app's SSL port, which rule 2 sends on to the HTTPS target.
		lHttpClient.getHostConfiguration().setHost("localhost", cWebapp.sslPort(), new Protocol("https", new EasySSLProtocolSocketFactory(), 443));
		GetMethod lGetMethod = new GetMethod("/kp/forward/secure");
		assertEquals(203, lHttpClient.executeMethod(lGetMethod));
		assertEquals("target GET /ctx/target/secure?added=yes", lGetMethod.getResponseBodyAsString());
		// An HttpsExchange shows the target got the request over TLS.
		assertTrue(cReceived instanceof HttpsExchange);
	}

	@Test
	public void forwardServlet2ForwardsAGetAsAGetAndAPostWithItsBody() throws Exception
	{
		Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/forward2/y?b=2"), null);
		assertEquals("GET", cReceived.getRequestMethod());
		assertEquals(203, lAnswer.status);
		assertEquals("target GET /target2/y?b=2", lAnswer.text());
		assertEquals(new HashSet<String>(Arrays.asList("1", "2")), new HashSet<String>(lAnswer.connection.getHeaderFields().get("Values")));
		assertNull("no session for the log context", lAnswer.header("Set-Cookie"));

		// The POST body must reach the target unchanged and add nothing to the URI.
		lAnswer = Webapp.request("POST", cWebapp.url("/forward2/y"), "a=1&b=two", "Content-Type", "application/x-www-form-urlencoded");
		assertEquals("target POST /target2/y", lAnswer.text());
		assertEquals("a=1&b=two", cReceivedBody);
	}

	@Test
	public void forwardServlet2ForwardsAnErrorAnswerWithItsBody() throws Exception
	{
		// An error status from the target must reach the client together with its body.
		Webapp.Answer lAnswer = Webapp.request("GET", cWebapp.url("/forward2/missing"), null);
		assertEquals(404, lAnswer.status);
		assertEquals("target GET /target2/missing", lAnswer.text());
	}
}
