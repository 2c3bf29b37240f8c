/*
 * Queues movie timelines and uploads the first queued one: its photos go to an SNS album, then its
 * timeline file goes to a server, with progress sent to a listener and to status-bar
 * notifications. getInstance returns one shared instance that holds the queue, the two photo
 * lists, the byte and file counters and a bitfield state. start() spawns a worker thread that
 * passes a static gate so only one upload runs at a time. The worker saves the timeline locally,
 * calls uploadPhotos and then uploadTimeline, and in finally removes entries marked STARTED and
 * releases the gate. stop() cancels the shared UploadInfo and either restarts with what is left or
 * empties the queue. saveTimeline saves the last queued timeline on its own thread, and
 * isSaveFromUpload with mSaveLock decides which photo list a save parses.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.FinishUploadingActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.connection.AzureConnection;
import com.symerel.photomoviecreator_core.connection.FacebookConnection;
import com.symerel.photomoviecreator_core.connection.MixiConnection;
import com.symerel.photomoviecreator_core.connection.PiCsServerConnection;
import com.symerel.photomoviecreator_core.dto.FileResgistrationInfo;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.UploadFrameView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MovieUploader {

    /**
     * One queued movie with its music and text and photo choices; the upload thread sets the
     * STARTED bit in status on entry 0, and that bit is how clearUploadingTimelineData and
     * clearSavedTimelineData tell uploading entries from saved ones.
     */
    public static final class TimeLineInfo {
        public Movie movie;
        public Music music;
        public String musicUrl;
        public int musicType;
        public String mGroupType;
        public HashMap<String, String> textIdValues;
        public HashMap<String, Integer> materialPhotos;
        
        /**
         * Bitfield that reuses the STARTED constant of mUploadingState; 0 means the entry is only
         * queued or saved.
         */
        public int status = 0;
    }

    // Uploading state bits
    private static final int STARTED = 1;

    /**
     * Set at the end of every upload run that gets past the gate, on success and failure alike, so
     * isFinished says nothing about success; getUploadResult holds that.
     */
    private static final int FINISHED = 2;

    /**
     * Set only by setEnd; start() assigns STARTED to mUploadingState, which drops this bit again.
     */
    private static final int ENDED = 4;
    
    private static final String TAG = "MovieUploader";

    /**
     * The ongoing progress notification and the result notification use separate ids, so each can
     * be cancelled without touching the other.
     */
    private static final int NOTIFY_UPLOADING_ID = 100;

    private static final int NOTITY_UPLOADED_ID = 101;

    /**
     * True while one upload thread is past the gate in start(); static, and also the monitor that
     * waiting threads wait on and that stop() and the finally block notify.
     */
    private static final AtomicBoolean sUploadPending = new AtomicBoolean(false);

    /**
     * Progress is shown as a percent, so values are clamped to 0..100.
     */
    private static final int MAX_UPLOADING_PROGRESS = 100;

    /**
     * Built once in initData and reused across runs; its isStop, isCancel and isFinish flags are
     * read and written by the worker thread, by stop() and by the connection classes it is passed
     * to.
     */
    private PiCsServerConnection.UploadInfo mUploadInfo;
    private PiCsService mPiCsService;
    private Context mContext;

    /**
     * Filled by an upload run and parsed into the uploaded timeline; uploadPhoto rewrites its
     * entries to point at the remote copies.
     */
    private ArrayList<Photo> mPhotosUpload = new ArrayList<Photo>();
    /**
     * Filled by saveTimeline and cleared after that save; uploadPhotos can copy it into
     * mPhotosUpload when the upload list has become too short.
     */
    private ArrayList<Photo> mPhotosSave = new ArrayList<Photo>();
    private boolean isSaveFromUpload = false;
    /** Held while isSaveFromUpload is set and a timeline is saved with it. */
    private final Object mSaveLock = new Object();
    /**
     * Only the thread from the latest start() call; stop() interrupts this one.
     */
    private Thread mUploadThread;

    /**
     * mTotalBytes sums the sizes of local photo files and is corrected per photo to the size of
     * the stream actually sent; mTotalFiles counts local photos plus one for the movie.
     */
    private long mTotalBytes = 0;
    private int mTotalFiles = 0;
    /**
     * Grown by the internal listener when each file's stream begins, and counted per upload run.
     */
    private long mUploadedBytes = 0;
    private int mUploadedFiles = 0;
    
    /**
     * Entry 0 is the one an upload run works on; the last entry is the one saveTimeline and
     * resetToDefaultBGM use.
     */
    private ArrayList<TimeLineInfo> mTimelineInfo = new ArrayList<MovieUploader.TimeLineInfo>();
    private NotificationManager mNotificationManager;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MovieUploader sUploader;

    private Notification mNotification;
    /**
     * External listener; it may be null, and each call site checks it.
     */
    public UploadListener mUploadListener; 

    /**
     * Throws IndexOutOfBoundsException when the queue is empty.
     */
    public Movie getMovie() {
        return mTimelineInfo.get(0).movie;
    }

    public void setUploadListener(UploadListener mUploadListener) {
        this.mUploadListener = mUploadListener;
    }

    /**
     * Chooses the connection and account; uploadPhotos handles 0, 1 and 2 and returns false for
     * anything else, including this default -1.
     */
    private int mSaveShareType = -1;
    private int mUploadingState = 0;

    /**
     * Creates the temp folder that preparePhotoStream writes downscaled JPEGs into; mkdir only
     * creates the last path segment.
     */
    private MovieUploader(Context context) {
        mContext = context;
        mPiCsService = new PiCsService(context);
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        File f = new File(Constants.UPLOAD_TEMP_PATH);
        if (f != null && !f.exists()) {
            f.mkdir();
        }
    }

    /**
     * Not synchronized; the Context passed on the first call is kept and later contexts are
     * ignored.
     */
    public static MovieUploader getInstance(Context context) {
        if (sUploader == null) {
            sUploader = new MovieUploader(context);
        }

        return sUploader;
    }

    /**
     * Resets the state bits and either builds the UploadInfo with an internal listener, which
     * turns per-file callbacks into running totals for mUploadListener and the notification, or
     * clears the three flags of the existing one for reuse.
     */
    private void initData() {
        mUploadingState = 0;
        if (mUploadInfo == null) {
            mUploadInfo = new PiCsServerConnection.UploadInfo(false,
                    new UploadListener() {
                        @Override
                        public void onWriteOutputStreamBegin(long total) {
                            // The whole size of a file's stream is added when that stream begins,
                            // before its bytes are sent; after files of 300 and 500 bytes have
                            // begun, mUploadedBytes is 800. The outer listener gets mTotalBytes,
                            // not the per-file total.
                            mUploadedBytes += total;

                            if (mUploadListener != null)
                                mUploadListener.onWriteOutputStreamBegin(mTotalBytes);
                        }

                        @Override
                        public void onWriteOutputStreamFinish() {
                            if (mUploadListener != null)
                                mUploadListener.onWriteOutputStreamFinish();
                        }

                        @Override
                        public void onProgressUpdate(long uploadedBytes, long totalBytes) {
                            // The per-file arguments are ignored and the running totals are
                            // forwarded instead.
                            if (mUploadListener != null)
                                mUploadListener.onProgressUpdate(mUploadedBytes, mTotalBytes);
                        }

                        @Override
                        public void onPreUpload() {
                            // Clears the flags each time a connection starts a file, so a stop
                            // only takes effect when it happens while a file is in progress.
                            mUploadInfo.isFinish = false;
                            mUploadInfo.isStop = false;
                            mUploadInfo.isCancel = false;
                        }

                        @Override
                        public void onPostUpload(boolean result) {
                            // Each finished file counts toward mUploadedFiles and pushes the
                            // cumulative percent into the notification, even when no external
                            // listener is set.
                            mUploadInfo.isFinish = true;
                            mUploadedFiles++;
                            if (mUploadListener != null) {
                                CommonUtils.logError(TAG,
                                        "New photo has been uploaded: total " + mTotalBytes
                                                + ", uploaded " + mUploadedBytes);

                                mUploadListener.onItemPostUpload(mUploadedBytes, mTotalBytes, result);
                            }
                            updateUploadingProgress(mUploadedBytes, mTotalBytes);
                        }

                        @Override
                        public void onItemPostUpload(long uploadedBytes, long totalBytes,
                                boolean result) {
                        }

                        @Override
                        public void onGetInputStreamFinish() {
                            if (mUploadListener != null)
                                mUploadListener.onGetInputStreamFinish();
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void uploadTimelineComplete() {
                            // Called by the connection once the timeline is done; removes every
                            // entry marked STARTED.
                            clearUploadingTimelineData();
                        }
                    });
            
        } else {
            // Reuse path: the listener built earlier stays in place.
            mUploadInfo.isCancel = false;
            mUploadInfo.isFinish = false;
            mUploadInfo.isStop = false;
        }
    }

    public int getTotalFiles() {
        return mTotalFiles;
    }

    public int getUploadedFiles() {
        return mUploadedFiles;
    }

    /**
     * Must be set before start(); uploadPhotos, uploadTimeline and showUploadedNotification all
     * read it during the run.
     */
    public void setSaveShareType(int type) {
        mSaveShareType = type;
    }

    public int getSaveShareType() {
        return mSaveShareType;
    }

    public boolean isStarted() {
        return (mUploadingState & STARTED) == STARTED;
    }

    public boolean isFinished() {
        return (mUploadingState & FINISHED) == FINISHED;
    }

    /**
     * True from the moment the run sets STARTED until it ORs in FINISHED.
     */
    public boolean isRunning() {
        return (isStarted() && !isFinished());
    }

    public boolean isEnded() {
        return (mUploadingState & ENDED) == ENDED;
    }
    
    /**
     * Nothing in this class reads ENDED besides isEnded.
     */
    public void setEnd() {
        mUploadingState |= ENDED;
    }

    /**
     * sThreadNumber only numbers the thread names; sThreadStopped holds one flag per start() call,
     * in call order, and both stop() and the waiting threads only look at the last one.
     */
    private static final AtomicInteger sThreadNumber = new AtomicInteger(0);
    private static final ArrayList<Boolean> sThreadStopped = new ArrayList<Boolean>();

    public final boolean isCanceled() {
        // Returns the flag of the latest start() call, or false before any call.
        return sThreadStopped.size() > 0 ? sThreadStopped.get(sThreadStopped.size() - 1) : false;
    }

    private boolean mUploadResut = false;

    public final boolean getUploadResult() {
        return mUploadResut;
    }

    public final long getUploadedBytes() {
        return mUploadedBytes;
    }

    public final long getTotalBytes() {
        return mTotalBytes;
    }

    /**
     * Cancels both the progress and the result notification.
     */
    public final void cancelUploadNotification() {
        mNotificationManager.cancel(NOTIFY_UPLOADING_ID);
        mNotificationManager.cancel(NOTITY_UPLOADED_ID);
    }

    /**
     * Appends to the queue; the upload thread always takes entry 0, so a movie added during an
     * upload waits for a later start().
     */
    public final void addMovieInfo(TimeLineInfo movie) {
        CommonUtils.logDebug(TAG, "addMovieInfo()..BEGIN");
        mTimelineInfo.add(movie);

        for (int i = 0; i < mTimelineInfo.size(); i++)
            CommonUtils.logError(TAG, "[addMovieInfo] movie title = " + mTimelineInfo.get(i).movie.getTitle() + "; status = " + mTimelineInfo.get(i).status);
        
        CommonUtils.logDebug(TAG, "addMovieInfo()..END");
    }
    

    /**
     * synchronized only guards creating the thread and adding its flag; runs from separate calls
     * are serialized by the sUploadPending gate instead.
     */
    public synchronized  void start() {

        mUploadThread = new Thread("MovieUploader-" + sThreadNumber.getAndIncrement()) {
            public void run() {
                super.run();
                
                // An empty queue returns before the gate, so it never holds it, and no
                // notification is shown.
                if (mTimelineInfo == null || mTimelineInfo.size() == 0)
                    return;
                
                // Posts the progress notification only while mNotification is still null; later
                // runs reuse the object, and it reappears on the first progress update.
                showUploadingNotification();
                
                // Only one upload thread at a time gets past this gate; later threads wait
                // here on the flag's own monitor, and the check and set of the flag are one step
                // under it. The loop ends the wait without uploading once the latest start()
                // entry in sThreadStopped is marked stopped. stop() calls notifyAll so a waiting
                // thread rechecks that entry at once.
                synchronized (sUploadPending) {
                    while (sUploadPending.get()) {
                        // The list is never empty here because start() adds an entry before
                        // starting the thread.
                        if (sThreadStopped.get(sThreadStopped.size() - 1))
                        {
                            cancelUploadNotification();
                            return;
                        }
                        try {
                            // wait releases the monitor, so the running thread can still clear the
                            // flag and notify.
                            sUploadPending.wait();
                        } catch (InterruptedException e) {
                            cancelUploadNotification();
                            return;
                        }
                    }
                    sUploadPending.set(true);
                }
                
                try {
                    // The totals, movie id and result are reset only past the gate, so a waiting
                    // thread leaves those of the running upload alone.
                    mTotalBytes = 0;
                    mTotalFiles = 0;
                    mUploadedBytes = 0;
                    mUploadedFiles = 0;
                    mMovieId = "";
                    mUploadResut = false;

                    // If the previous run completed, its result notification is removed before the
                    // new run starts.
                    if (isStarted() && isFinished())
                        mNotificationManager.cancel(NOTITY_UPLOADED_ID);

                    initData();

                    // Plain assignment, so bits left by an earlier run, including ENDED, are
                    // dropped.
                    mUploadingState = STARTED;

                    if (mUploadListener != null)
                        mUploadListener.onPreUpload();

                    // photos info------------------------------------------
                    Cursor cursor = mPiCsService.getMoviePhoto(false);
                    // The photos come from the movie-photo query of the service, not from the
                    // queued TimeLineInfo.
                    CommonUtils.convertCursorToPhotos(cursor, mPhotosUpload);
                    cursor.close();

                    // Mark as it is in uploading now
                    mTimelineInfo.get(0).status |= STARTED;

                    // movie info------------------------------------------
                    TimeLineInfo currTLInfo = null;
                    // Entry 0 gets the STARTED bit on the line above, so it is the entry every
                    // later clear removes.
                    currTLInfo = mTimelineInfo.get(0);
                    // Save local timeline file and database
                    String timeLinePath = "";
                    // saveToTimeLineFileAndDatabase reads this flag to choose mPhotosUpload over
                    // mPhotosSave. It must be true around this call and reset afterwards, or a
                    // later save would parse the wrong photo list. mSaveLock keeps saveTimeline
                    // from resetting the flag in between.
                    synchronized (mSaveLock) {
                        isSaveFromUpload = true;
                        CommonUtils.logInfo(TAG, "Before save movie to local when upload");
                        logMovieInfo();
                        // Returns the internal timeline path, or null when insertMovie returned an
                        // empty path.
                        timeLinePath = saveToTimeLineFileAndDatabase(currTLInfo, false, mSaveShareType);
                        CommonUtils.logInfo(TAG, "After save movie to local when upload");
                        logMovieInfo();
                        isSaveFromUpload = false;
                    }

                    // The timeline goes up only after every photo succeeded, because uploadPhoto
                    // writes the remote content back into mPhotosUpload and the timeline is parsed
                    // from that list. On photo failure the STARTED entries are removed at once.
                    mUploadResut = uploadPhotos();
                    if (mUploadResut) {
                        mUploadResut = uploadTimeline(timeLinePath);
                    }
                    else {
                        clearUploadingTimelineData();
                    }

                    // A stopped run skips onPostUpload, because stop() already sent onCancelled.
                    if (mUploadListener != null && !mUploadInfo.isStop)
                        mUploadListener.onPostUpload(mUploadResut);

                    // FINISHED is set on success and failure alike.
                    mUploadingState |= FINISHED;
                    mNotificationManager.cancel(NOTIFY_UPLOADING_ID);
                    // A cancelled run ends without a result notification.
                    if (!mUploadInfo.isCancel) {
                        showUploadedNotification(mUploadResut);
                    }
                } finally {
                    // The uploaded entry is removed whether the run succeeded, failed or threw,
                    // before the gate is released and every waiting upload thread is woken so the
                    // next one can proceed.
                    clearUploadingTimelineData();
                    synchronized (sUploadPending) {
                        sUploadPending.set(false);
                        sUploadPending.notifyAll();
                    }
                }
            }
        };
        
        // The flag is added before the thread starts, so the thread's check of the last entry sees
        // its own flag or a newer one.
        sThreadStopped.add(false);
        mUploadThread.start();
    }

    /**
     * Marks the latest start() as stopped and wakes waiting threads, flags the shared UploadInfo
     * so connections and uploadPhoto stop, and interrupts the current thread. It then either
     * restarts with what is left of the queue or empties it. It relies on start() having run: with
     * an empty sThreadStopped the set at index -1 throws, and mUploadInfo and mUploadThread are
     * still null.
     */
    public final boolean stop(boolean wAutoStartNewUpload) {
        sThreadStopped.set(sThreadStopped.size() - 1, true);
        synchronized (sUploadPending) {
            sUploadPending.notifyAll();
        }

        mUploadInfo.isStop = true;
        mUploadInfo.isCancel = true;
        mNotificationManager.cancel(NOTIFY_UPLOADING_ID);

        if (mUploadListener != null)
            mUploadListener.onCancelled();

        mPhotosSave.clear();
        mPhotosUpload.clear();
        // Removes the entries marked STARTED, so a restart picks up the next queued movie.
        clearUploadingTimelineData();
        // A thread blocked in the gate's wait gets InterruptedException and returns after
        // cancelling its notifications.
        mUploadThread.interrupt();
        
        // Resets the shared percent floor that updateUploadingProgress keeps the bar above.
        UploadFrameView.mUploadPercent = 0;
        
        if (wAutoStartNewUpload) {
            for (int i = 0; i < mTimelineInfo.size(); i++)
                CommonUtils.logError(TAG, "[stop] movie title = " + mTimelineInfo.get(i).movie.getTitle() + "; status = " + mTimelineInfo.get(i).status);
            
            mUploadedBytes = 0;
            mTotalBytes = 0;
            mUploadingState = 0;
            // The new start() adds a fresh false flag, so the new thread is not treated as
            // stopped.
            start();
        }
        else {
            CommonUtils.logError(TAG, "XXXXXX: clear all movies");
            mTimelineInfo.clear();
        }
        return true;
    }

    /**
     * Picks the connection and account by mSaveShareType and totals the local photo sizes. For
     * type 1 it uploads each photo into an album tracked in the local database and moves on to a
     * new album once the count reaches 200. Types 0 and 2 only compute the totals and return true,
     * and any other type returns false. It returns false at the first failure.
     */
    private boolean uploadPhotos() {

        PiCsServerConnection picConnection = null;
        FileResgistrationInfo fileInfo = null;
        String uploadAlbumId = null;
        int currentAlbumNumber = 0;
        Album albumInfo = null;
        Photo fbPhoto = null;
        Album fbAlbum = null;
        ContentSearchCondition fbSearch = null;
        Account fbAccount = null;
        int friendMovieAlbumId = 0;
        boolean result = true;

        switch (mSaveShareType) {

            case 0:// Share DLNA
                picConnection = new FacebookConnection();

                fileInfo = new FileResgistrationInfo();
                fileInfo.setAccount(PreferenceUtils.getFacebookAccount(mContext));
                fileInfo.setFileName("Upload.jpg");

                break;

            case 1:// Share facebook
                picConnection = new FacebookConnection();

                fileInfo = new FileResgistrationInfo();
                fileInfo.setAccount(PreferenceUtils.getFacebookAccount(mContext));
                fileInfo.setFileName("Upload.jpg");

                break;

            case 2:// Share mixi
                picConnection = new MixiConnection();

                fileInfo = new FileResgistrationInfo();
                fileInfo.setAccount(PreferenceUtils.getMixiAccount(mContext));
                fileInfo.setFileName("Upload.jpg");
                break;

            default:
                return false;
        }

        // get all of content photo.
        int size = mPhotosUpload.size();
        // Keyed by local path; uploadPhoto uses it to swap a file's original size in mTotalBytes
        // for the size of the stream it sends.
        HashMap<String, Long> originalPhotoSize = new HashMap<String, Long>();

        Photo uploadPhoto = null;
        mTotalBytes = 0;
        for (int i = 0; i < size; i++) {
            uploadPhoto = mPhotosUpload.get(i);
            String content = uploadPhoto.getContent();
            // Photos whose content is a URL are already remote and add nothing. For example, three
            // photos with one URL and files of 1000 and 2000 bytes give mTotalBytes 3000 and
            // mTotalFiles 2, then 3 after the movie is added.
            if (!CommonUtils.isValidURL(content)) {
                File file = new File(content);
                originalPhotoSize.put(content, file.length());
                mTotalBytes += file.length();
                mTotalFiles++;
            }
        }

        // plus 1 for movie file
        mTotalFiles++;

        if (mUploadListener != null)
            mUploadListener.onWriteOutputStreamBegin(mTotalBytes);

        switch (mSaveShareType) {
            case 0:// DLNA
                break;

            case 1:// Facebook

                fbAccount = PreferenceUtils.getFacebookAccount(mContext);
                if (fbAccount == null)
                    return false;

                // The account was checked for null just above, so this second lookup is read from
                // the same preferences.
                String token = PreferenceUtils.getFacebookAccount(mContext).getToken();

                // Album used for automatically uploaded photos
                Album tempAlbum = mPiCsService.getLatestFBUploadAlbum();
                try {
                    // No album is recorded yet, so one is created and stored with count 0 and
                    // sequence number 0.
                    if (tempAlbum == null) {

                        albumInfo = new Album();
                        albumInfo.setTitle("photo movie creator");
                        // create new facebook album
                        uploadAlbumId = picConnection.createAlbum(albumInfo, token);

                        friendMovieAlbumId = 0;
                        mPiCsService.insertFBAlbum(uploadAlbumId, 0, friendMovieAlbumId);
                    }
                    else {
                        // check update info from facebook
                        fbSearch = new ContentSearchCondition();
                        fbSearch.setAlbumId(tempAlbum.getId());
                        fbSearch.setToken(PreferenceUtils.getFacebookAccount(mContext).getToken());
                        fbAlbum = picConnection.getAlbum(fbSearch);
                        // The recorded album no longer exists remotely: its record is deleted and
                        // a new album is created, with the old title in parentheses. The stored
                        // title is parsed as the sequence number, so the title must be numeric.
                        if (fbAlbum == null) {
                            // fb album has already been deleted, or has just
                            // removed from the SNS.
                            mPiCsService.deleteFBUploadAlbum(tempAlbum.getId());

                            albumInfo = new Album();
                            albumInfo.setTitle("photo movie creator" + "("
                                    + tempAlbum.getTitle() + ")");
                            // create new facebook album
                            uploadAlbumId = picConnection.createAlbum(albumInfo, token);

                            friendMovieAlbumId = Integer.valueOf(tempAlbum.getTitle());
                            mPiCsService.insertFBAlbum(uploadAlbumId, 0, friendMovieAlbumId);
                        }
                        else if (TextUtils.equals(fbAlbum.getNumberPhoto(),
                                String.valueOf(200))) {
                            // The remote album already holds 200 photos, so the next album takes
                            // the stored sequence plus one; a stored "3" gives "photo movie
                            // creator(4)".
                            albumInfo = new Album();
                            friendMovieAlbumId = Integer.valueOf(tempAlbum.getTitle()).intValue() + 1;
                            albumInfo.setTitle("photo movie creator" + "(" + friendMovieAlbumId
                                    + ")");
                            // create new facebook album
                            uploadAlbumId = picConnection.createAlbum(albumInfo, token);
                            mPiCsService.insertFBAlbum(uploadAlbumId, 0, friendMovieAlbumId);
                        }
                        else {
                            // The album still has room, so counting continues from its current
                            // remote photo count.
                            currentAlbumNumber = Integer.parseInt(fbAlbum.getNumberPhoto());
                            uploadAlbumId = fbAlbum.getId();
                            friendMovieAlbumId = Integer.valueOf(tempAlbum.getTitle());
                        }
                    }

                } catch (UnexpectedException e) {
                    return false;
                } catch (ConnectException e) {
                    return false;
                }

                // The loop bound is the size taken before the loop. For each photo it moves to a
                // new album at 200, reuses a remote copy already on record, or else uploads the
                // photo and counts it.
                for (int i = 0; i < size; i++) {

                    // ! select the available album to upload
                    if (currentAlbumNumber == 200) {
                        // The full album is marked in the database before the next one is made;
                        // the 201st photo of an album goes into a new album and the count restarts
                        // at 0.
                        mPiCsService.updateOverFbAlbum(uploadAlbumId);

                        // create new album if the automatic upload
                        // photo album is full.
                        albumInfo = new Album();
                        friendMovieAlbumId += 1;
                        albumInfo.setTitle("photo movie creator" + "("
                                + friendMovieAlbumId + ")");
                        try {
                            uploadAlbumId = picConnection.createAlbum(albumInfo, token);
                            mPiCsService.insertFBAlbum(uploadAlbumId, 0, friendMovieAlbumId);
                            currentAlbumNumber = 0;
                        } catch (UnexpectedException e) {
                            return false;
                        } catch (ConnectException e) {
                            return false;
                        }

                    }
                    // ! select the available album to upload ---- end

                    // data-check
                    if (i >= mPhotosUpload.size()) {
                        // The upload list can be shorter than size if it is cleared during the
                        // loop, as stop() does; the saved list is then copied in if it is long
                        // enough, otherwise the run fails.
                        if (this.mPhotosSave.size() <= i)
                            return false;

                        mPhotosUpload.clear();
                        for (int j = 0; j < mPhotosSave.size(); j++) {
                            mPhotosUpload.add(mPhotosSave.get(j));
                        }
                        mPhotosSave.clear();
                    }

                    uploadPhoto = null;
                    if (mPhotosUpload != null && mPhotosUpload.size() > 0) {
                        uploadPhoto = mPhotosUpload.get(i);
                        uploadPhoto.setAlbumId(uploadAlbumId);
                    }

                    // For a local file, any remote id recorded earlier for that path is looked up.
                    if (uploadPhoto != null && !CommonUtils.isValidURL(uploadPhoto.getContent())) {
                        String fbId =
                                mPiCsService.getFacebookIdByLocalContent(uploadPhoto
                                        .getContent());
                        uploadPhoto.setFacebookId(fbId);
                    }

                    fbPhoto = null;
                    // Progress for a photo already online is by item index; i 2 of size 10 gives
                    // 20%.
                    if (uploadPhoto != null && !TextUtils.isEmpty(uploadPhoto.getFacebookId())) {
                        fbSearch = new ContentSearchCondition();
                        // takes the content of the photo
                        fbSearch.setPhotoId(uploadPhoto.getFacebookId());
                        fbSearch.setAccount(PreferenceUtils.getFacebookAccount(mContext));
                        try {
                            if (mUploadListener != null) {
                                mUploadListener.onItemPostUpload(i, size, true);
                                // fire the the event to UI to update the
                                // progress
                                updateUploadingProgress(i, size);
                            }
                            fbPhoto = new FacebookConnection().getPhoto(fbSearch);
                        } catch (ConnectException e) {
                            return false;
                        } catch (UnexpectedException e) {
                            return false;
                        }
                    }

                    // The remote copy is reused: the local path moves to localContent, the remote
                    // content is used, and nothing is uploaded or counted toward the album.
                    if (fbPhoto != null) {
                        if (mPhotosUpload != null && mPhotosUpload.size() > 0) {
                            mPhotosUpload.get(i).setLocalContent(
                                    mPhotosUpload.get(i).getContent());
                            mPhotosUpload.get(i).setContent(fbPhoto.getContent());
                        }
                        continue;
                    }

                    if (uploadPhoto != null) {
                        // Any failed photo ends the whole run with false.
                        result = uploadPhoto(uploadPhoto, fileInfo, originalPhotoSize,
                                picConnection);
                        if (!result)
                            return false;
                        currentAlbumNumber++;
                    }
                }

                // Stores the album's final count and sequence number so the next run continues in
                // the same album.
                mPiCsService.updateFBAlbum(uploadAlbumId, currentAlbumNumber, friendMovieAlbumId);
                break;

            case 2:// Mixi
                break;
        }

        return true;
    }

    /**
     * Uploads one local file through the given connection using the shared fileInfo and
     * mUploadInfo. On success it records the remote id, album and URL in the database and points
     * the photo at the remote copy, keeping the local path in localContent. It returns true
     * without uploading when fileInfo is null or when content or the stored URL is already a URL.
     */
    private boolean uploadPhoto(Photo uploadPhoto, FileResgistrationInfo fileInfo,
            HashMap<String, Long> originalPhotoSize, PiCsServerConnection picConnection) {

        boolean uploadResult = true;
        String content = uploadPhoto.getContent();
        String fbUrl = uploadPhoto.getFacebookUrl();
        Photo photo = null;

        if (fileInfo != null) {
            if (!CommonUtils.isValidURL(content) && !CommonUtils.isValidURL(fbUrl)) {
                FileInputStream fis = null;
                try {
                    // The stream may be a downscaled temporary file rather than the original.
                    fis = preparePhotoStream(content);
                } catch (IOException e) {
                    uploadResult = false;
                    CommonUtils.logError(TAG, "message: " + e.getMessage());
                }
                // A photo that can't be opened or decoded fails without being uploaded.
                if (fis == null) {
                    return false;
                }

                fileInfo.setInputStream(fis);

                fileInfo.setAlbumId(uploadPhoto.getAlbumId());

                Long len = originalPhotoSize.get(content);
                if (len != null) {
                    try {
                        // available() gives the bytes left in a fresh file stream, that is its
                        // size. An original of 4,000,000 bytes re-encoded to 600,000 lowers the
                        // total by 3,400,000.
                        mTotalBytes = mTotalBytes - len + fis.available();
                    } catch (IOException e) {
                        CommonUtils.logError(TAG, "message: " + e.getMessage());
                        uploadResult = false;
                    }
                }

                // A stop before the upload counts as a failure.
                if (!mUploadInfo.isStop) {
                    try {
                        photo = picConnection.upload(fileInfo, mUploadInfo);
                    } catch (UnexpectedException e) {
                        uploadResult = false;
                    } catch (ConnectException e) {
                        uploadResult = false;
                    }

                    // A stop that lands after the upload also counts as a failure, and the
                    // database is left unchanged.
                    if (photo != null && !mUploadInfo.isStop) {
                        uploadPhoto.setFacebookId(photo.getId());
                        uploadPhoto.setFacebookAlbumId(uploadPhoto.getAlbumId());
                        uploadPhoto.setFacebookUrl(photo.getContent());
                        mPiCsService.updateFacebookInfoOfPhoto(uploadPhoto);

                        // The database was updated first, while the Facebook fields still held the
                        // new values; only then are id and content switched to the remote ones.
                        uploadPhoto.setId(photo.getId());
                        uploadPhoto.setThumbnail(photo.getThumbnail());
                        uploadPhoto.setLocalContent(uploadPhoto.getContent());
                        uploadPhoto.setContent(photo.getContent());
                    }
                    else {
                        uploadResult = false;
                    }
                }
                else {
                    uploadResult = false;
                }
            }
        }

        return uploadResult;
    }

    /**
     * Returns a stream for the photo, re-encoded as JPEG when its longer side exceeds 1200 px. The
     * first decode reads only the bounds. The sample size doubles until the halved length is at
     * most 2048: 5000 px gives 2500 at ratio 2, then 1250 at ratio 4. A 1800 px photo keeps ratio
     * 1 but is still rotated and re-encoded.
     */
    private FileInputStream preparePhotoStream(String content) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(content, options);

        int len = Math.max(options.outWidth, options.outHeight);
        // BitmapFactory sets outWidth and outHeight to -1 when bounds can't be read, so such a
        // file goes this way and the original stream is opened.
        if (len <= 1200) {
            return new FileInputStream(content);
        }

        int scaleRatio = 1;
        while (len > 2048) {
            scaleRatio *= 2;
            len /= 2;
        }

        options.inSampleSize = scaleRatio;
        options.inJustDecodeBounds = false;

        CommonUtils.logDebug(TAG, "preparePhotoStream()..Decode photo " + options.outWidth + ", "
                + options.outHeight);
        try {
            Bitmap bmpTemp = BitmapFactory.decodeFile(content, options);
            if (bmpTemp != null) {

                File f = new File(Constants.UPLOAD_TEMP_PATH);
                if (f != null && !f.exists()) {
                    f.mkdir();
                }
                
                //Rotate
                int orientation = 0;
                // The rotation comes from the orientation stored in the database for that path.
                orientation = mPiCsService.getPhotoOrientationByLocalPath(content);
                bmpTemp = ImageUtils.rotatePortraitPhoto(bmpTemp, orientation);
                
                // The temp file name is the current time in milliseconds under the temp folder.
                String tempContent =
                        Constants.UPLOAD_TEMP_PATH + System.currentTimeMillis();

                FileOutputStream fos = new FileOutputStream(tempContent);
                // Quality 60 shrinks the file that is sent.
                bmpTemp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.flush();
                fos.close();
                bmpTemp.recycle();
                return new FileInputStream(tempContent);
            }

            // A failed full decode returns null, which uploadPhoto treats as failure.
            return null;

        } catch (OutOfMemoryError e) {
            // When decoding runs out of memory, the original unscaled file is sent instead.
            CommonUtils.logDebug(TAG, "preparePhotoStream()..OutOfMemoryError. Use original bitmap.");
            return new FileInputStream(content);
        }

    }

    /**
     * Requires a non-empty queue and upload list. It sets the movie thumbnail from the first
     * photo, which after uploading is the remote thumbnail, and builds the account by share type.
     * It then rewrites the timeline with that share type, uploads it, and splits the reply at its
     * first colon into movie id and edit id; "abc:7" gives mMovieId "abc" and edit id "7".
     */
    private boolean uploadTimeline(String TimeLinepath) {

        CommonUtils.logDebug("OMG", "uploadTimeline filePath = " + TimeLinepath);

        if (mTimelineInfo == null || mTimelineInfo.size() == 0) {
            return false;
        }
        
        TimeLineInfo currTLInfo = mTimelineInfo.get(0);
        AzureConnection azuConnection = new AzureConnection();
        try {

            if (mPhotosUpload == null || mPhotosUpload.size() == 0)
            {
                return false;
            }

            if (mPhotosUpload != null && mPhotosUpload.size() > 0)
                currTLInfo.movie.setThumbnail(mPhotosUpload.get(0).getThumbnail());

            String thumbnail = currTLInfo.movie.getThumbnail();
            CommonUtils.logDebug(TAG, "thumbnail movie = " + thumbnail);

            // Types 2 and others keep this empty account.
            Account account = new Account();
            if (mSaveShareType == 1) {
                account = PreferenceUtils.getFacebookAccount(mContext);
            }
            else if (mSaveShareType == 3) {
                account = PreferenceUtils.getPicasaAccount(mContext);
            }
            else if (mSaveShareType == 0) {
                // Type 0 identifies the device by its Wi-Fi MAC address and takes the user from
                // the stored Facebook account, if any.
                WifiManager wifiMgr = (WifiManager) (mContext.getSystemService(Context.WIFI_SERVICE));
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo != null)
                    account.setId(wifiInfo.getMacAddress());

                Account fbAccount = PreferenceUtils.getFacebookAccount(mContext);
                if (fbAccount != null)
                    account.setUser(fbAccount.getUser());
            }

            // Reparses with the real share type over the file that the local save wrote with -1.
            mPiCsService.parseToTimeLine(mPhotosUpload, currTLInfo, TimeLinepath, mSaveShareType);
            // check file timeline existed
            File file = new File(TimeLinepath);

            if (file.exists()) {
                InputStream fis = new FileInputStream(file);
                String serPara =
                        azuConnection.uploadMovie(currTLInfo.movie, fis, mUploadInfo, account, mSaveShareType);

                if (!TextUtils.isEmpty(serPara)) {
                    int index = serPara.indexOf(':');
                    // The index must be above 0, so a reply such as ":7" with an empty id fails.
                    if (index > 0) {
                        mMovieId = serPara.substring(0, index);
                        String editId = serPara.substring(index + 1);

                        CommonUtils.logDebug("bug 80", "++ After uploade => update timeline path = "
                                + TimeLinepath);
                        mPiCsService.updateMovie(TimeLinepath, mMovieId, editId, currTLInfo.movie);
                        return true;
                    }
                }
                else {
                    // For failure timeline, just clear it.
                    clearUploadingTimelineData();
                }

            }
        } catch (ConnectException e) {
            CommonUtils.logError(TAG, "uploadTimeline()..Can not upload timeline file: "
                    + currTLInfo.movie.getTitle() + ". ConnectException: " + e.getMessage());
        } catch (UnexpectedException e) {
            CommonUtils.logError(TAG, "uploadTimeline()..Can not upload timeline file: "
                    + currTLInfo.movie.getTitle() + ". UnexpectedException: " + e.getMessage());
        } catch (FileNotFoundException e) {
            CommonUtils.logError(TAG, "Can't read from file:" + TimeLinepath);
            return false;
        }

        // Reached on connection or unexpected errors, a missing file, or an unusable reply; each
        // of these still counts the timeline as a processed file.
        mUploadedFiles++;

        return false;
    }

    public interface SaveTimeLineListener {
        void onSaveTimeLineComplele();
    }

    /**
     * Saves the last queued timeline on a new thread and then calls wListener, which must be
     * non-null. A friend movie is saved by content id without parsing photos. Otherwise
     * wIsSaveAuto chooses between the auto-movie and the movie photo query. The queue must not be
     * empty, since get throws on an empty list.
     */
    public void saveTimeline(final boolean wIsSaveAuto, final SaveTimeLineListener wListener) {

        Thread mSaveTimeline = new Thread("SaveTimeline") {
            @Override
            public void run() {
                super.run();

                // The null check below only covers a null element; an empty queue has already
                // thrown here.
                TimeLineInfo currTLInfo =
                        MovieUploader.this.mTimelineInfo.get(MovieUploader.this.mTimelineInfo.size() - 1);
                boolean isFriendsMovie = false;

                if (currTLInfo != null)
                    isFriendsMovie = currTLInfo.movie.isIsFriendMovie();

                if (!isFriendsMovie) {
                    // photos info------------------------------------------
                    Cursor cursor = null;
                    if (wIsSaveAuto)
                        cursor = mPiCsService.getAutoMoviePhoto(false);
                    else
                        cursor = mPiCsService.getMoviePhoto(false);

                    CommonUtils.convertCursorToPhotos(cursor, mPhotosSave);
                    cursor.close();

                    // Save local timeline file and database
                    CommonUtils.logDebug(TAG, "thumb = " + currTLInfo.movie.getThumbnail());
                    // The flag must be false so saveToTimeLineFileAndDatabase parses mPhotosSave;
                    // mSaveLock keeps an upload's save from setting it in between.
                    synchronized (mSaveLock) {
                        // The flag must be false so saveToTimeLineFileAndDatabase parses
                        // mPhotosSave; mSaveLock keeps an upload's save from setting it in
                        // between.
                        isSaveFromUpload = false;
                        saveToTimeLineFileAndDatabase(currTLInfo, false, mSaveShareType);
                    }

                    CommonUtils.logInfo(TAG, "[saveTimeline]: before ****");
                    for (int i = 0; i < mTimelineInfo.size(); i++)
                        CommonUtils.logError(TAG, "[saveTimeline]: title = " + mTimelineInfo.get(i).movie.getTitle() + "; status = " + mTimelineInfo.get(i).status);
                    CommonUtils.logInfo(TAG, "[saveTimeline]: after ****");
                    for (int i = 0; i < mTimelineInfo.size(); i++)
                        CommonUtils.logError(TAG, "[saveTimeline]: title = " + mTimelineInfo.get(i).movie.getTitle() + "; status = " + mTimelineInfo.get(i).status);
                    

                    // uploadPhotos only copies mPhotosSave when it is long enough, so clearing it
                    // here keeps a finished save's photos out of a later upload.
                    mPhotosSave.clear();
                }
                else {
                    mPiCsService.saveFriendMovieByContentID(currTLInfo.movie.getId());
                }

                // Called on both branches, after the save returns.
                wListener.onSaveTimeLineComplele();

            }
        };

        mSaveTimeline.start();
    }

    /**
     * Ongoing notification at 0%; tapping it brings MainActivity forward, reusing an existing
     * instance through CLEAR_TOP and SINGLE_TOP.
     */
    private void showUploadingNotification() {
        if (mNotification == null) {
            mNotification =
                    new Notification(R.drawable.icon, "",
                            System.currentTimeMillis());
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.contentView = new RemoteViews(mContext.getPackageName(),
                    R.layout.notify_uploading);
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0,
                    intent, 0);
            mNotification.contentIntent = contentIntent;
            mNotification.contentView.setTextViewText(R.id.nf_tv_percent, "0%");
            mNotification.contentView.setProgressBar(R.id.nf_status_progress, MAX_UPLOADING_PROGRESS, 0, false);
            mNotificationManager.notify(NOTIFY_UPLOADING_ID, mNotification);
        }
    }

    /**
     * The text depends on the result. Only a successful type 0 upload opens the finish screen;
     * every other case gets an empty intent. The result notification auto-cancels when tapped.
     */
    private void showUploadedNotification(boolean result) {

        CharSequence message = null;
        if (result) {
            message = mContext.getText(R.string.string_153);
        }
        else {
            message = mContext.getText(R.string.string_195);
        }

        Notification notification = new Notification(R.drawable.icon, message,
                System.currentTimeMillis());

        // & the notification in the status bar
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notifyIntent = new Intent();

        if (result && mSaveShareType == 0) {
            // Open the finish screen, marked as coming from the notification.
            notifyIntent = new Intent(mContext, FinishUploadingActivity.class);
            notifyIntent.setFlags(notifyIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            notifyIntent.putExtra("from_notification", true);
        }

        // Request code 0 and no flags are used for this PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, notifyIntent,
                0);
        notification.contentIntent = intent;
        // setLatestEventInfo is gone from the SDK; a builder gives the same title, text and intent.
        notification = new Notification.Builder(mContext.getApplicationContext())
                .setSmallIcon(R.drawable.icon).setTicker(message).setAutoCancel(true)
                .setContentTitle(mContext.getText(R.string.string_1)).setContentText(message)
                .setContentIntent(intent).build();

        // Send the notification to the status bar.
        mNotificationManager.notify(NOTITY_UPLOADED_ID, notification);
    }

    /**
     * Converts bytes to a percent: 750 of 1000 gives 75, and a total of 0 gives 0. A positive
     * UploadFrameView.mUploadPercent acts as a floor, so the bar never drops below it.
     * mNotification must already exist, so showUploadingNotification has to have run.
     */
    public void updateUploadingProgress(long uploadedBytes, long totalBytes) {
        float progress = 0;
        if (totalBytes > 0) {
            progress = (float) uploadedBytes / totalBytes * MAX_UPLOADING_PROGRESS;
            if (progress > MAX_UPLOADING_PROGRESS)
                progress = MAX_UPLOADING_PROGRESS;
        }

        if (UploadFrameView.mUploadPercent > 0 && progress < UploadFrameView.mUploadPercent) {
            progress = UploadFrameView.mUploadPercent;
        }

        mNotification.contentView.setTextViewText(R.id.nf_tv_percent, (int) progress + "%");
        mNotification.contentView.setProgressBar(R.id.nf_status_progress, MAX_UPLOADING_PROGRESS,
                (int) progress, false);

        mNotificationManager.notify(NOTIFY_UPLOADING_ID, mNotification);
    }

    /**
     * Clamps the given percent, so 130 becomes 100 and -5 becomes 0; unlike the byte version, it
     * ignores the percent floor.
     */
    public void updateUploadingProgress(int progress) {

        int uploadProgress = progress;
        if (uploadProgress < 0)
            uploadProgress = 0;
        if (uploadProgress > MAX_UPLOADING_PROGRESS)
            uploadProgress = MAX_UPLOADING_PROGRESS;

        mNotification.contentView.setTextViewText(R.id.nf_tv_percent, uploadProgress + "%");
        mNotification.contentView.setProgressBar(R.id.nf_status_progress, MAX_UPLOADING_PROGRESS, uploadProgress, false);

        mNotificationManager.notify(NOTIFY_UPLOADING_ID, mNotification);
    }

    /**
     * Inserts the movie row; insertMovie returns a timeline path under the app files folder. The
     * photo list chosen by isSaveFromUpload is parsed into that path with share type -1, and the
     * file is copied to the same relative name under PICS_SDCARD_PATH. For example, "<files>/a/b"
     * is copied to PICS_SDCARD_PATH + "a/b". Returns the internal path, or null. The share-type
     * parameter shadows the field.
     */
    private String saveToTimeLineFileAndDatabase(TimeLineInfo currTLInfo,
            boolean isUploada, int mSaveShareType) {
        String timeLinePath = null;
        CommonUtils.logDebug("OMG", "saveToTimeLineFileAndDatabase ");
        timeLinePath = mPiCsService.insertMovie(currTLInfo.movie, isUploada, "0", mSaveShareType);
        if (TextUtils.isEmpty(timeLinePath)) {
            timeLinePath = null;
        }
        else {
            if(isSaveFromUpload)
            {
                CommonUtils.logDebug("OMG", "Start From Upload");
                mPiCsService.parseToTimeLine(mPhotosUpload, currTLInfo,
                        timeLinePath, -1);
            } else {
                CommonUtils.logDebug("OMG", "Start From Save");
                mPiCsService.parseToTimeLine(mPhotosSave, currTLInfo,
                        timeLinePath, -1);
            }
            
            String path = mContext.getFilesDir().getAbsolutePath();
            // The substring assumes timeLinePath starts with the files folder followed by a
            // separator.
            String timeLinePathTemp =
                    timeLinePath.substring(path.length() + 1);
            timeLinePathTemp =
                    Constants.PICS_SDCARD_PATH + timeLinePathTemp;
            // copy here
            FileOutputStream dest = null;
            InputStream src = null;
            try {
                src = new FileInputStream(new File(timeLinePath));
                dest =
                        new FileOutputStream(
                                new File(timeLinePathTemp));
                byte[] buf = new byte[4096];
                int len = src.read(buf, 0, buf.length);
                // Copies in 4096-byte chunks and stops once read returns -1 at the end of the
                // file.
                while ((len) > 0) {
                    dest.write(buf, 0, len);
                    len = src.read(buf, 0, buf.length);
                    dest.flush();
                }

                dest.close();
                src.close();
            } catch (IOException ioEx) {
                CommonUtils.logError("MovieUploader[saveToTimeLineFile]",
                        "write timeline error!");
            } finally {

                if (dest != null) {
                    try {
                        dest.close();
                    } catch (IOException e) {
                    }
                }
                if (src != null) {
                    try {
                        src.close();
                    } catch (IOException e) {
                    }
                }
            }
            CommonUtils.logDebug("bug 80", "+++++ timeline path = "
                    + timeLinePath);
        }

        return timeLinePath;
    }
    private String mMovieId = "";

    /**
     * Gives the last queued timeline the template's embedded background music path and music type
     * 1; throws on an empty queue.
     */
    public void resetToDefaultBGM() {
        TimeLineInfo timeLine = getTimeLineInfos().get(getTimeLineInfos().size() - 1);
        timeLine.musicUrl = timeLine.movie.getTemplate().getBGMEmbededPath();
        timeLine.musicType = 1;
    }

    public final ArrayList<TimeLineInfo> getTimeLineInfos() {
        return mTimelineInfo;
    }

    public final String getMovieId() {
        return mMovieId;
    }

    /**
     * Removes every entry without the STARTED bit, restarting at 0 after each removal; [saved,
     * uploading, saved] ends as [uploading].
     */
    public void clearSavedTimelineData() {
        
        CommonUtils.logInfo(TAG, "Before clear saved movie");
        for (int i = 0; i < mTimelineInfo.size(); i++)
            CommonUtils.logDebug(TAG, "[clearSavedTimelineData]: title = " + mTimelineInfo.get(i).movie.getTitle() + "; status = " + mTimelineInfo.get(i).status);
        
        int i = 0;
        while(i < mTimelineInfo.size()) {
            if (!isUploadingMovie(mTimelineInfo.get(i))) {
                clearTimelineInfoAtIndex(i);
                i = 0;
            }
            else {
                i++;
            }
        }

        CommonUtils.logInfo(TAG, "after clear saved movie");

        for (i = 0; i < mTimelineInfo.size(); i++)
            CommonUtils.logDebug(TAG, "[clearSavedTimelineData]: title = " + mTimelineInfo.get(i).movie.getTitle() + "; status = " + mTimelineInfo.get(i).status);
    }

    /**
     * The maps and the movie are emptied in place before removal, so any code still holding these
     * objects, such as a caller of getMovie, sees them emptied.
     */
    private void clearTimelineInfoAtIndex(int index) {
        if (mTimelineInfo.get(index).materialPhotos != null)
            this.mTimelineInfo.get(index).materialPhotos.clear();
        if (mTimelineInfo.get(index).textIdValues != null)
            this.mTimelineInfo.get(index).textIdValues.clear();
        if (mTimelineInfo.get(index).movie != null)
            clearMovie(mTimelineInfo.get(index).movie);

        this.mTimelineInfo.remove(index);
    }

    /**
     * Nulls most fields but leaves the movie's id and friend flag as they are.
     */
    private void clearMovie(Movie wMovie) {
        if (wMovie != null) {
            if (wMovie.getAnimations() != null)
                wMovie.getAnimations().clear();

            wMovie.setDescription(null);
            wMovie.setDuration(null);
            wMovie.setEditId(null);
            wMovie.setLocalThumbnail(null);
            wMovie.setOwner(null);
            wMovie.setPublicLevel(null);
            wMovie.setPublishDate(null);
            wMovie.setLastViewedDate(null);
            wMovie.setUpdateDate(null);
            wMovie.setThumbnail(null);
            wMovie.setTemplate(null);
            wMovie.setTimeLineContent(null);
            wMovie.setTitle(null);
            wMovie.setTitleJp(null);
            wMovie.setUpdateDate(null);
            if (wMovie.getTrackIds() != null)
                wMovie.getTrackIds().clear();
        }
    }

    private boolean isUploadingMovie(TimeLineInfo wTimeLineInfo) {
        return (wTimeLineInfo.status & STARTED) == STARTED;
    }

    /**
     * The mirror of clearSavedTimelineData. It is called after a failed photo upload, from the
     * finally block, from stop(), from uploadTimeline and from the internal listener; a second
     * call finds nothing to remove.
     */
    public void clearUploadingTimelineData() {
        if (mTimelineInfo == null || mTimelineInfo.size() == 0)
            return;
        
        int i = 0;
        while(i < mTimelineInfo.size()) {
            if (isUploadingMovie(mTimelineInfo.get(i))) {
                clearTimelineInfoAtIndex(i);
                i = 0;
            }
            else {
                i++;
            }
        }
    }

    /**
     * Returns the first entry with the STARTED bit, or null when there is none.
     */
    public Movie getUploadingMovie() {
        Movie wMovie = null;
        if (mTimelineInfo != null && mTimelineInfo.size() > 0) {
            for (int i = 0; i < mTimelineInfo.size(); i++) {
                CommonUtils.logDebug(TAG, "[getUploadingMovie] movie title = " + mTimelineInfo.get(i).movie.getTitle() + ";movie status = " 
                + mTimelineInfo.get(i).status);
                
                if (isUploadingMovie(mTimelineInfo.get(i))) {
                    wMovie = mTimelineInfo.get(i).movie;
                    break;
                }
            }
        }

        return wMovie;
    }

    /**
     * Logs each entry's position, title and uploading bit; it expects every entry to have a movie.
     */
    public void logMovieInfo() {
        if (mTimelineInfo != null) {
            for (int i = 0; i < mTimelineInfo.size(); i++)
            {
                Movie wMovie = mTimelineInfo.get(i).movie;
                CommonUtils.logDebug(TAG, "pos = " + i + "; title = " + wMovie.getTitle() + "; is uploading = " + isUploadingMovie(mTimelineInfo.get(i)));
            }
            
        }
        
    }
}
