/*
 * Sends AMF gateway calls over HTTP with Apache HttpClient and turns each response body into an
 * AmfObject. A POST carries the bytes from the inherited buildRequestData as application/x-amf,
 * and a GET fetches a URI. sendRequest checks that a response and entity exist and that the status
 * is 200. parseResponse reads the body fully and hands the bytes to the inherited parser. The
 * asynchronous variants run the blocking calls on a cached thread pool. All instances share two
 * static clients: a plain one built at class load and an https one built lazily under the class
 * lock, which also runs a one-time probe request.
 */
package tv.velbedex.library.player.impl.gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.impl.rtmp.AmfMessage;
import tv.velbedex.library.player.impl.rtmp.AmfObject;

class ApacheGatewayClient extends GatewayClient {
	private static final Logger logger = LoggerFactory.getLogger(ApacheGatewayClient.class);

	/***
	 * Message of the SSLPeerUnverifiedException thrown when the server certificate is not trusted.
	 */
	private static final String NOT_TRUSTED_CERT_MESSAGE = "No peer certificate";
	/**
	 * Size of the reusable array each read fills; a 40000-byte body takes three reads (16384,
	 * 16384, 7232).
	 */
	private static final int READ_BUFFER_SIZE = 16384;
	
	/**
	 * Becomes true when the probe gets any response or fails with the untrusted-certificate
	 * message. Any other IO failure leaves it false, so the next https client creation probes
	 * again.
	 */
	private static volatile boolean HTTPS_CHECKED = false;
	/**
	 * Read together with HTTPS_CHECKED; only when both are true does checkAndFixHttps replace the
	 * client with VelbedexTrustHttpClient.
	 */
	private static volatile boolean HTTPS_TRUST_VELBEDEX = false;
	/**
	 * Created lazily in getHttpClient(boolean) and read or written only inside the block
	 * synchronized on the class.
	 */
	private static DefaultHttpClient httpsClient;
		
	/**
	 * Built during class initialization with https=false, so loading the class never runs the
	 * https probe.
	 */
	private static final DefaultHttpClient httpClient = createHttpClient(false);
	
	/**
	 * Runs the asynchronous variants; a cached pool reuses an idle thread or starts a new one per
	 * concurrent call.
	 */
	private final Executor executor = Executors.newCachedThreadPool();

	@Override
	AmfObject post(String gatewayUrl, AmfMessage message) throws GatewayException {
		// The AMF function name labels every error message and log line for this call.
		String method = message.funcname;
		return parseResponse(method, sendRequest(getHttpClient(gatewayUrl), gatewayUrl, method, buildRequestData(message)));
	}

	@Override
	AmfObject get(URI uri) throws GatewayException {
		// The URI path serves as the label in error messages, since a GET has no AMF function
		// name.
		return parseResponse(uri.getPath(), sendRequest(getHttpClient(uri), uri));
	}

