/*
 * Stand-in for the rendering engine, whose library is not available. It renders nothing: it reads
 * the template or timeline through EngineParser, tells its listener the movie's title, frame and
 * chosen photos, plays the BGM through CommonUtils.getMusic, opens the edit and share screens from
 * its controller, and saves, overwrites and re-themes movies through PiCsService and EngineParser,
 * the way MainActivity and PlayerActivity expect of the engine. While the movie plays,
 * an EngineDownloader caches its remote photos.
 */
package com.symerel.photomoviecreator_core.engine;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.EditThemeActivity;
import com.symerel.photomoviecreator_core.activity.EditTitleActivity;
import com.symerel.photomoviecreator_core.activity.PhotoCaptionActivity;
import com.symerel.photomoviecreator_core.activity.ShareActivity;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.downloader.DownloadListener;
import com.symerel.photomoviecreator_core.downloader.EngineDownloader;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.models.User;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.xmlparser.EngineHandler;
import com.symerel.photomoviecreator_core.xmlparser.EngineParser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class RenderingEngine {

    private static final String TAG = "RenderingEngine";

    /**
     * Request codes of the screens the controller opens, as PlayerActivity.onActivityResult reads
     * them.
     */
    private static final int REQUEST_THEME = 0;
    private static final int REQUEST_TITLE = 1;
    private static final int REQUEST_PHOTOS = 2;

    private static final int PLAY_STATE_PLAYING = 1;
    private static final int PLAY_STATE_PAUSED = 2;

    /**
     * Whether playback was running before a pause or a screen lock (kept by PlayerActivity).
     */
    public static boolean mIsPlaying = false;

    /**
     * What the engine tells the screen that shows the movie.
     */
    public interface RenderingEngineListener {
        void setMovieTitle(String title);

        void showMovieTitle();

        /**
         * The movie's chosen photos, to be stored as its movie photos; the screen then calls
         * startPlay. photosPos gives each photo's position (its index in the list).
         */
        void createMoviePhoto(ArrayList<Photo> photos, HashMap<Integer, Integer> photosPos,
                DatabaseMoviePhotoData items, int idMovieCreate, boolean isUploaded);

        void saveTimelineComplete(String timeLinePath);

        void overWriteTimelineComplete();

        void overwriteAndChangeTemplateComplete();

        void startPlay();

        void setPlayerFrame(Drawable frame, String movieTitle, String movieOwner, String titleFontColor);
    }

    /**
     * The engine's state flags. They are read from the UI thread, where the engine does its work.
     */
    public class EngineStatus {
        private volatile boolean mIsFinishParsingTemplate = true;
        private volatile boolean mIsFinishCreatedMovie = false;
        private volatile boolean mIsForcePause = false;
        private volatile int mPlayState = 0;

        /** True whenever no template is being parsed. */
        public boolean isIsFinishParsingTemplate() {
            return mIsFinishParsingTemplate;
        }

        /** True once the movie's photos are stored and playback has started. */
        public boolean isFinishCreatedMovie() {
            return mIsFinishCreatedMovie;
        }

        public boolean isCreatePhotoMovieFinish() {
            return mIsFinishCreatedMovie;
        }

        /** Clearing the flag of a movie force-paused while it played plays it again. */
        public void setIsForcePause(boolean isForcePause) {
            boolean resume = mIsForcePause && !isForcePause;
            mIsForcePause = isForcePause;
            if (resume) {
                restartAfterForcePause();
            }
        }

        public void setPlayState(int playState) {
            mPlayState = playState;
        }
    }

    private final Activity mActivity;
    private final FrameLayout mMainLayout;
    private final FrameLayout mMovieLayout;
    private final View mProgressBar;
    private final DatabaseMoviePhotoData mItems;
    private final EngineStatus mStatus = new EngineStatus();
    private View mController;

    private RenderingEngineListener mListener;
    private PiCsService mService;
    private String mTimeLinePath;
    private String mMovieName;
    private String mMovieDescription;
    private String mMovieOwnerName;
    private String mMovieThumbnail;
    private String mMovieId;
    private String mMovieEditID;
    private int mIdCreateMovie;
    private boolean mIsAutoMovie;
    private boolean mIsUploaded;
    private boolean mIsFromMovieList;
    private boolean mIsAlreadyResume;
    private boolean mIsStartOtherActivity;
    private boolean mIsQuit;

    private Movie mMovie;
    private Music mBGM;
    private MediaPlayer mPlayer;
    private String mPlayerUrl;

    /** The photos the movie may use: the timeline's, or the rows of the items given. */
    private ArrayList<Photo> mPool = new ArrayList<Photo>();

    /** Per animation: the index in mPool of its photo, or a negative value (-3 for a text). */
    private ArrayList<Integer> mPhotosIndex = new ArrayList<Integer>();

    private HashMap<String, Integer> mCaptionMaterial;

    /** The distinct photos of the movie in the order they first appear. */
    private ArrayList<Photo> mChosen = new ArrayList<Photo>();

    /** Note of each photo animation to the index of its photo in mChosen. */
    private HashMap<String, Integer> mMaterialPhotos = new HashMap<String, Integer>();

    /** Note of each text animation to its text; the first one is the movie's title. */
    private LinkedHashMap<String, String> mTextValues = new LinkedHashMap<String, String>();

    /** Caches the movie's photos while it plays; mLocalPaths holds its path per row of mItems. */
    private EngineDownloader mDownloader;
    private ArrayList<String> mLocalPaths;

    /** Each photo cached (or marked missing, or -5 without network): the next one is loaded. */
    private final DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onFinishDownload(Integer[] pos) {
            CommonUtils.logInfo(TAG, "[onFinishDownload] row " + pos[0]);
            if (mDownloader != null) {
                mDownloader.mIsPause = false;
            }
        }
    };

    public RenderingEngine(Activity activity, String movieName, FrameLayout mainLayout,
            FrameLayout movieLayout, View progressBar, DatabaseMoviePhotoData items,
            boolean isAutoMovie) {
        mActivity = activity;
        mMovieName = movieName;
        mMainLayout = mainLayout;
        mMovieLayout = movieLayout;
        mProgressBar = progressBar;
        mItems = items;
        mIsAutoMovie = isAutoMovie;
        if (!isAutoMovie) {
            addController();
        }
        // Posted, so that the caller's setters run before the movie is read.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    // ============================================================
    // Reading the movie
    // ============================================================

    /**
     * Reads the timeline (a file path, or its XML when the text starts with "<"), or a random
     * template over the items' photos, then reports the title, the frame and the chosen photos.
     */
    private void load() {
        if (mIsQuit) {
            return;
        }
        mStatus.mIsFinishParsingTemplate = false;
        boolean isTimeline = !TextUtils.isEmpty(mTimeLinePath);
        mMovie = new Movie();
        mMovie.setAnimations(new ArrayList<Animation>());
        mPool = new ArrayList<Photo>();
        if (!isTimeline) {
            mMovie.setTemplate(CommonUtils.randomTemplate(mActivity));
            for (int i = 0; i < mItems.getNumberItems(); i++) {
                mPool.add((Photo) mItems.getItem(i));
            }
        }
        InputStream in = null;
        try {
            if (!isTimeline) {
                in = mActivity.getAssets().open(mMovie.getTemplate().getFileName());
            } else if (mTimeLinePath.startsWith("<")) {
                in = new ByteArrayInputStream(mTimeLinePath.getBytes("UTF-8"));
            } else {
                in = new FileInputStream(mTimeLinePath);
            }
            EngineParser.setIsTimeline(isTimeline);
            mCaptionMaterial = EngineParser.parseTemplate(in, mMovie, mPhotosIndex, mPool.size(),
                    mMovieLayout.getWidth(), mMovieLayout.getHeight(), isTimeline ? mPool : null,
                    mIsAutoMovie);
        } catch (Exception e) {
            CommonUtils.logError(TAG, "[load] can't read the movie: " + e);
            return;
        } finally {
            closeQuietly(in);
            mStatus.mIsFinishParsingTemplate = true;
        }
        // A timeline's own title, description and owner win over those set by the caller.
        if (TextUtils.isEmpty(mMovie.getTitle())) {
            mMovie.setTitle(mMovieName);
        }
        if (TextUtils.isEmpty(mMovie.getDescription())) {
            mMovie.setDescription(mMovieDescription);
        }
        if (mMovie.getOwner() == null || TextUtils.isEmpty(mMovie.getOwner().getName())) {
            User owner = new User();
            owner.setName(mMovieOwnerName);
            mMovie.setOwner(owner);
        }
        mMovie.setId(mMovieId);
        mMovie.setEditId(mMovieEditID);
        mMovie.setThumbnail(mMovieThumbnail);
        mMovie.setIsUploaded(mIsUploaded);
        mMovie.setIsFromMovieList(mIsFromMovieList);
        // A timeline handed over as XML text is a movie read from the server through its link.
        mMovie.setIsFriendMovie(isTimeline && mTimeLinePath.startsWith("<"));
        mBGM = templateBGM();
        readTexts();
        mListener.setMovieTitle(mMovie.getTitle());
        movieReady();
    }

    /**
     * The texts of the movie's Text animations; the first keeps the movie's title.
     */
    private void readTexts() {
        LinkedHashMap<String, String> texts = new LinkedHashMap<String, String>();
        for (int i = 0; i < mPhotosIndex.size(); i++) {
            String note = mMovie.getAnimations().get(i).getNote();
            if (mPhotosIndex.get(i) == EngineHandler.TEXT_INDEX && !TextUtils.isEmpty(note)
                    && !texts.containsKey(note)) {
                String old = mTextValues.get(note);
                texts.put(note, texts.isEmpty() ? mMovie.getTitle() : (old == null ? "" : old));
            }
        }
        mTextValues = texts;
    }

    /**
     * Chooses the photos of the animations, then tells the listener the frame and those photos.
     */
    private void movieReady() {
        mChosen = new ArrayList<Photo>();
        mMaterialPhotos = new HashMap<String, Integer>();
        for (int i = 0; i < mPhotosIndex.size(); i++) {
            int index = mPhotosIndex.get(i);
            if (index < 0 || index >= mPool.size()) {
                continue;
            }
            int chosen = mChosen.indexOf(mPool.get(index));
            if (chosen < 0) {
                mChosen.add(mPool.get(index));
                chosen = mChosen.size() - 1;
            }
            mMaterialPhotos.put(mMovie.getAnimations().get(i).getNote(), chosen);
        }
        Template template = mMovie.getTemplate();
        Drawable frame = null;
        try {
            InputStream in = mActivity.getAssets().open("ThumbnailFrame/" + template.getFrame());
            frame = Drawable.createFromStream(in, template.getFrame());
            in.close();
        } catch (IOException e) {
            CommonUtils.logError(TAG, "[movieReady] no frame " + template.getFrame());
        }
        String color = TextUtils.isEmpty(template.getFontColor()) ? "#FFFFFF" : template.getFontColor();
        mListener.setPlayerFrame(frame, mMovie.getTitle(), mMovie.getOwner().getName(), color);
        HashMap<Integer, Integer> positions = new HashMap<Integer, Integer>();
        for (int i = 0; i < mChosen.size(); i++) {
            positions.put(i, i);
        }
        mListener.createMoviePhoto(new ArrayList<Photo>(mChosen), positions, mItems, mIdCreateMovie,
                mIsUploaded);
    }

    /** Restarts the engine on another timeline. */
    public void changeTimeline(String timeLinePath) {
        mTimeLinePath = timeLinePath;
        load();
    }

    // ============================================================
    // Playback
    // ============================================================

    /**
     * Called by the screen once the movie's photos are stored: playback starts.
     */
    public void startPlay() {
        if (mIsQuit) {
            return;
        }
        mStatus.mIsFinishCreatedMovie = true;
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        startDownloader();
        play();
        mListener.showMovieTitle();
        mListener.startPlay();
    }

    /**
     * Starts caching the movie's photos over the rows of mItems (stored by now): per animation,
     * the row that holds its photo (-1 for none), as EngineDownloader reads its photo index.
     */
    private void startDownloader() {
        stopDownloader();
        int rows = mItems.getNumberItems();
        ArrayList<String> localPaths = new ArrayList<String>();
        ArrayList<Boolean> status = new ArrayList<Boolean>();
        for (int row = 0; row < rows; row++) {
            localPaths.add("");
            status.add(false);
        }
        ArrayList<Integer> photoRows = new ArrayList<Integer>();
        for (int i = 0; i < mPhotosIndex.size(); i++) {
            int index = mPhotosIndex.get(i);
            int found = -1;
            for (int row = 0; found < 0 && index >= 0 && index < mPool.size() && row < rows; row++) {
                if (TextUtils.equals(mItems.getOriginalUrl(row), mPool.get(index).getContent())) {
                    found = row;
                }
            }
            photoRows.add(found);
        }
        mLocalPaths = localPaths;
        mDownloader = new EngineDownloader(mActivity.getApplicationContext(), mItems, localPaths, status,
                mDownloadListener);
        mDownloader.setPhotoIndex(photoRows);
        mDownloader.setAnimation(mMovie.getAnimations());
        mDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void stopDownloader() {
        if (mDownloader != null) {
            mDownloader.setStop(true);
            mDownloader = null;
        }
    }

    private void play() {
        mStatus.mPlayState = PLAY_STATE_PLAYING;
        mStatus.mIsForcePause = false;
        if (mBGM == null || TextUtils.isEmpty(mBGM.getUrl())) {
            return;
        }
        if (mPlayer == null || !mBGM.getUrl().equals(mPlayerUrl)) {
            releasePlayer();
            try {
                mPlayer = CommonUtils.getMusic(mActivity, mBGM.getUrl(), mBGM.getType());
                mPlayerUrl = mBGM.getUrl();
            } catch (Exception e) {
                // The movie plays on without music.
                CommonUtils.logError(TAG, "[play] can't play " + mBGM.getUrl() + ": " + e);
            }
        }
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    /**
     * Pauses playback; saveState tells that a playing movie is to be resumed later, by
     * restartAfterForcePause or by clearing the force-pause flag.
     */
    public void forcePause(boolean saveState) {
        mStatus.mIsForcePause = saveState && isPlaying();
        mStatus.mPlayState = PLAY_STATE_PAUSED;
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void restartAfterForcePause() {
        if (!mIsQuit && mStatus.mIsFinishCreatedMovie) {
            play();
        }
    }

    public boolean isPlaying() {
        return mStatus.mPlayState == PLAY_STATE_PLAYING;
    }

    /** Releases the engine: no more playback or callbacks. */
    public void quit() {
        mIsQuit = true;
        mStatus.mPlayState = 0;
        mStatus.mIsFinishParsingTemplate = true;
        stopDownloader();
        releasePlayer();
        if (mController != null) {
            mMainLayout.removeView(mController);
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /** The template's own BGM. */
    private Music templateBGM() {
        Music music = new Music();
        music.setUrl(mMovie.getTemplate().getBGMEmbededPath());
        music.setType(CommonUtils.getMusicType(music.getUrl()));
        return music;
    }

    /**
     * The BGM chosen on the music screen (the selected row of the music table), else the
     * template's.
     */
    private void readSelectedBGM() {
        Cursor cursor = DatabaseConnection.MUSIC_SCHEMA.query(mService.getDatabaseConnection().getDatabase(),
                "selected=1", null);
        mBGM = templateBGM();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mBGM.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                mBGM.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                mBGM.setType(cursor.getInt(cursor.getColumnIndex("type")));
            }
            cursor.close();
        }
    }

    public void changeToDefaultBGM() {
        if (mMovie != null) {
            mBGM = templateBGM();
        }
    }

    /**
     * Shows or hides the movie. Shown again (after another screen or a screen lock), the engine
     * takes the BGM chosen meanwhile.
     */
    public void hideLayout(boolean hide) {
        mMovieLayout.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        if (!hide && mMovie != null && mService != null) {
            readSelectedBGM();
        }
    }

    // ============================================================
    // Controller
    // ============================================================

    private void addController() {
        mController = mActivity.getLayoutInflater().inflate(R.layout.controller, mMainLayout, false);
        mMainLayout.addView(mController);
        mController.findViewById(R.id.btn_edit_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, EditThemeActivity.class);
                intent.putExtra("template_id", mMovie.getTemplate().getId());
                intent.putExtra("bgm_url", mBGM.getUrl());
                startScreen(intent, REQUEST_THEME);
            }
        });
        mController.findViewById(R.id.btn_edit_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, EditTitleActivity.class);
                intent.putStringArrayListExtra("title_names", new ArrayList<String>(mTextValues.keySet()));
                intent.putStringArrayListExtra("title_values", new ArrayList<String>(mTextValues.values()));
                intent.putExtra("title_description", mMovie.getDescription());
                intent.putExtra("TemplateThumbnailFrame", mMovie.getTemplate().getFrame());
                intent.putExtra("timelineThumb", thumbnail());
                startScreen(intent, REQUEST_TITLE);
            }
        });
        mController.findViewById(R.id.btn_edit_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScreen(new Intent(mActivity, PhotoCaptionActivity.class), REQUEST_PHOTOS);
            }
        });
        mController.findViewById(R.id.controller_btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mStatus.mIsFinishCreatedMovie) {
                    return;
                }
                MovieUploader.getInstance(mActivity.getApplicationContext()).addMovieInfo(timeLineInfo());
                Intent intent = new Intent(mActivity, ShareActivity.class);
                intent.putExtra("Movie_music_type", mBGM.getType());
                intent.putExtra("share_thumbnail", thumbnail());
                intent.putExtra("public", "public");
                intent.putExtra("share_name", mMovie.getTitle());
                intent.putExtra("TemplateThumbnailFrame", mMovie.getTemplate().getFrame());
                intent.putExtra("ORIGINAL_IMAGE", mChosen.isEmpty() ? null : mChosen.get(0).getContent());
                intent.putExtra(Constants.IS_FRIEND_MOVIE, mMovie.isIsFriendMovie());
                mIsStartOtherActivity = true;
                mActivity.startActivity(intent);
            }
        });
    }

    private void startScreen(Intent intent, int requestCode) {
        if (!mStatus.mIsFinishCreatedMovie) {
            return;
        }
        mIsStartOtherActivity = true;
        mActivity.startActivityForResult(intent, requestCode);
    }

    public void goneController() {
        if (mController != null) {
            mController.setVisibility(View.GONE);
        }
    }

    /** The thumbnail of the movie's first photo, else the one the caller set. */
    private String thumbnail() {
        return mChosen.isEmpty() ? mMovieThumbnail : mChosen.get(0).getThumbnail();
    }

    // ============================================================
    // Edits: template, title, photo order
    // ============================================================

    /**
     * Reads the new template over the same photos, keeping those chosen before where it can.
     */
    private void applyTemplate(Template template) {
        mIsStartOtherActivity = false;
        mMovie.setTemplate(template);
        InputStream in = null;
        mStatus.mIsFinishParsingTemplate = false;
        try {
            in = mActivity.getAssets().open(template.getFileName());
            EngineParser.parseToUpdateNewTemplate(in, mMovie, mPhotosIndex, mPool.size(),
                    mMovieLayout.getWidth(), mMovieLayout.getHeight(), mCaptionMaterial);
        } catch (Exception e) {
            CommonUtils.logError(TAG, "[applyTemplate] can't read " + template.getFileName() + ": " + e);
            return;
        } finally {
            closeQuietly(in);
            mStatus.mIsFinishParsingTemplate = true;
        }
        readSelectedBGM();
        readTexts();
        movieReady();
    }

    public void changeTemplate(Template template) {
        applyTemplate(template);
    }

    public void changeTemplateAutomovie(Template template) {
        applyTemplate(template);
    }

    public void saveTLAndChangeTemplate(Template template) {
        String path = saveNewTimeline(mIsAutoMovie);
        applyTemplate(template);
        mListener.saveTimelineComplete(path);
    }

    public void overwriteTimelineAndChangeTemplate(Template template) {
        writeCurrentTimeline();
        applyTemplate(template);
        mListener.overwriteAndChangeTemplateComplete();
    }

    /**
     * The first value is the movie's title; the others are its further texts, in order.
     */
    public void changeTitleAndDes(ArrayList<String> titleValues, String description) {
        mIsStartOtherActivity = false;
        int i = 0;
        for (String note : new ArrayList<String>(mTextValues.keySet())) {
            if (i < titleValues.size()) {
                mTextValues.put(note, titleValues.get(i));
            }
            i++;
        }
        if (!titleValues.isEmpty()) {
            mMovie.setTitle(titleValues.get(0));
        }
        mMovie.setDescription(description);
        mListener.setMovieTitle(mMovie.getTitle());
    }

    /**
     * The movie's photos were put in a new order (and captioned): the k-th distinct photo of the
     * animations becomes the k-th photo of that order, and playback starts again.
     */
    public void changePhotoOrder() {
        mIsStartOtherActivity = false;
        ArrayList<Photo> ordered = readMoviePhotos();
        ArrayList<Integer> distinct = new ArrayList<Integer>();
        for (int i = 0; i < mPhotosIndex.size(); i++) {
            int index = mPhotosIndex.get(i);
            if (index < 0 || index >= mPool.size()) {
                continue;
            }
            int k = distinct.indexOf(index);
            if (k < 0) {
                distinct.add(index);
                k = distinct.size() - 1;
            }
            if (k < ordered.size()) {
                mPhotosIndex.set(i, poolIndexOf(ordered.get(k)));
            }
        }
        movieReady();
    }

    /** The index in mPool of the photo with that content (its caption taken over), added if new. */
    private int poolIndexOf(Photo photo) {
        for (int i = 0; i < mPool.size(); i++) {
            if (TextUtils.equals(mPool.get(i).getContent(), photo.getContent())) {
                mPool.get(i).setCaption(photo.getCaption());
                return i;
            }
        }
        mPool.add(photo);
        return mPool.size() - 1;
    }

    // ============================================================
    // Saving
    // ============================================================

    /** The selected movie photos, by position, as the movie is saved with them. */
    private ArrayList<Photo> readMoviePhotos() {
        DatabaseMoviePhotoData rows = new DatabaseMoviePhotoData();
        rows.setContent(mIsAutoMovie ? mService.getAutoMoviePhoto(false) : mService.getMoviePhoto(false));
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < rows.getNumberItems(); i++) {
            photos.add((Photo) rows.getItem(i));
        }
        rows.releaseMemory();
        return photos;
    }

    /**
     * A copy of the movie as it is now, with its BGM, texts and photo slots, for PiCsService and
     * MovieUploader (which clears what it is given).
     */
    private MovieUploader.TimeLineInfo timeLineInfo() {
        Movie movie = new Movie();
        movie.setId(mMovie.getId());
        movie.setEditId(mMovie.getEditId());
        movie.setTitle(mMovie.getTitle());
        movie.setDescription(mMovie.getDescription());
        movie.setOwner(mMovie.getOwner());
        movie.setTemplate(mMovie.getTemplate());
        movie.setAnimations(new ArrayList<Animation>(mMovie.getAnimations()));
        movie.setThumbnail(thumbnail());
        movie.setPublicLevel("public");
        movie.setIsUploaded(mMovie.isUploaded());
        movie.setIsFromMovieList(mMovie.isIsFromMovieList());
        movie.setIsFriendMovie(mMovie.isIsFriendMovie());
        MovieUploader.TimeLineInfo info = new MovieUploader.TimeLineInfo();
        info.movie = movie;
        info.music = mBGM;
        info.musicUrl = mBGM.getUrl();
        info.musicType = mBGM.getType();
        info.textIdValues = new HashMap<String, String>(mTextValues);
        info.materialPhotos = new HashMap<String, Integer>(mMaterialPhotos);
        return info;
    }

    /** Saves the movie as a new one: a movies row and its timeline file. */
    private String saveNewTimeline(boolean isAutoMovie) {
        MovieUploader.TimeLineInfo info = timeLineInfo();
        String path = mService.insertMovie(info.movie, false, "0", -1);
        if (!TextUtils.isEmpty(path)) {
            mService.parseToTimeLine(readMoviePhotos(), info, path, -1);
        }
        return path;
    }

    /** Rewrites the timeline file the movie was opened from, and its movies row. */
    private void writeCurrentTimeline() {
        MovieUploader.TimeLineInfo info = timeLineInfo();
        mService.parseToTimeLine(readMoviePhotos(), info, mTimeLinePath, -1);
        ContentValues values = new ContentValues();
        values.put("title", info.movie.getTitle());
        values.put("description", info.movie.getDescription());
        values.put("thumbnail_url", info.movie.getThumbnail());
        values.put("template_id", info.movie.getTemplate().getId());
        values.put("template_thumb_frame_path", info.movie.getTemplate().getFrame());
        DatabaseConnection.MOVIES_SCHEMA.update(mService.getDatabaseConnection().getDatabase(), values,
                "file_path=?", new String[] {mTimeLinePath});
    }

    /**
     * Saves the movie as a new one; the listener gets the new timeline's path.
     */
    public void saveTimeline(boolean isAutoMovie) {
        mListener.saveTimelineComplete(saveNewTimeline(isAutoMovie));
    }

    public void overwriteTimeline() {
        writeCurrentTimeline();
        mListener.overWriteTimelineComplete();
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    // ============================================================
    // State and settings
    // ============================================================

    public EngineStatus getEngineStatus() {
        return mStatus;
    }

    public Movie getMovie() {
        return mMovie;
    }

    public Music getBGM() {
        return mBGM;
    }

    public boolean isAlreadyResume() {
        return mIsAlreadyResume;
    }

    public void setIsAlreadyResume(boolean isAlreadyResume) {
        mIsAlreadyResume = isAlreadyResume;
    }

    /** True after the engine opened an edit or share screen, until its result is applied. */
    public boolean isStartOtherActivity() {
        return mIsStartOtherActivity;
    }

    public void setIsStartOtherActivity(boolean isStartOtherActivity) {
        mIsStartOtherActivity = isStartOtherActivity;
    }

    public void setTimeLinePath(String timeLinePath) {
        mTimeLinePath = timeLinePath;
    }

    public void setMovieTitle(String title) {
        mMovieName = title;
    }

    public void setUiNotifier(RenderingEngineListener listener) {
        mListener = listener;
    }

    public void setService(PiCsService service) {
        mService = service;
    }

    public void setIdCreateMovie(int idCreateMovie) {
        mIdCreateMovie = idCreateMovie;
    }

    public void setMovieId(String movieId) {
        mMovieId = movieId;
    }

    public void setIsAutoMovie(boolean isAutoMovie) {
        mIsAutoMovie = isAutoMovie;
    }

    public void setMovieThumbnail(String thumbnail) {
        mMovieThumbnail = thumbnail;
    }

    public void setMovieDescription(String description) {
        mMovieDescription = description;
    }

    public void setMovieEditID(String editId) {
        mMovieEditID = editId;
    }

    public void setIsUploaded(boolean isUploaded) {
        mIsUploaded = isUploaded;
    }

    public void setMovieOwnerName(String ownerName) {
        mMovieOwnerName = ownerName;
    }

    public void setIsFromMovieList(boolean isFromMovieList) {
        mIsFromMovieList = isFromMovieList;
    }
}
