/*
 * Runs as a background thread that fills the empty thumbnail slots of the Katamary items in a
 * KatamaryAdapter, reading each photo's thumbnail_url, orientation and public_level from a shared
 * Cursor. Each pass of run calls findPositionToLoad, which first scans the visible positions and
 * then moves outward in both directions, and isDownloadThumb, which stores the chosen item, slot,
 * align and cursor values in fields. run then caches a remote image or builds a local thumbnail,
 * writes the path into the slot and reports position, slot and align to the DownloadListener. The
 * volatile pause and finish flags are set from outside through setters and checked between steps,
 * and the thread ends once no empty slot is found.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.adapter.KatamaryAdapter;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

/**
 * This class contains information about Katamary downloader.
 * 
 */
public class KatamaryDownloader extends Thread {

    private static final String TAG = "KatamaryDownloader";

    /**
     * Ends the run loop; it is set by setFinish, by updateLocalPaths, or by findPositionToLoad
     * when no empty slot remains.
     */
    private volatile boolean mIsFinish = false;

    private volatile boolean mIsPause = false;

    private Context mContext;

    /**
     * This field and the slot fields below describe the one slot being loaded; isDownloadThumb
     * writes them, and run and publishProgress read them.
     */
    private Katamary mDownloadingKatamary;

    private String mDownloadingUrl;

    private int mDownloadingPhotoIndex;

    private int mDownloadingAlign = 0;
    
    private String mPublicLevel;

    /**
     * The inclusive range of on-screen adapter positions where the search starts.
     */
    private int mFirstVisiblePos = 0;

    private int mLastVisiblePos = 0;

    /**
     * The adapter position sent to the listener; it is -1 when the last search found nothing.
     */
    private int mCurrentPos = 0;

    private Cursor mCursor;

    private KatamaryAdapter mAdapter;
    
    private ImageOptions mOptions = null;

    private DownloadListener mDownloadListener;

    private int mDownloadingOrientation;

    /**
     * The row is picked by thumbnail count minus one and the column by slot index, so counts 1 to
     * 3 have a row: one thumbnail gives 0, two give 1 and 2, three give 0, 1 and 2.
     */
    private static final int[][] ALIGN = new int[][] {
            {
                0
            }, {
                1, 2
            }, {
                0, 1, 2
            }
    };

    /**
     * The thumbnail edge used when the source is not a valid URL and is passed to createThumbnail.
     */
    private static final int KATAMARY_THUMB_SIZE = 120;

    /** The size of URL thumbnails. */
    private static final int URL_THUMB_SIZE = 30;

