package com.symerel.photomoviecreator_core.service;

import com.symerel.photomoviecreator_core.models.Result;

/**
 * Callback of a background task of PiCsService, called on the UI thread with the task's result.
 */
public interface AsyncTaskListener {
    /**
     * On finish of the task.
     * @param result the value or the error of the task
     */
    public void onNotify(Result result);
}
