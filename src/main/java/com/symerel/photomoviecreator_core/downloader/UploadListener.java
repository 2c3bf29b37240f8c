/*
 * Callbacks an uploader reports through, from onPreUpload to onPostUpload or onCancelled. Progress
 * and per-item results carry the uploaded and total byte counts.
 */
package com.symerel.photomoviecreator_core.downloader;

/**
 * Callback of an upload: its begin, the output stream written, progress, each item and the end.
 */
public interface UploadListener {
    public void onPreUpload();

    public void onWriteOutputStreamBegin(long totalBytes);

    public void onWriteOutputStreamFinish();

    public void onProgressUpdate(long uploadedBytes, long totalBytes);

    public void onGetInputStreamFinish();

    public void onPostUpload(boolean result);

    public void onItemPostUpload(long uploadedBytes, long totalBytes, boolean result);

    public void onCancelled();

    public void uploadTimelineComplete();
}
