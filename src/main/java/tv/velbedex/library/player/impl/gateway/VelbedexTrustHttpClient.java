/*
 * Builds an Apache HTTP client whose HTTPS connections are checked against a BKS trust store
 * loaded from the bytes in RGWBKS.DATA, with strict hostname matching. The constructor prepares
 * the SSL socket factory first, and the connection manager override later registers it for the
 * "https" scheme next to plain "http".
 */
package tv.velbedex.library.player.impl.gateway;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

import tv.velbedex.utils.XorCodec;

public class VelbedexTrustHttpClient extends DefaultHttpClient
{
    private SSLSocketFactory mSSLSocketFactory;
    
    public VelbedexTrustHttpClient() throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException
    {
        KeyStore trusted = KeyStore.getInstance("BKS");
        
        // The store is read from an in-memory byte array, so no file is needed; the stream is
        // closed in the finally block whether or not loading succeeds.
        InputStream in = new ByteArrayInputStream(RGWBKS.DATA);
        try {
        	byte[] buff = XorCodec.xorBytes(XorCodec.hexToBytes("9cc78a888dbea8ad9ecdaab4"), 255);
            trusted.load(in, new String(buff).toCharArray());
        } catch(Exception e) {
        } finally {
            try {
                in.close();
            } catch(IOException ioe) {
            }
        }
        
        // The loaded store is passed to the factory as its trust store, the set of certificates
        // that server chains are validated against.
        mSSLSocketFactory = new SSLSocketFactory(trusted);
        mSSLSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);    
    }
    
    @Override
    protected ClientConnectionManager createClientConnectionManager()
    {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", mSSLSocketFactory, 443));
        // The registry only works if mSSLSocketFactory was already set by the constructor; a
        // single-connection manager serves one connection at a time.
        return new SingleClientConnManager(getParams(), registry);
    }
}
