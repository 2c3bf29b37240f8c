/*
 * Checked exception for failures to reach a server. The two-argument form keeps the underlying
 * cause, as PicasaConnection does for an IOException.
 */
package com.symerel.photomoviecreator_core.exception;

/**
 * Thrown when a server or image can not be reached (timeout, refused connection, bad response).
 */
public class ConnectException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectException(String message) {
        super(message);
    }

    public ConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
