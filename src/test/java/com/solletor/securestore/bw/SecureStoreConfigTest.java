/*
 * Tests SecureStoreConfig by writing securestore-bw.properties straight into the folder the test
 * classes load from. It then clears the ResourceBundle cache so the next config reads the new
 * file. writeConfig is also used by SecureStoreClientTest to set up each of its clients.
 */
package com.solletor.securestore.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Test;

public class SecureStoreConfigTest {

    /**
     * Writes the securestore-bw bundle into the test classpath folder: the client keystore,
     * password and command from stubs/, then the given lines, which may override them.
     */
    static void writeConfig(String... lines) throws Exception {
        // The defaults come first, so a later line with the same key replaces them, because
        // Properties keeps the last value read for a key.
        List<String> all = new ArrayList<String>(Arrays.asList(
                "sslKeyStoreFileName=stubs/client.p12", "sslKeyStorePassword=changeit",
                "ssCommand=/ss/lookup"));
        all.addAll(Arrays.asList(lines));
        Files.write(configFile().toPath(), all);
        // Without this, ResourceBundle keeps returning the cached copy of the earlier file.
        ResourceBundle.clearCache();
    }

    private static File configFile() throws Exception {
        // Finds the location this class was loaded from. It works only when that location is a
        // directory of classes.
        File classes = new File(SecureStoreConfigTest.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        return new File(classes, "securestore-bw.properties");
    }

    @Test
    public void readsValuesAndWalksHostList() throws Exception {
        writeConfig("validateHostname=false", "ssServer1=one", "ssServer2=two", "ssServer4=four");
        SecureStoreConfig config = new SecureStoreConfig();

        assertEquals("stubs/client.p12", config.getKeystoreFilename());
        assertEquals("changeit", config.getKeystorePassword());
        assertEquals("/ss/lookup", config.getHTTPSCommand());
        assertFalse(config.getValidateHostname());
        // Hosts are expected in key order: getCurrHost gives the current one, getNextHost moves
        // ahead, and getFirstHost goes back to ssServer1.
        assertEquals("one", config.getCurrHost());
        assertEquals("two", config.getNextHost());
        // ssServer3 is missing, so ssServer4 is not read
        assertNull(config.getNextHost());
        assertNull(config.getCurrHost());
        assertEquals("one", config.getFirstHost());
    }

    @Test
    public void refusesMissingFileEmptyValueAndNoHost() throws Exception {
        // An empty keystore name is refused even though a host is set.
        writeConfig("ssServer1=one", "sslKeyStoreFileName=");
        assertThrows(SecureStoreException.class, SecureStoreConfig::new);

        // With only the defaults there is no ssServer1, and a config with no host is refused.
        writeConfig();
        assertThrows(SecureStoreException.class, SecureStoreConfig::new);

        // With the file deleted and the cache cleared, the bundle can't be found at all.
        Files.delete(configFile().toPath());
        ResourceBundle.clearCache();
        assertThrows(SecureStoreException.class, SecureStoreConfig::new);
    }
}
