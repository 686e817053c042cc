package com.solletor.securestore.bw;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Holds one HTTPS sender built from the configured keystore, and tries the config's current host
 * before walking the whole host list.
 */
public class SecureStoreClient {
    private SecureStoreHTTPS https;
    private Logger log = Logger.getLogger(SecureStoreClient.class);

    /**
     * Built before the constructor body runs, so a missing or incomplete config file fails
     * construction before any keystore is read.
     */
    private SecureStoreConfig config = new SecureStoreConfig();

    public SecureStoreClient() throws SecureStoreException {
        try {
            https = new SecureStoreHTTPS(config.getKeystoreFilename(),
                    config.getKeystorePassword());
        } catch (IOException e) {
            // Only the message is carried over; the IOException itself is not attached to the new
            // exception.
            String msg = "Couldn't read keystore file to create SecureStoreHTTPS. "
                    + e.getMessage();
            log.error(msg);
            throw new SecureStoreException(msg);
        }
    }

    /**
     * 
     * @param ssTokenName
     *            Security Service property name
     * @return
     * @throws SecureStoreException
     * @throws IllegalArgumentException
     */
    public String getSecurityToken(String ssTokenName)
            throws SecureStoreException, IllegalArgumentException {
        String cmd = config.getHTTPSCommand();
        if (cmd == null || cmd.isEmpty() || ssTokenName == null
                || ssTokenName.isEmpty()) {
            throw new IllegalArgumentException(
                    "httpsCommand and ssTokenName cannot be null or empty");
        }

        // try using current host before starting from first host in the list
        String currHost = config.getCurrHost();
        // The same hostname-validation setting applies to every host tried below.
        boolean validate = config.getValidateHostname();

        try {
            return tryReadSecurityTokenOnHost(cmd, ssTokenName, currHost,
                    validate);
        } catch (SecureStoreException e) {
            // A failure here is only logged, and the full list is then tried, which can hit the
            // same host a second time.
            log.warn(e.getMessage());
        }

        // if we're still here, currentHost didn't work. Not throw exception and
        // loop through the list of known host. The host index is advanced
        // after every failed attempt, so the host that answers stays current.
        for (currHost = config.getFirstHost(); currHost != null;) {
            try {
                return tryReadSecurityTokenOnHost(cmd, ssTokenName, currHost,
                        validate);
            } catch (SecureStoreException e) {
                log.warn(e.getMessage());
                // getNextHost yields null once the index passes the last host, which ends the loop.
                currHost = config.getNextHost();
            }

        }

        // if we're still here then we've failed the everything
        String msg = "Could not read security token from any known server";
        // Reached only when every attempt threw; the per-host reasons exist only in the warn logs
        // above.
        log.error(msg);
        throw new SecureStoreException(msg);

    }

    /**
     * Convenience method to try reading a security value given a single server
     * host name and a specific command.
     * 
     * @param httpsCommand
     *            command specifying what we want to do
     * @param ssTokenName
     *            security token name
     * @param host
     *            host name for request
     * @return response from server, a key string for 'obfuscate' commands, a
     *         clear-text string for others
     * @throws SecureStoreException
     */
    private String tryReadSecurityTokenOnHost(String httpsCommand,
            String ssTokenName, String host, boolean validateHostname)
            throws SecureStoreException {

        // SocketException and FileNotFoundException are subclasses of IOException, so their catch
        // clauses must stay ahead of the IOException one or the code will not compile.
        try {
            log.debug("Trying https://" + host + httpsCommand + "?"
                    + ssTokenName);

            // The token name is appended to the command as given, with no encoding. For example,
            // command "/ss/lookup" and token "db" request "/ss/lookup?db".
            HTTPResponse result = https.sendHTTPSCommand(host, httpsCommand
                    + "?" + ssTokenName, validateHostname);

            return result.getContent();

        } catch (SocketException e) {
            // server not found.
            String msg = "Either could not connect to or could not authenticate with https://"
                    + host;

            throw new SecureStoreException(msg);

        } catch (FileNotFoundException e) {
            // server found, path not found
            String msg = "Server returned 404 Not Found for https://" + host
                    + httpsCommand + "?" + ssTokenName;
            throw new SecureStoreException(msg);

        } catch (IOException e) {
            // server found, path found, something else went wrong
            String msg = e.getMessage();

            throw new SecureStoreException(msg);

        } catch (Exception e) {
            // some else went wrong
            String msg = "Unknown error attempting to communicate with " + host
                    + ": " + e.getMessage();
            // Frames are folded into the message, one line each, so the caller's warn log shows
            // where the unexpected exception came from.
            for (StackTraceElement s : e.getStackTrace()) {
                msg += "\n " + s.toString();
            }
            throw new SecureStoreException(msg);
        }

    }
}
