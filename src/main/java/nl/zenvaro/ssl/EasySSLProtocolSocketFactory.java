package nl.zenvaro.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.log4j.Logger;

/**	Socket factory for commons-httpclient whose SSL sockets accept the server's certificate, even when it is self-signed
 *	@version $Revision: 1.1 $
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
	/**	Sourcecode version information */
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**	Logger */
	static Logger log4j = Log4jUtil.createLogger();

	/** The socket factory of an SSL context that trusts every certificate */
	private final SSLSocketFactory iSSLSocketFactory;

	/**	Constructor
	 */
	public EasySSLProtocolSocketFactory()
	{
		try
		{
			SSLContext lSSLContext = SSLContext.getInstance("TLS");
			lSSLContext.init(null, new TrustManager[] { new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType)
				{
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType)
				{
					if (log4j.isDebugEnabled())	log4j.debug("Accepting server certificate " + chain[0].getSubjectX500Principal());
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			} }, null);
			this.iSSLSocketFactory = lSSLContext.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("Cannot create SSL context", e);
		}
	}

	/**	@see SecureProtocolSocketFactory#createSocket(Socket, String, int, boolean)
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return this.iSSLSocketFactory.createSocket(socket, host, port, autoClose);
	}

	/**	@see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(String, int)
	 */
	public Socket createSocket(String host, int port) throws IOException
	{
		return this.iSSLSocketFactory.createSocket(host, port);
	}

	/**	@see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(String, int, InetAddress, int)
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return this.iSSLSocketFactory.createSocket(host, port, localAddress, localPort);
	}

	/**	Connects within the connection timeout of the parameters, when one is set
	 *	@see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(String, int, InetAddress, int, HttpConnectionParams)
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException
	{
		int lTimeout = params.getConnectionTimeout();
		if (lTimeout == 0)	return createSocket(host, port, localAddress, localPort);
		Socket lSocket = this.iSSLSocketFactory.createSocket();
		lSocket.bind(new InetSocketAddress(localAddress, localPort));
		lSocket.connect(new InetSocketAddress(host, port), lTimeout);
		return lSocket;
	}
}
