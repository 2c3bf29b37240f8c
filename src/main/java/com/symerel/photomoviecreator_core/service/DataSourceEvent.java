/*
 * Declares the sync steps a data source implements. Each step may fail with UnexpectedException or
 * ConnectException, which the caller catches. PiCsService calls syncUserAlbums and then
 * syncUserPhotos on one source and only logs a failure.
 */
package com.symerel.photomoviecreator_core.service;

import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;

/**
 * Sync operations of a data source (local, server, Picasa).
 */
public interface DataSourceEvent {
    public void syncUserAlbums() throws UnexpectedException, ConnectException;

    public void syncUserAlbums(Object albums) throws UnexpectedException, ConnectException;

    public void syncAlbumPhotos(String albumId) throws UnexpectedException, ConnectException;

    public void syncAlbumPhotos(String albumId, Object photos)
            throws UnexpectedException, ConnectException;

    public void syncUserPhotos() throws UnexpectedException, ConnectException;
}
