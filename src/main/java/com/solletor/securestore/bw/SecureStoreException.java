package com.solletor.securestore.bw;

/**
 * Thrown when the configuration can't be read, the keystore can't be loaded, or no known server
 * returns the requested security token.
 */
public class SecureStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecureStoreException(String message) {
        super(message);
    }

    public SecureStoreException(Throwable cause) {
        super(cause);
    }
}
