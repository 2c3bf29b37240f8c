package com.symerel.photomoviecreator_core.service;

/**
 * Status shared with a running background task; the task polls mStop and ends early when it is set.
 */
public class AsyncTaskStatus {
    /**
     * Tells the running task to stop.
     */
    public boolean mStop = false;
}