	@Override
	void post(final String gatewayUrl, final AmfMessage message, final OnGatewayResultListener listener) {
		// The listener is called on the pool thread. Only GatewayException is caught, so any other
		// exception ends the task without calling the listener.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onGatewayResult(post(gatewayUrl, message));
				} catch (GatewayException e) {
					listener.onGatewayException(e);
				}
			}
		});
	}

	@Override
	void get(final URI uri, final OnGatewayResultListener listener) {
		// Same pattern as the asynchronous post: the blocking get runs on a pool thread and its
		// outcome goes to the listener.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onGatewayResult(get(uri));
				} catch (GatewayException e) {
					listener.onGatewayException(e);
				}
			}
		});
	}
	
	private static DefaultHttpClient getHttpClient(String gatewayUrl) {
		return getHttpClient(gatewayUrl.startsWith("https"));
	}
	
	private static DefaultHttpClient getHttpClient(URI uri) {
		// Compares the scheme exactly; a URI without a scheme yields null here and throws
		// NullPointerException.
		return getHttpClient(uri.getScheme().equals("https"));
	}

	private static DefaultHttpClient getHttpClient(boolean https) {
		DefaultHttpClient httpClient;
		//use default http client on http:// and create separated client for all https:// connections
		if (https) {
			// The lock makes sure only one https client is created and that the probe in
			// checkAndFixHttps never runs twice at once.
			synchronized(ApacheGatewayClient.class) {
				if (httpsClient == null) {
					httpsClient = createHttpClient(true);
				}
				httpClient = httpsClient;
			}
		} else {
			httpClient = ApacheGatewayClient.httpClient;
		}
		return httpClient;
	}

	private static DefaultHttpClient createHttpClient(boolean https) {
		final HttpParams httpParams = new BasicHttpParams();

		// Both schemes are registered on every client, so the plain client can also open https
		// URLs with the default socket factory.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// A thread-safe connection manager lets the executor's threads use one shared client
		// concurrently.
		DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);

		setHttpParams(httpClient);
		if (https) {
			httpClient = checkAndFixHttps(httpClient);
			// Applied again because checkAndFixHttps may return a different client instance that
			// has its own params.
			setHttpParams(httpClient);
		}
		
		return httpClient;
	}
	
	private static void setHttpParams(DefaultHttpClient httpClient) {
		final HttpParams httpParams = httpClient.getParams();
		// Without Expect: 100-continue, the POST body is sent at once instead of after a server
		// go-ahead.
		HttpProtocolParams.setUseExpectContinue(httpParams, false);

		// 3 * 60000 = 180000 ms, so both connecting and waiting for data time out after three
		// minutes.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3 * 60000);
		HttpConnectionParams.setSoTimeout(httpParams, 3 * 60000);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	}

	private static DefaultHttpClient checkAndFixHttps(DefaultHttpClient httpClient) {
		// Re-registers https with strict hostname checking, replacing the scheme registered in
		// createHttpClient.
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(new StrictHostnameVerifier());
		
		final Scheme sch = new Scheme("https", socketFactory, 443);
		httpClient.getConnectionManager().getSchemeRegistry().register(sch);
		
		//also follow 301 and 302 redirects that the default handler rejects
		httpClient.setRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				// The parent's answer is kept and only widened. For example, a 302 to a POST,
				// which the parent refuses, becomes a redirect here.
				boolean isRedirect= super.isRedirectRequested(response, context);
				
				if (!isRedirect) {
					int responseCode = response.getStatusLine().getStatusCode();
					if (responseCode == HttpStatus.SC_MOVED_PERMANENTLY || responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
						isRedirect= true;
					}
				}
				return isRedirect;
			}
		});
		
		// Probes a fixed gateway URL once; the body is consumed so the pooled connection is
		// released.
		if (!HTTPS_CHECKED) {
			try {
				HttpResponse response = httpClient.execute(new HttpGet("https://rgw.acmestream.example/gateway.php"));
				HTTPS_CHECKED = true;
				response.getEntity().consumeContent();
			} catch (SSLPeerUnverifiedException e) {
				if (NOT_TRUSTED_CERT_MESSAGE.equals(e.getMessage())) {
					logger.error("server certificate is not trusted", e);
					HTTPS_CHECKED = true;
				}
			} catch (ClientProtocolException e) {
				logger.error("", e);
			} catch (IOException e) {
				logger.error("", e);
			}

			if (HTTPS_CHECKED) {
				logger.debug("https support checked successfully");
			} else {
				logger.error("unknown error, we need recheck");
			}
		}

		// If constructing the replacement client throws, the error is logged and the client
		// configured above is returned instead.
		if (HTTPS_CHECKED && HTTPS_TRUST_VELBEDEX) {
			logger.debug("enabling trust all https support");
			try {
				httpClient = new VelbedexTrustHttpClient();
			} catch (KeyManagementException e) {
				logger.error("", e);
			} catch (UnrecoverableKeyException e) {
				logger.error("", e);
			} catch (KeyStoreException e) {
				logger.error("", e);
			} catch (NoSuchAlgorithmException e) {
				logger.error("", e);
			}
		}
		return httpClient;
	}

	private static HttpEntity sendRequest(DefaultHttpClient httpClient, String gatewayUrl, String method, byte[] requestData) throws GatewayException {
		final HttpPost post = new HttpPost(gatewayUrl);
		final ByteArrayEntity entity = new ByteArrayEntity(requestData);
		post.setEntity(entity);
		// Marks the body as AMF so the gateway decodes the raw bytes from buildRequestData.
		post.addHeader("Content-Type", "application/x-amf");
		return sendRequest(httpClient, post, method);
	}

	private static HttpEntity sendRequest(DefaultHttpClient httpClient, URI uri) throws GatewayException {
		final HttpGet request = new HttpGet(uri);
		return sendRequest(httpClient, request, uri.getPath());
	}

	private static HttpEntity sendRequest(
			HttpClient httpClient, HttpUriRequest request, String method) throws GatewayException {

		// Keeps the caught exception so the GatewayException thrown below carries it as the cause.
		HttpResponse httpResponse = null;
		Exception executeException = null;
		try {
			httpResponse = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			logger.error("",e);
			executeException = e;
		} catch (UnknownHostException e) {
			logger.error("",e);
			executeException = e;
		} catch (IOException e) {
			logger.error("",e);
			executeException = e;
		} catch (IllegalArgumentException e) {
			logger.error("",e);
			executeException = e;
		}

		// The response is null only when execute threw one of the exceptions caught above.
		if (httpResponse == null) {
			String msg = String.format("[%s] HTTP response is null.", method);
			logger.error(msg);
			throw new GatewayException(msg, GatewayErrorCode.COMMUNICATION_ERROR, executeException);
		}

		StatusLine statusLine = httpResponse.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		logger.debug("Response status line/code: {}/{}", statusLine, statusCode);

		HttpEntity entity = httpResponse.getEntity();
		if (entity == null) {
			String message = String.format("[%s] Entity is null", method);
			logger.error(message);
			throw new GatewayException(message, GatewayErrorCode.COMMUNICATION_ERROR, null);
		}
		
		// A non-200 body is consumed to free the connection before throwing; a 404 gives "[label]
		// Illegal status code 404...". A 200 entity is returned unread, and parseResponse must
		// consume it.
		if (statusCode != HttpStatus.SC_OK) {
			String message = String.format("[%s] Illegal status code %d. call() returning with success=false.", method, statusCode);
			logger.error(message);
			try {
				entity.consumeContent();
			} catch (IOException e) {
				logger.error("", e);
			}
			throw new GatewayException(message, GatewayErrorCode.COMMUNICATION_ERROR, null);
		}
		
		return entity;
	}

	private static AmfObject parseResponse(String method, HttpEntity entity) throws GatewayException {
		// A length of -1 means the server sent no length, for example a chunked body. That case
		// only logs a warning and is read anyway, while 0 is rejected.
		long contentLength = entity.getContentLength();
		logger.debug("Content length: {}", contentLength);

		if (contentLength == 0) {
			String msg = String.format("[%s] HTTP response length is zero.", method);
			logger.error(msg);
			throw new GatewayException(msg, GatewayErrorCode.COMMUNICATION_ERROR, null);
		}

		if (contentLength<0) {
			logger.warn("HTTP response content length: {}", contentLength);
		}

		// Stays null if reading fails, and the null is then passed on to the inherited byte
		// parser.
		byte[] responseData = null;
		try {
			byte[] readBuff = new byte[READ_BUFFER_SIZE];
			InputStream contentStream = entity.getContent();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			int readBytes;
			// Copies chunks until read returns -1 at end of stream.
			while ((readBytes = contentStream.read(readBuff, 0, READ_BUFFER_SIZE)) != -1) {
				baos.write(readBuff, 0, readBytes);
			}
			responseData = baos.toByteArray();
			baos.close();
			contentStream.close();
		} catch (IllegalStateException e) {
			logger.error("", e);
		} catch (IOException e) {
			logger.error("", e);
		}
		
		try {
			// Consuming the entity after reading releases the connection back to the manager even
			// when reading failed.
			entity.consumeContent();
		} catch (IOException e) {
			//nothing to do with an exception
			logger.error("", e);
		}

		// Decoding the bytes into an AmfObject is left to the inherited parseResponse(String,
		// byte[]).
		return parseResponse(method, responseData);
	}
}
