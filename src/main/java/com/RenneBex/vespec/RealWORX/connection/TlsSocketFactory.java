/*
 * An HttpClient SSLSocketFactory whose sockets come from its own SSLContext rather than the
 * superclass's. That context trusts what the given KeyStore's TrustManagerFactory accepts. Both
 * createSocket overloads enable only TLSv1.2.
 */
package com.RenneBex.vespec.RealWORX.connection;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory{
    /**
     * Initialized after super(truststore) and before the constructor body. getInstance can throw
     * NoSuchAlgorithmException, which the constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // set up TrustManagers backed by the given truststore (platform default if null)
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);

        // Passing no key managers means no client certificate is offered, and a null SecureRandom
        // uses the default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket() throws IOException {
    	final SSLSocket soc = (SSLSocket)sslContext.getSocketFactory().createSocket();
    	// A server without TLSv1.2 fails the handshake.
    	soc.setEnabledProtocols(new String[]{"TLSv1.2"});
        return soc;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
    	// Layers TLS over an already connected socket. autoClose decides whether closing the TLS
    	// socket also closes the underlying one.
    	SSLSocket soc = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
                host, port, autoClose);
    	soc.setEnabledProtocols(new String[]{"TLSv1.2"});
        return soc;
    }
}
