package nl.zenvaro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;

import nl.zenvaro.util.IOUtil;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**	Test helper: boots src/main/webapp from its web.xml in Jetty 8 on free ports of this machine (HTTP and HTTPS),
 *	with the settings folder target/test-conf emptied for the test, and sends requests to it.
 */
public class Webapp
{
	/**
	 * This path is relative to the working directory, as are the webapp, descriptor and keystore
	 * paths below, so the tests must run from the project root.
	 */
	public static final File CONF = new File("target/test-conf");

	public final Server iServer = new Server();
	public final WebAppContext iContext = new WebAppContext("src/main/webapp", "/kp");
	private final SelectChannelConnector iConnector = new SelectChannelConnector();
	private final SslSelectChannelConnector iSslConnector;

	public Webapp()
	{
		CONF.mkdirs();
		// Files left by an earlier test class are removed so they cannot leak into this one. Only
		// files directly inside are removed; a non-empty subfolder stays, since delete fails on
		// it.
		for (File lFile : CONF.listFiles())	lFile.delete();
		this.iContext.setOverrideDescriptor("src/test/resources/override-web.xml");
		// The parent, the test classpath, loads classes first, so the webapp and the test share
		// classes and static state. Log levels, statics and filter classes seen by the tests
		// depend on this.
		this.iContext.setParentLoaderPriority(true);
		this.iServer.addBean(new HashLoginService("KpRealm", "src/main/jetty/realm.properties"));
		SslContextFactory lSslContextFactory = new SslContextFactory("src/test/resources/keystore.jks");
		lSslContextFactory.setKeyStorePassword("changeit");
		this.iSslConnector = new SslSelectChannelConnector(lSslContextFactory);
		// The connectors are given no port and bind a free one at start, so port() and sslPort()
		// are meaningful only after start().
		this.iConnector.setHost("localhost");
		this.iSslConnector.setHost("localhost");
		this.iServer.addConnector(this.iConnector);
		this.iServer.addConnector(this.iSslConnector);
		this.iServer.setHandler(this.iContext);
	}

	/**	Adds a servlet of the test beside those of web.xml */
	public Webapp servlet(HttpServlet servlet, String path)
	{
		this.iContext.addServlet(new ServletHolder(servlet), path);
		return this;
	}

	public Webapp start() throws Exception
	{
		this.iServer.start();
		return this;
	}

	public int port()
	{
		return this.iConnector.getLocalPort();
	}

	public int sslPort()
	{
		return this.iSslConnector.getLocalPort();
	}

	public String url(String path)
	{
		return "http://localhost:" + port() + "/kp" + path;
	}

	/**	Writes a file into the settings folder */
	public static void conf(String name, String content) throws IOException
	{
		// ISO-8859-1 writes one byte per character, the encoding that Properties.load(InputStream)
		// reads.
		Files.write(new File(CONF, name).toPath(), content.getBytes("ISO-8859-1"));
	}

	/**	Sends a request; headers are given as name, value, name, value, ...
	 *	@return its status, headers and body
	 */
	public static Answer request(String method, String url, String body, String... headers) throws IOException
	{
		HttpURLConnection lConnection = (HttpURLConnection) new URL(url).openConnection();
		lConnection.setRequestMethod(method);
		// Headers must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2)	lConnection.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			lConnection.setDoOutput(true);
			lConnection.getOutputStream().write(body.getBytes("ISO-8859-1"));
		}
		return new Answer(lConnection);
	}

	/**	An answer: status, headers and body */
	public static class Answer
	{
		public final HttpURLConnection connection;
		public final int status;
		public final byte[] body;

		Answer(HttpURLConnection connection) throws IOException
		{
			this.connection = connection;
			this.status = connection.getResponseCode();
			// For a status of 400 or more getInputStream throws, so the body comes from
			// getErrorStream. That stream is null when there is no body, which gives an empty
			// array.
			InputStream lIn = this.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			this.body = lIn == null ? new byte[0] : IOUtil.toByteArray(lIn);
		}

		/**
		 * ISO-8859-1 maps each byte to one char, so binary signatures compare exactly; UTF-8 text
		 * must be decoded from body.
		 */
		public String text() throws IOException
		{
			return new String(this.body, "ISO-8859-1");
		}

		public String header(String name)
		{
			return this.connection.getHeaderField(name);
		}
	}

}
