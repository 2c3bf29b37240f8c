/*
 * Carries no message or cause, so PicasaConnection logs a parse error before throwing this.
 */
package com.symerel.photomoviecreator_core.exception;

/**
 * Wraps any unexpected failure (I/O, JSON, XML parsing) into one checked exception.
 */
public class UnexpectedException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnexpectedException() {
        super();
    }
}
