// Stand-in for the Security Service: a small HTTPS server for trying the library on this machine.
// It requires a client certificate that its keystore trusts and answers
// GET <command>?<name> with the value stored for that name in a tokens .properties file.
//
// Usage: java stubs/SecureStoreServer.java <port> <keystore> <password> <command> <tokens file>
// Port 0 picks a free port. Once listening it prints "listening on port <port>".

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class SecureStoreServer {
    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: SecureStoreServer <port> <keystore> <password> <command> <tokens file>");
            System.exit(2);
        }
        char[] password = args[2].toCharArray();
        String command = args[3];
        Properties tokens = new Properties();
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream tokensIn = new FileInputStream(args[4]);
                InputStream keystoreIn = new FileInputStream(args[1])) {
            tokens.load(tokensIn);
            keystore.load(keystoreIn, password);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keystore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keystore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
                sslParams.setNeedClientAuth(true);
                params.setSSLParameters(sslParams);
            }
        });
        server.createContext(command, exchange -> {
            String name = exchange.getRequestURI().getQuery();
            String value = exchange.getRequestURI().getPath().equals(command) && name != null
                    ? tokens.getProperty(name) : null;
            if (value == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = value.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }
}
