/*
 * Base class for the photo-service connections. It captures the application context once, at
 * construction. Its login, logout, album, photo, movie, upload and album-creation calls do nothing
 * and return null until a subclass overrides them, so callers must read null as "not offered"
 * rather than as an empty result. UploadInfo is the mutable state that one upload run shares
 * between the uploader and the connection sending the files.
 */
package com.symerel.photomoviecreator_core.connection;

import android.content.Context;

import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.UploadListener;
import com.symerel.photomoviecreator_core.dto.FileResgistrationInfo;
import com.symerel.photomoviecreator_core.dto.LoginInfo;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.sco.LoginCondition;

import java.util.ArrayList;

/**
 * Base of the connections to the photo services (Facebook, mixi, Picasa). Subclasses build their
 * requests on the server base URLs that PreferenceUtils reads from mContext. A call a service does
 * not offer keeps the default here: it returns null (logout sends nothing).
 */
public abstract class PiCsServerConnection {

    /**
     * The application context, which PhotoMovieApplication holds once it is created.
     */
    protected final Context mContext;

    /**
     * The context is read once here and kept for the connection's lifetime. Subclasses pass it to
     * PreferenceUtils to look up their server URLs.
     */
    public PiCsServerConnection() {
        mContext = PhotoMovieApplication.getPopupCameraAppContext();
    }

    /**
     * PicasaConnection overrides this method. MixiConnection leaves it alone and signs in through
     * its own login(String) instead.
     */
    public LoginInfo login(LoginCondition condition) throws UnexpectedException, ConnectException {
        return null;
    }

    /**
     * Ends the account's session on the server; the caller drops the stored account.
     */
    public void logout(Account account) throws UnexpectedException, ConnectException {
    }

    /**
     * The default is null, not an empty list, so a caller must check for null before iterating.
     */
    public ArrayList<Album> getAlbums(ContentSearchCondition searchCondition)
            throws UnexpectedException, ConnectException {
        return null;
    }

    public ArrayList<Photo> getPhotos(ContentSearchCondition searchCondition)
            throws UnexpectedException, ConnectException {
        return null;
    }

    /**
     * @return the album, or null when it no longer exists on the server
     */
    public Album getAlbum(ContentSearchCondition searchCondition) throws UnexpectedException, ConnectException {
        return null;
    }

    /**
     * Returns null for every service that does not override it, whatever the URL.
     */
    public Movie getMovie(String movieURL) throws UnexpectedException, ConnectException {
        return null;
    }

    public ArrayList<Movie> getMovies() throws UnexpectedException, ConnectException {
        return null;
    }

    /**
     * Uploads one file, telling uploadInfo.listener its progress and stopping when uploadInfo.isStop
     * is set.
     *
     * @return the uploaded photo, or null when it was not uploaded
     */
    public Photo upload(FileResgistrationInfo info, UploadInfo uploadInfo)
            throws ConnectException, UnexpectedException {
        return null;
    }

    /**
     * @return the id of the new album
     */
    public String createAlbum(Album album, String token) throws UnexpectedException, ConnectException {
        return null;
    }

    /**
     * State of an upload run, shared between the uploader and the connection that uploads.
     */
    public static class UploadInfo {
        /**
         * isFinish marks the end of the run, isStop asks the upload to stop, and isCancel marks a
         * cancelled run. They are plain public fields with no locking, and both sides read and
         * write them directly.
         */
        public boolean isFinish;
        public boolean isStop;
        public boolean isCancel;
        public UploadListener listener;

        /**
         * @param isStop whether the run starts stopped
         * @param listener told of the upload's progress
         */
        public UploadInfo(boolean isStop, UploadListener listener) {
            // isFinish and isCancel always start false; the caller chooses only the stop state and
            // the listener.
            this.isStop = isStop;
            this.listener = listener;
        }
    }
}
