/*
 * Carries one message string that callers set and read back; nothing checks it, so it may be null.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * An error a server or task reports; it is a plain value, not a Throwable.
 */
public class Error {
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }
}
