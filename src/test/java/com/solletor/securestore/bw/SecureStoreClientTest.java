/*
 * Starts stubs/SecureStoreServer.java as its own Java process once for the class and reads the
 * port it reports. It then drives SecureStoreClient through configs written by writeConfig. Each
 * test rewrites the properties file before it builds a client. The tests cover keystore failure,
 * lookup by name, moving past a closed port to a live one, and hostname checking.
 */
package com.solletor.securestore.bw;

import static com.solletor.securestore.bw.SecureStoreConfigTest.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the library against the Security Service stand-in in stubs/. */
public class SecureStoreClientTest {
    private static Process standIn;
    private static int port;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 makes the server pick a free port. Stderr is inherited so server errors appear in
        // the test output, while stdout stays piped for the port line.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/SecureStoreServer.java", "0", "stubs/server.p12", "changeit",
                "/ss/lookup", "stubs/tokens.properties").redirectError(Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream()))
                .readLine();
        // readLine waits for the server's first output line. If the process exits before printing
        // it, line is null and setup fails here.
        port = Integer.parseInt(line.replace("listening on port ", ""));
    }

    @AfterClass
    public static void stopStandIn() {
        // The started server does not exit by itself, so the process is killed after the tests.
        standIn.destroy();
    }

    @Test
    public void refusesUnreadableKeystore() throws Exception {
        writeConfig("sslKeyStoreFileName=stubs/missing.p12", "ssServer1=localhost:" + port);
        // The keystore failure must be raised while the client is built, not at the first lookup.
        assertThrows(SecureStoreException.class, SecureStoreClient::new);
    }

    @Test
    public void looksUpTokensByName() throws Exception {
        writeConfig("ssServer1=localhost:" + port);
        SecureStoreClient client = new SecureStoreClient();

        assertEquals("s3cret-db", client.getSecurityToken("dbPassword"));
        assertEquals("ldap-Pa55", client.getSecurityToken("ldapBindPassword"));
        // an empty name that is not the interned literal, as one read from input
        assertThrows(IllegalArgumentException.class,
                () -> client.getSecurityToken(new String("")));
    }

    @Test
    public void failsOverToNextHost() throws Exception {
        int deadPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening.
        // Connections to ssServer1 are refused, and the client has to reach ssServer2.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        writeConfig("ssServer1=localhost:" + deadPort, "ssServer2=localhost:" + port);
        SecureStoreClient client = new SecureStoreClient();

        assertEquals("0f1e2d3c4b5a", client.getSecurityToken("apiKey"));
        // The server answers 404 for a name missing from tokens.properties. With ssServer1 refused
        // and ssServer2 answering 404, no host succeeds.
        SecureStoreException e = assertThrows(SecureStoreException.class,
                () -> client.getSecurityToken("unknown"));
        assertEquals("Could not read security token from any known server", e.getMessage());
    }

    @Test
    public void validatesHostnameUnlessDisabled() throws Exception {
        // the stand-in's certificate names localhost only
        writeConfig("ssServer1=127.0.0.1:" + port);
        SecureStoreClient validating = new SecureStoreClient();
        assertThrows(SecureStoreException.class, () -> validating.getSecurityToken("apiKey"));

        writeConfig("validateHostname=false", "ssServer1=127.0.0.1:" + port);
        assertEquals("0f1e2d3c4b5a", new SecureStoreClient().getSecurityToken("apiKey"));
    }
}
