package com.solletor.securestore.bw;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Reads the "securestore-bw" resource bundle once, at construction. It keeps the ordered host list
 * plus a mutable cursor that getCurrHost, getNextHost and getFirstHost share.
 */
public class SecureStoreConfig {
    private String ssConfigFileName = "securestore-bw";
    /**
     * Host keys are this prefix plus a number starting at 1: ssServer1, ssServer2, and so on.
     */
    private String SS_SERVER_N = "ssServer";
    private String SS_COMMAND = "ssCommand";
    private String VALIDATE_HOSTNAME = "validateHostname";
    private String SSL_KEYSTORE_FILENAME = "sslKeyStoreFileName";
    private String SSL_KEYSTORE_PASSWORD = "sslKeyStorePassword";

    private Vector<String> hosts;
    /**
     * Valid range is 0 to hosts.size() - 1. Any index outside it makes getCurrHost return null.
     */
    private int currHost = 0;
    private String httpsCommand;
    /**
     * Validation stays on unless the config disables it explicitly.
     */
    private boolean validateHostname = true;
    private String keystoreFilename, keystorePassword;
    private Logger log = Logger.getLogger(SecureStoreConfig.class);

    public SecureStoreConfig() throws SecureStoreException {
        try {

            // Load config file to get command and server names
            ResourceBundle rb = loadConfigFile(ssConfigFileName);

            // Get SSL Keystore credentials
            setKeystoreFilename(getConfigInfo(rb, SSL_KEYSTORE_FILENAME));
            // Each setter throws IllegalArgumentException on a missing or empty value, and the
            // catch below turns that into a SecureStoreException. The keystore entries are checked
            // before the command.
            setKeystorePassword(getConfigInfo(rb, SSL_KEYSTORE_PASSWORD));

            String validateHostname = getConfigInfo(rb, VALIDATE_HOSTNAME);
            // The match is exact and case-sensitive after trimming, so "False" or a missing key
            // leaves validation on.
            if (validateHostname != null && validateHostname.trim().equals("false")) {
                setValidateHostname(false);
            }

            // get HTTPS command
            setHTTPSCommand(getConfigInfo(rb, SS_COMMAND));

            // Get Security Server names
            int i = 1;
            // Scanning stops at the first missing number. With ssServer1, ssServer2 and ssServer4
            // set, only two hosts are loaded. A key that is present but empty makes addHost throw
            // instead.
            String host = getConfigInfo(rb, SS_SERVER_N + i);
            // add to vector
            hosts = new Vector<String>();
            while (host != null) {
                addHost(host);
                i++;
                host = getConfigInfo(rb, SS_SERVER_N + i);
            }

            // Make sure at least one server is found
            if (hosts.size() == 0) {
                throw new SecureStoreException(
                        "No valid hosts found in SecureStore config");
            }

        } catch (MissingResourceException e) {
            // if cannot load config file, give up
            log.error(e.getMessage());
            // The original exception is logged but not attached as the cause.
            throw new SecureStoreException(
                    "Could not read securestore config file");
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage());
            throw new SecureStoreException(
                    "Config file contained null values for either keystoreFilename, keyStorepassword or httpsCommand");
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SecureStoreException(e);
        }
    }

    /**
     * Static method to load config file containing server info and security
     * service commands
     * 
     * @throws MissingResourceException
     */
    private static ResourceBundle loadConfigFile(String ssConfigFileName)
            throws MissingResourceException {

        ResourceBundle rb = null;

        try {
            // Only a base name is given, so the lookup uses the default locale and the classpath.
            rb = ResourceBundle.getBundle(ssConfigFileName);
        } catch (MissingResourceException e) {
            String msg = "Error loading security service config file. "
                    + e.getMessage();
            // Rethrown with a prefixed message, keeping the class name and key from the original.
            throw new MissingResourceException(msg, e.getClassName(),
                    e.getKey());
        }

        return rb;

    }

    /**
     * Helper method for retrieving appropriate entry from resource bundle
     * 
     * @param entryName
     *            key to resource bundle entry
     * @return variable value if one exists or null otherwise
     */
    private static String getConfigInfo(ResourceBundle rb, String entryName) {
        try {
            // getString throws for a key that is absent; that case is turned into null below, so
            // callers can test for null.
            String entryValue = rb.getString(entryName);

            if (entryValue == null || entryValue.length() < 0) {
                return null;
            }

            return entryValue;
        } catch (MissingResourceException e) {
            // no entry for this key
            return null;
        }

    }

    /**
     * Sets the SSL keystore file name. This used as a named resource during SSL
     * authentication prior to making the call.
     * 
     * @param keystoreFilename
     *            SSL Keystore file name
     * @throws IllegalArgumentException
     *             thrown if keystoreFilename where null or empty string
     */
    private void setKeystoreFilename(String keystoreFilename)
            throws IllegalArgumentException {
        // An empty string is rejected just like null.
        if (keystoreFilename == null || keystoreFilename.length() <= 0) {
            log.warn("Tried to set keystoreFilename to null");
            throw new IllegalArgumentException(
                    "keystoreFilename cannot be null or empty");
        }

        this.keystoreFilename = keystoreFilename;

    }

    /**
     * Sets the SSL keystore passowrd. Used to be able authenticate using
     * credentials contained in the keystore.
     * 
     * @param keystorePassword
     *            SSL Keystore password
     * @throws IllegalArgumentException
     *             thrown if keystorePassword was null or empty string
     */
    private void setKeystorePassword(String keystorePassword)
            throws IllegalArgumentException {
        if (keystorePassword == null || keystorePassword.length() <= 0) {
            log.warn("Tried to set keystorePassword to null");
            throw new IllegalArgumentException(
                    "keystorePassword cannot be null or empty");
        }

        this.keystorePassword = keystorePassword;

    }

    /**
     * add another server host to the list
     * 
     * @param host
     *            DNS name or IP Address for another server on which a valid
     *            security service is running
     */
    private void addHost(String host) throws IllegalArgumentException {
        if (host == null || host.length() <= 0) {
            throw new IllegalArgumentException("host cannot be null or empty");
        }
        hosts.add(host);
    }

    /**
     * Tells the security service whether or not to validate the cert hostname
     * against the DNS name of the host machine (the machine we're talking to).
     * Set to true by default meaning that we validate the name.
     * 
     */
    private void setValidateHostname(boolean validateHostname) {
        this.validateHostname = validateHostname;
    }

    /**
     * Set HTTPS command to perform secure store function authenticate,
     * urllookup, obfuscate, appUserLookup
     * 
     * @param httpsCommand
     *            HTTPS command to perform secure store function authenticate,
     *            urllookup, obfuscate, appUserLookup
     * @throws IllegalArgumentException
     *             thrown if httpsCommand is null or empty
     */
    private void setHTTPSCommand(String httpsCommand)
            throws IllegalArgumentException {
        if (httpsCommand == null || httpsCommand.length() <= 0) {
            log.warn("Tried to set httpsCommand to null");
            throw new IllegalArgumentException(
                    "command cannot be null or empty");
        }

        this.httpsCommand = httpsCommand;

    }

    /**
     * Return current host IP address or DNS name
     * 
     * @return host current host
     */
    public String getCurrHost() {

        // if currhost index is out of range, bad things. Signal this by
        // returning null.
        if (currHost < 0 || currHost >= hosts.size()) {
            // This null is what stops the host loop in SecureStoreClient.
            return null;
        }

        return hosts.get(currHost);
    }

    /**
     * Increment server index and return IP address/DNS of next server, if no
     * more exists, return null.
     * 
     * @return next host
     */
    public String getNextHost() {
        // Increment index counter
        currHost++;

        // Past the last host the index is not reset, so getCurrHost keeps returning null until
        // getFirstHost is called.
        return this.getCurrHost();
    }

    /**
     * Reset current host to 0 (the 'first') and return that as the current
     * host. Should always have at least one host on the list at this point,
     * else resources will not be available.
     * 
     * @return first host
     */
    public String getFirstHost() {
        // Checked only when assertions are enabled. The constructor already refuses an empty list.
        assert hosts.size() > 0 : "Host list empty";

        currHost = 0;

        return this.getCurrHost();
    }

    /**
     * 
     * Returns SSL keystore filename
     * 
     */
    public String getKeystoreFilename() {
        return keystoreFilename;
    }

    /**
     * 
     * Returns SSL keystore password
     * 
     */
    public String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * Return HTTPS command for this request type.
     * 
     * @return HTTPS command for this request
     */
    public String getHTTPSCommand() {
        return httpsCommand;
    }

    /**
     * Return whether or not to validate host name against SSL server cert's
     * hostname DN
     * 
     * @return whether or not to validate host name against SSL server cert's
     *         hostname DN
     */
    public boolean getValidateHostname() {
        return validateHostname;
    }

}
