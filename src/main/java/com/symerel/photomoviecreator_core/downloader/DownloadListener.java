package com.symerel.photomoviecreator_core.downloader;

/**
 * Callback when download is finished
 * 
 */
public interface DownloadListener {
    /**
     * On finish download of an item
     * 
     * @param pos Position
     */
    abstract public void onFinishDownload(Integer[] pos);
}
