package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

import java.util.ArrayList;

/**
 * Background task that loads photos one position at a time. mItems, mLocalPaths and mStatus are
 * read by the same position, so both lists must hold at least getNumberItems() entries. Subclasses
 * choose the next position in findPositionToLoad and leave -1 in mCurrentPos when nothing is left.
 */
public abstract class Downloader extends AsyncTask<Void, Integer, Boolean> {

    // Log
    private static final String TAG_LOG = Downloader.class.getSimpleName();

    protected ListData mItems;

    protected Context mContext;

    // List of Local paths of Photos
    protected ArrayList<String> mLocalPaths;

    // List of status photos (loaded or not)
    protected ArrayList<Boolean> mStatus;

    // Listener notified of download progress
    protected DownloadListener mCommunicator;

    // Download is finish when = TRUE
    protected boolean mIsFinish = false;

    // Downloader stop when = TRUE
    protected volatile boolean mIsStop = false;

    // Position of photo which it will be downloaded now
    protected int mCurrentPos = 0;

    // Image option for download image to cache
    protected ImageOptions mOptions;

    // This flag is used for making sure loop in Download's task is running
    // If it's not running, running it!
    protected boolean mContinueInspect = true;

    // Position of the first visible photo
    protected int mFirstVisiblePos = 0;

    // Position of the last visible photo
    protected int mLastVisiblePos = 0;

    // ConnectivityManager
    private static ConnectivityManager sConnectivityManager;

    // Downloader is paused when TRUE
    public volatile boolean mIsPause = false;

