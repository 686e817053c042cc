/*
 * Builds one TLS socket factory from a keystore file when the object is made, and reuses it for
 * every request. The keystore gives both the client's key and the certificates trusted for the
 * server. Each sendHTTPSCommand call opens a new connection on that factory, can accept any
 * hostname, and reads the whole body. Security exceptions from the setup are rethrown as
 * IOException.
 */
package com.solletor.securestore.bw;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sends HTTPS requests with the client certificate from a keystore. The same keystore holds the
 * certificates trusted for the server.
 */
public class SecureStoreHTTPS {
    /**
     * Set once by the constructor and shared by every request made through this object.
     */
    private SSLSocketFactory socketFactory;

    public SecureStoreHTTPS(String keystoreFilename, String keystorePassword)
            throws IOException {
        char[] password = keystorePassword.toCharArray();
        try (InputStream in = new FileInputStream(keystoreFilename)) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Throws IOException for a wrong password or damaged file before any factory is built.
            keystore.load(in, password);

            KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password also unlocks the private key, so the key entry must use the same
            // password as the store.
            kmf.init(keystore, password);
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust comes from this same file, so the server's certificate or its issuer must be
            // in it or the handshake fails.
            tmf.init(keystore);

            SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider use its default source.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            socketFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Requests https://host + command and returns the body. A connection that fails throws
     * SocketException, a 404 FileNotFoundException, any other failure IOException.
     */
    public HTTPResponse sendHTTPSCommand(String host, String command,
            boolean validateHostname) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + host + command)
                .openConnection();
        conn.setSSLSocketFactory(socketFactory);
        if (!validateHostname) {
            // With the check off, any hostname passes for a certificate the trust managers accept.
            conn.setHostnameVerifier((hostname, session) -> true);
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream sends the request and throws on an error status, so only a successful
        // body is read.
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                body.write(buffer, 0, n);
            }
        }
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new HTTPResponse(body.toString("UTF-8"));
    }
}