    /**
     * @param context Context
     * @param cursor Cursor
     * @param adapter KatamaryAdapter
     * @param downloadListener DownloadListener
     */
    public KatamaryDownloader(Context context, Cursor cursor, KatamaryAdapter adapter,
            DownloadListener downloadListener) {
        this.mContext = context;
        this.mCursor = cursor;
        this.mAdapter = adapter;
        this.mDownloadListener = downloadListener;
        this.mOptions = new ImageOptions();
        // The non-URL branch in run sets KATAMARY_THUMB_SIZE, and the URL branch sets these back.
        mOptions.setHeight(URL_THUMB_SIZE);
        mOptions.setWidth(URL_THUMB_SIZE);
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        while (!mIsFinish) {
            if (!mIsPause && findPositionToLoad()) {
                try {
                    String path = null;
                    // A valid URL is cached as a remote thumbnail at the photo's public level; any
                    // other value is handed to createThumbnail with its orientation.
                    if (CommonUtils.isValidURL(mDownloadingUrl)) {
                        mOptions.setPulicLevel(mPublicLevel);
                        mOptions.setThumb(true);
                        mOptions.setWidth(URL_THUMB_SIZE);
                        mOptions.setHeight(URL_THUMB_SIZE);
                        // The flags are checked again right before the load, so a pause or finish
                        // set meanwhile skips it. Path then stays null and the slot stays empty.
                        if (!mIsPause && !mIsFinish) {
                            path = ImageUtils.cacheImage(mContext, mDownloadingUrl,
                                    mOptions);
                        }
                    } else {
                        mOptions.setThumb(true);
                        mOptions.setWidth(KATAMARY_THUMB_SIZE);
                        mOptions.setHeight(KATAMARY_THUMB_SIZE);
                        
                        if (!mIsPause && !mIsFinish) {
                            path = ImageUtils.createThumbnail(mDownloadingUrl,
                                    mDownloadingOrientation, mOptions);
                        }
                    }
                    // A skipped load leaves the slot empty, so it is picked again later.
                    if (path == null && (mIsPause || mIsFinish)) {
                        continue;
                    }
                    
                    // Empty, deleted and no-network results all become "Photo_unavailable", so the
                    // slot is no longer empty and isDownloadThumb will not pick it again.
                    if (TextUtils.isEmpty(path) || 
                            TextUtils.equals("photo is deleted", path)
                            || TextUtils.equals("PHOTO_NO_NETWORK_CONNECT",
                                    path)) {
                        path = "Photo_unavailable";
                    }
                    mDownloadingKatamary.setThumbnail(mDownloadingPhotoIndex, path);

                    // The slot is already filled above, so a pause or finish here only skips
                    // telling the listener.
                    if (!mIsFinish && !mIsPause && !TextUtils.isEmpty(path)) {
                        publishProgress(path);
                    }
                } catch (ConnectException e) {
                    // A failed connection marks the slot unavailable so the search moves on
                    // instead of retrying it, and the listener is not notified.
                    mDownloadingKatamary.setThumbnail(mDownloadingPhotoIndex,
                            "Photo_unavailable");
                    CommonUtils.logInfo(TAG, "Can't download thumbnail " + mDownloadingUrl);
                }
            } else {
                // While paused, it waits a moment between checks instead of spinning.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The loop checks the flags again.
                }
            }
        }
    }

    /**
     * @return boolean
     */
    public final boolean isFinish() {
        return mIsFinish;
    }

    /**
     * @param finish boolean
     */
    public final void setFinish(boolean finish) {
        this.mIsFinish = finish;
    }

    /**
     * @return boolean
     */
    public final boolean isPause() {
        return mIsPause;
    }

    /**
     * @param pause boolean
     */
    public final void setPause(boolean pause) {
        this.mIsPause = pause;
    }

    /**
     * @param firstVisiblePos int
     * @param lastVisiblePos int
     */
    public final void setVisiblePos(int firstVisiblePos, int lastVisiblePos) {
        this.mFirstVisiblePos = firstVisiblePos;
        this.mLastVisiblePos = lastVisiblePos;
    }

    /**
     * Update Local paths.
     */
    public final void updateLocalPaths() {
        // Fills empty slots of every adapter item with paths that ImageUtils.getLocalPath already
        // finds locally, with no loading. finish stays true only if each empty slot it checks gets
        // a path; slots skipped because the cursor is closed do not clear it. The result replaces
        // mIsFinish, so the thread stops once everything is local, and nothing changes when the
        // adapter is null.
        boolean finish = true;
        String path;

        if (mAdapter != null) {
            int numItem = mAdapter.getItemsCount();
            for (int i = 0; i < numItem; i++) {
                Katamary katamary = (Katamary) mAdapter.getItem(i);
                if (katamary != null) {
                    String[] thumbArr = katamary.getThumbnails();
                    for (int j = 0; j < thumbArr.length; j++) {
                        if (TextUtils.isEmpty(thumbArr[j])) {
                            if (!mCursor.isClosed()) {
                                // The cursor row of slot j is the item's begin index plus j, so
                                // begin index 10 and slot 2 read row 12.
                                mCursor.moveToPosition(katamary.getBeginIndex() + j);
                                mOptions.setPulicLevel(
                                        mCursor.getString(mCursor.getColumnIndex(
                                        "public_level")));
                                mOptions.setThumb(true);
                                String thumbURL = mCursor.getString(mCursor
                                        .getColumnIndex("thumbnail_url"));
                                path = ImageUtils.getLocalPath(mContext, thumbURL, mOptions);
                                if (!TextUtils.isEmpty(path)) {
                                    katamary.setThumbnail(j, path);
                                } else {
                                    finish = false;
                                }
                            }
                            
                        }
                    }
                }
            }
            mIsFinish = finish;
        }
    }

    /**
     * Returns true after isDownloadThumb has filled the slot fields, and false when paused,
     * finished or nothing is left. With visible positions 5 to 7 and 20 items, it checks 5, 6 and
     * 7, then 4, 8, 3, 9 and so on. Each step tries the earlier index first, and the loop stops
     * when both indexes are out of range.
     */
    private boolean findPositionToLoad() {
        boolean isLoadingNewPhotos = false;

        if (!mIsPause && !mIsFinish) {
            int pos = -1;

            // find on screen photos
            for (int i = mFirstVisiblePos; i <= mLastVisiblePos; i++) {
                if (isDownloadThumb(i)) {
                    pos = i;
                    break;
                }
            }

            if (!(mIsPause || mIsFinish)) {
                if (pos == -1) {
                    int preIndex = 0;
                    int nextIndex = 0;
                    int numItems = mAdapter.getItemsCount();
                    for (int j = 1; (0 <= preIndex || nextIndex < numItems); j++) {
                        preIndex = mFirstVisiblePos - j;
                        if (preIndex >= 0 && isDownloadThumb(preIndex)) {
                            pos = preIndex;
                            break;
                        } else {
                            nextIndex = mLastVisiblePos + j;
                            if ((nextIndex < numItems) && isDownloadThumb(nextIndex)) {
                                pos = nextIndex;
                                break;
                            }
                        }
                    }
                }

                mCurrentPos = pos;
                // With no empty slot anywhere, both flags are set so run exits its loop.
                if (mCurrentPos < 0) {
                    mIsPause = true;
                    mIsFinish = true;
                } else {
                    isLoadingNewPhotos = true;
                }
            }
        }

        return isLoadingNewPhotos;
    }

    /**
     * Finds the first empty slot of the item at this position, moves the cursor to that photo's
     * row and records the item, slot, align, URL, orientation and public level. Positions outside
     * the adapter return false.
     */
    private boolean isDownloadThumb(final int currentPosition) {

        boolean isDownloadThumb = false;
        if (!mIsPause && !mIsFinish) {
            if (currentPosition >= 0 && currentPosition < mAdapter.getItemsCount()) {
                Katamary katamary = (Katamary) mAdapter.getItem(currentPosition);
                String[] thumbArr = katamary.getThumbnails();
                for (int i = 0; (i < thumbArr.length) && !mIsPause && !mIsFinish; i++) {
                    if (TextUtils.isEmpty(thumbArr[i])) {
                        if (!mCursor.isClosed()) {
                            mCursor.moveToPosition(katamary.getBeginIndex() + i);
                            mDownloadingKatamary = katamary;
                            mDownloadingPhotoIndex = i;
                            // For an item with two thumbnails, slot 1 reads ALIGN[1][1], which is
                            // 2.
                            mDownloadingAlign = ALIGN[thumbArr.length - 1][i];
                            if (!mCursor.isClosed()) {
                                mDownloadingUrl = mCursor.getString(mCursor
                                        .getColumnIndex("thumbnail_url"));
                            }
                            if (!mCursor.isClosed()) {
                                mDownloadingOrientation = (mCursor.getInt(mCursor
                                        .getColumnIndex("orientation")));
                            }
                            
                            if (!mCursor.isClosed()) {
                                mPublicLevel = mCursor.getString(mCursor
                                        .getColumnIndex("public_level"));
                            }
                            
                            isDownloadThumb = true;
                            break;
                        }
                    }
                }
            }
        }
        return isDownloadThumb;
    }

    /**
     * Writes the path into the slot again, then passes position, slot and align as an Integer
     * array to the listener when one is set.
     */
    private void publishProgress(final String path) {
        if (!TextUtils.isEmpty(path)) {
            if (mDownloadingKatamary != null) {
                mDownloadingKatamary.setThumbnail(mDownloadingPhotoIndex, path);
            }
        }
        if (mDownloadListener != null) {
            mDownloadListener.onFinishDownload(new Integer[] {
                    mCurrentPos, mDownloadingPhotoIndex, mDownloadingAlign
            });
        }
    }

}