    /**
     * Init downloader
     */
    public Downloader(Context context, ListData items, ArrayList<String> localPaths, ArrayList<Boolean> status,
            DownloadListener listener) {
        mItems = items;
        mContext = context;
        mLocalPaths = localPaths;
        mStatus = status;
        mCommunicator = listener;

        mOptions = new ImageOptions();

        // Get connectivity manager
        sConnectivityManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Set communicator
     * 
     * @param listener
     */
    public final void setCommunicator(DownloadListener listener) {
        mCommunicator = listener;
    }

    /**
     * Check finish downloading
     * 
     * @return true if finished
     */
    public final boolean isFinish() {
        return mIsFinish;
    }

    /**
     * Stop or Unstop Downloader
     * 
     * @param stopped = FALSE : unstop
     * @param stopped = TRUE : Downloader is stopped
     */
    public final void setStop(boolean stopped) {
        mIsStop = stopped;
    }

    /**
     * Check Downloader is stopped or not
     * 
     * @return Downloader is stopped when TRUE
     */
    public final boolean isStop() {
        return mIsStop;
    }

    /**
     * Set position of first visible photo
     * 
     * @param firstVisiblePos Position
     */
    public final void setFirstVisiblePos(int firstVisiblePos) {
        mFirstVisiblePos = firstVisiblePos;
    }

    /**
     * Set position of last visible photo
     * 
     * @param lastVisiblePos Position
     */
    public final void setLastVisiblePos(int lastVisiblePos) {
        mLastVisiblePos = lastVisiblePos;
    }

    /**
     * Set positions of first and last visible photos
     * 
     * @param firstVisiblePos Position
     * @param lastVisiblePos : Position
     */
    public final void setVisiblePos(int firstVisiblePos, int lastVisiblePos) {
        mFirstVisiblePos = firstVisiblePos;
        mLastVisiblePos = lastVisiblePos;
    }

    /**
     * Get URL of photo at position
     * 
     * @param pos Position of photo in photos list
     * @return URL of photo
     */
    public abstract String getUrl(int pos);

    /**
     * Get local content of Photo at position
     * 
     * @param pos position
     * @return local path
     */
    public abstract String getLocalContent(int pos);

    /**
     * Load Photo with URL
     * 
     * @param url String of URL
     * @return local path of photo
     * @throws ConnectException
     */
    protected abstract String loadPhoto(String url) throws ConnectException;

    /**
     * Find position of item in list to load
     */
    protected abstract void findPositionToLoad();

    @Override
    protected void onPostExecute(Boolean isInsert) {
        super.onPostExecute(isInsert);
    };

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the UI thread for each publishProgress call. The listener gets the published values
     * as they are, which can be a position or the -5 sent when there is no network.
     */
    @Override
    protected void onProgressUpdate(Integer... pos) {
        super.onProgressUpdate(pos);
        if (mCommunicator != null) {
            mCommunicator.onFinishDownload(pos);
        }
    }

    @Override
    protected final Boolean doInBackground(Void... voids) {
        // Check if photos count is valid
        boolean flag = false;
        // With no items, or with mCurrentPos already past the last item, nothing is loaded and
        // false is returned. Otherwise true is returned once the loop ends.
        if (mItems != null && mItems.getNumberItems() > mCurrentPos) {
            // Find the first position of photo which it will be downloaded
            findPositionToLoad();

            // if all photos was loaded
            if (mCurrentPos == -1) {
                // -1 from findPositionToLoad means no position is left to load, so the loop below
                // is skipped.
                mIsFinish = true;
                mIsStop = true;
            }

            // The loop ends on stop, on an out-of-range position (including -1), or when the
            // chosen position is already loaded. While mIsPause is true it re-checks the same
            // position every 10 ms without loading it or calling findPositionToLoad, so loading
            // only goes on once mIsPause is cleared elsewhere.
            while (mIsStop == false && mItems != null && mCurrentPos <= mItems.getNumberItems() - 1
                    && mCurrentPos >= 0 && isNeedToDownload(mCurrentPos)) {
                if (isNeedToDownload(mCurrentPos) && mIsPause == false) {
                    try {
                        // Get current url
                        String url = getUrl(mCurrentPos);

                        // An empty URL counts as loaded with an empty path and is never fetched.
                        if (TextUtils.isEmpty(url)) {
                            mStatus.set(mCurrentPos, true);
                            mLocalPaths.set(mCurrentPos, "");
                        } else {
                            // Notify user has no network connect.
                            boolean isValidUrl = CommonUtils.isValidURL(url);

                            NetworkInfo networkInfo = null;
                            if (isValidUrl) {
                                // Connectivity is only checked for URLs that pass isValidURL.
                                // Other URLs go straight to loadPhoto.
                                networkInfo = sConnectivityManager.getActiveNetworkInfo();
                                if (networkInfo == null) {
                                    pauseDownloader();
                                    // Notify user no network connect !
                                    mLocalPaths.set(mCurrentPos, "PHOTO_NO_NETWORK_CONNECT");
                                    // -5 is published in place of a position, so listeners must
                                    // not use it as an index.
                                    publishProgress(-5);
                                }
                            }

                            // Marking the position loaded keeps it from being picked again. Its
                            // path keeps the no-network marker set above.
                            if ((isValidUrl == true) && networkInfo == null) {
                                pauseDownloader();
                                mStatus.set(mCurrentPos, true);
                                publishProgress(mCurrentPos);
                            } else {
                                // Load photo from url
                                String localPath = loadPhoto(url);

                                // Pause downloader
                                pauseDownloader();

                                // Status and path are both set before publishing, so the listener
                                // sees the finished entry.
                                mStatus.set(mCurrentPos, true);

                                CommonUtils.logError("XXXXXX", "[Downloader] notify pos = " + mCurrentPos);
                                mLocalPaths.set(mCurrentPos, localPath);
                                publishProgress(mCurrentPos);
                            }
                        }
                    } catch (ConnectException connectException) {
                        // Exception here
                        CommonUtils.logError(TAG_LOG,
                                "Request timeout: can't download image");
                        // A timed-out photo is marked loaded with a marker path and is not retried
                        // by this loop.
                        mStatus.set(mCurrentPos, true);
                        mLocalPaths.set(mCurrentPos, "downloadimagetimeout");
                        // Pause downloader
                        pauseDownloader();
                        publishProgress(mCurrentPos);
                    }

                    // The next position is chosen only after this one was handled. A result of -1
                    // ends the loop.
                    findPositionToLoad();
                } else {
                    // While paused, it waits a moment between checks instead of spinning.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // The loop checks the flags again.
                    }
                }
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Pause downloader
     */
    protected void pauseDownloader() {

    }

    /**
     * Is this photo downloaded or not
     * 
     * @param pos Photo's position
     * @return FALSE : already downloaded
     * @return TRUE : need to download
     */
    private boolean isNeedToDownload(int pos) {
        // The stored value is unboxed, so a null entry throws NullPointerException.
        return !mStatus.get(pos);
    }

    /**
     * Update local paths
     */
    public void updateLocalPaths() {
        // When an item has no public level, the cache is looked up as public first and then as
        // private. Status is only ever set to true here, never cleared. The level stored in
        // mOptions is changed as a side effect.
        if (mLocalPaths != null) {
            String url;
            String localPath;

            for (int i = 0; i < mLocalPaths.size(); i++) {
                url = getUrl(i);

                boolean isValidUrl = CommonUtils.isValidURL(url);
                if (isValidUrl == true) {
                    if (TextUtils.isEmpty(mItems.getPublicLevel(i)) == true) {
                        // Default value is 'Public' =====> Public or private
                        mOptions.setPulicLevel("public");

                        // First, we check public level from local
                        localPath = ImageUtils.getLocalPath(mContext, url, mOptions);

                        if (TextUtils.isEmpty(localPath)) {
                            // This is assumed that photo has been saved before
                            // with private level
                            // Check local path from private level
                            mOptions.setPulicLevel("private");
                            localPath = ImageUtils.getLocalPath(mContext, url, mOptions);
                        }
                    } else {
                        // Already saved public level from local
                        mOptions.setPulicLevel(mItems.getPublicLevel(i));
                        localPath = ImageUtils.getLocalPath(mContext, url, mOptions);
                    }
                } else {
                    // URL is not valid: get local path with public level
                    mOptions.setPulicLevel("public");
                    localPath = ImageUtils.getLocalPath(mContext, url, mOptions);
                }

                mLocalPaths.set(i, localPath);
                if (TextUtils.isEmpty(localPath) == false) {
                    mStatus.set(i, true);
                }
            }
        }
    }

    /**
     * Reset status downloader
     */
    public final void resetStatus() {
        boolean isDownloaded;

        // Any non-empty path counts as downloaded, including the no-network and timeout markers.
        // mLocalPaths must be at least as long as mStatus.
        for (int i = 0; i < mStatus.size(); i++) {
            isDownloaded = !TextUtils.isEmpty(mLocalPaths.get(i));
            mStatus.set(i, isDownloaded);
        }
    }

    /**
     * release memory
     */
    public void releaseMemory() {
        mCommunicator = null;

        // These are the lists passed to the constructor, so clearing them also empties them for
        // the caller.
        if (mStatus != null) {
            mStatus.clear();
            mStatus = null;
        }

        if (mLocalPaths != null) {
            mLocalPaths.clear();
            mLocalPaths = null;
        }

        mOptions = null;
    }

}
