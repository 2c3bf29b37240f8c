/*
 * Pairs a task's value with an error; either may be null. An empty Result means success with no
 * value, which several PiCsService tasks return.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * What a background task hands to its AsyncTaskListener: a value, or an error.
 */
public class Result {
    private Object mResult;
    private Error mError;

    public Object getResult() {
        return mResult;
    }

    public void setResult(Object result) {
        this.mResult = result;
    }

    public Error getError() {
        return mError;
    }

    public void setError(Error error) {
        this.mError = error;
    }
}
