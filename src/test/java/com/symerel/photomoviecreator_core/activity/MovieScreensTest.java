/*
 * Drives the app's movie screens end to end under Robolectric, over three small JPEGs written into
 * a fresh temporary folder that MediaStandIn serves as the phone's media, and over a ServerStandIn
 * started for each test. Screens are chained the way the app starts them: a helper clicks a view,
 * then open builds the next activity from the intent the application recorded, so helpers must be
 * called in the order the app starts its screens. The app works on its own threads, so waitFor
 * pumps the main looper until a condition holds. State shared across steps is mPhotos, the app's
 * database (read through count) and the MovieUploader singleton, which setUp clears so each test
 * starts with an empty queue.
 */
package com.symerel.photomoviecreator_core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.connection.AzureConnection;
import com.symerel.photomoviecreator_core.connection.FacebookConnection;
import com.symerel.photomoviecreator_core.connection.PiCsServerConnection;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.downloader.UploadListener;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.standin.MediaStandIn;
import com.symerel.photomoviecreator_core.standin.ServerStandIn;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.UploadFrameView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The movie list, share, upload, movie link and Picasa screens as the app starts them: from
 * MainActivity after the EULA, over the phone's photos (the media stand-in) and the remote servers
 * (the server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class MovieScreensTest {
    /**
     * Action a movie link intent carries; the link test checks that the package manager resolves
     * it to MainActivity and that PlayerActivity receives the same action.
     */
    private static final String LINK_ACTION = "com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW";
    /**
     * Google account registered on the server and typed into the sign-in dialog; the same value is
     * expected back in the settings label and in the stored preferences.
     */
    private static final String EMAIL = "alice@example.com";

    /**
     * A new root for every test, deleted afterwards, so photos written or deleted by one test
     * never reach the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PhotoMovieApplication mApp;
    private ServerStandIn mServer;
    /**
     * Kept in creation order p0, p1, p2: tests pick files by index, and startApp waits until the
     * database holds as many photos as this list.
     */
    private final ArrayList<File> mPhotos = new ArrayList<File>();

    @Before
    public void setUp() throws Exception {
        // The application under test, whose service and database every later query goes through.
        mApp = (PhotoMovieApplication) RuntimeEnvironment.getApplication();
        // Code that reads Environment's storage state sees a mounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaStandIn under the MediaStore authority "media", so the app's media
        // queries are answered from the temporary folder.
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // The provider lists the files under this root; the folder must be set before any photo is
        // written or synced.
        MediaStandIn.setFolder(mFolder.getRoot());
        new File(mFolder.getRoot(), "trip").mkdirs();
        for (int i = 0; i < 3; i++) {
            File file = new File(mFolder.getRoot(), "trip/p" + i + ".jpg");
            // An 8x6 blank RGB image; its content does not matter, it only has to be a readable
            // JPEG.
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
            // Each file's time is 60000 ms later than the one before, so p0, p1 and p2 have
            // distinct, rising modification times.
            file.setLastModified(1588413600000L + i * 60000L);
            mPhotos.add(file);
        }
        mServer = ServerStandIn.start();
        mServer.pointApp(mApp);
        // The uploader is a process-wide singleton; each test's application gets its own.
        ReflectionHelpers.setStaticField(MovieUploader.class, "sUploader", null);
    }

    @After
    public void tearDown() {
        // A static flag outlives the activity, so it is reset here or the next test would start
        // with the group screen marked as shown.
        GroupActivity.sIsForeground = false;
        // Stopped after every test, so each setUp starts a server with no users, albums or movies.
        mServer.stop();
    }

    /** Runs the UI thread until the condition holds (the app works on its own threads too). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of one looper idle and a 10 ms sleep, so about 30 seconds or more; a
        // condition that already holds ends the loop before any idling.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A timeout fails the test here instead of letting the caller go on with the condition
        // still false.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return mApp.getString(id);
    }

    private int count(String sql, String... args) {
        // Only the number of rows is used; the service must already exist, which holds once the
        // application has been created.
        Cursor cursor = PhotoMovieApplication.mPiCsService.getDatabaseConnection().getDatabase().rawQuery(sql, args);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The screen the last started intent opens, built from that intent. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // opened once; if nothing was started the call below fails on a null intent.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup drives the new activity through create, start and resume, so its views and
        // listeners are ready for clicks.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The launcher (or a link) starts MainActivity; the user agrees to the EULA. */
    private ActivityController<MainActivity> startApp(Intent intent) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // On a first launch MainActivity asks for the EULA with a result request; that request's
        // intent builds the EULA screen.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        // Main goes to the background, as it would behind the EULA, before the EULA screen is
        // created.
        main.pause().stop();
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, request.intent).setup().get();
        eula.findViewById(R.id.btn_agree).performClick();
        // Hands the EULA's result code back to main as the system would when the EULA finishes.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(eula).getResultCode(), null);
        // Back in the foreground, main goes on with startup, which syncs the phone's photos.
        main.restart().resume();
        // The phone's photos are synced.
        waitFor(() -> count("select _id from photos") == mPhotos.size());
        return main;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static RenderingEngine engine(PlayerActivity player) {
        return ReflectionHelpers.getField(player, "mRenderingEngine");
    }

    private static boolean isPlaying(PlayerActivity player) {
        // The engine is null until the player has built one, so the null check keeps the wait from
        // throwing.
        return engine(player) != null && engine(player).isPlaying();
    }

    /** The user makes a movie of the first photo group and the player plays it. */
    private PlayerActivity makeMovie(ActivityController<MainActivity> main) throws Exception {
        main.get().findViewById(R.id.main_createslideshow).performClick();
        // Main is stopped as it would be once the group screen covers it.
        main.pause().stop();
        ActivityController<GroupActivity> group = open(GroupActivity.class);
        final GridView grid = group.get().findViewById(R.id.pg_gv_term);
        // The grid's adapter is filled from a background task, so the click waits for at least one
        // group.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Position 0 is clicked with no view and id 0; only the position reaches the listener that
        // picks the group.
        grid.performItemClick(null, 0, 0);
        final PlayerActivity player = open(PlayerActivity.class).get();
        // The group screen is stopped only after the player exists, matching the order in which
        // the player covers it.
        group.pause().stop();
        waitFor(() -> isPlaying(player));
        return player;
    }

    /** The player's share button opens the share screen for the movie. */
    private ShareActivity share(PlayerActivity player) {
        player.findViewById(R.id.controller_btn_share).performClick();
        ShareActivity share = open(ShareActivity.class).get();
        // The share screen must show the title of the movie the player is playing.
        assertEquals(engine(player).getMovie().getTitle(), text(share, R.id.sh_tv_movie_name));
        return share;
    }

    /** The share screen brings MainActivity back to the top (CLEAR_TOP, SINGLE_TOP). */
    private void backToMain(ActivityController<MainActivity> main) {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The flags are compared exactly, so any other flag on this intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        // The intent goes to the existing main instance through newIntent, as SINGLE_TOP delivers
        // it, before main comes back to the front.
        main.newIntent(intent).restart().resume();
    }

    /** A movie queued for saving or sharing, as the player's share button queues it. */
    private static MovieUploader.TimeLineInfo movieInfo(String title) {
        // Only the title and the template's file and frame are set; saveMovie later finds the
        // saved row by this title.
        MovieUploader.TimeLineInfo info = new MovieUploader.TimeLineInfo();
        info.movie = new Movie();
        info.movie.setTitle(title);
        info.movie.getTemplate().setFileName("PCTX/t01.xml");
        info.movie.getTemplate().setFrame("t01.png");
        return info;
    }

    /** Saves a movie of the phone's photos the way MovieUploader saves a shared movie. */
    private String saveMovie(String title) throws Exception {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (File file : mPhotos) {
            Photo photo = new Photo();
            photo.setContent(file.getPath());
            photo.setThumbnail(file.getPath());
            photos.add(photo);
        }
        // One flag per asynchronous callback; an array lets the lambdas write them.
        final boolean[] done = {false, false};
        // The photos are handed to the service first, and the timeline is saved only after this
        // callback, in that order.
        PhotoMovieApplication.mPiCsService.createMoviePhoto(photos, null, false, result -> done[0] = true);
        waitFor(() -> done[0]);
        MovieUploader uploader = MovieUploader.getInstance(mApp);
        uploader.addMovieInfo(movieInfo(title));
        // Saving runs on its own thread; the second flag turns true when it reports back.
        uploader.saveTimeline(false, () -> done[1] = true);
        waitFor(() -> done[1]);
        // Clears the queued info so that later uploader use in the same test starts without it.
        uploader.clearSavedTimelineData();
        // Reads back the timeline file path by title; moveToFirst fails the test if nothing was
        // saved, and with duplicate titles the first row wins.
        Cursor cursor = PhotoMovieApplication.mPiCsService.getDatabaseConnection().getDatabase()
                .rawQuery("select file_path from movies where title=?", new String[] {title});
        assertTrue(cursor.moveToFirst());
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    @Test
    public void savedMovieIsListedAndOpensThePlayer() throws Exception {
        // Saved before the app starts, so the list screen reads the movie from the database at
        // creation.
        String path = saveMovie("Trip");
        ActivityController<MainActivity> main = startApp(launcher());
        main.get().findViewById(R.id.main_slideshow).performClick();
        ListMoviesActivity list = open(ListMoviesActivity.class).get();

        ListView movies = list.findViewById(R.id.list_movies);
        assertEquals(1, movies.getCount());
        assertEquals(View.GONE, list.findViewById(R.id.listmovies_empty).getVisibility());
        // The list was laid out by setup, so its first child row exists and can be clicked.
        View row = movies.getChildAt(0);
        assertEquals("Trip", ((TextView) row.findViewById(R.id.list_movies_item_txttitle)).getText().toString());
        row.performClick();

        // peek leaves the intent queued, so open below still builds the player from it.
        Intent intent = shadowOf(mApp).peekNextStartedActivity();
        // The row passes the timeline file path saved by saveMovie and marks the start as coming
        // from the list.
        assertEquals(path, intent.getStringExtra("time_line_path"));
        assertTrue(intent.getBooleanExtra(Constants.FROM_UI_LIST_01, false));
        final PlayerActivity player = open(PlayerActivity.class).get();
        waitFor(() -> isPlaying(player));
        assertEquals("Trip", text(player, R.id.player_slideshowtitle));
        assertEquals("Trip", engine(player).getMovie().getTitle());
    }

    @Test
    public void deletedMovieLeavesTheListWithItsTimelineFiles() throws Exception {
        String path = saveMovie("Trip");
        // Saving also keeps a copy of the timeline file, under the same name, in the timeline
        // folder under PICS_SDCARD_PATH; the delete must remove both files.
        File copy = new File(Constants.PICS_SDCARD_PATH + "timeline", new File(path).getName());
        assertTrue(copy.isFile());
        // The main screen's auto movie is saved too, but never listed.
        saveMovie("abddfagasdwq5yh378aafjkf");
        ListMoviesActivity list = Robolectric.buildActivity(ListMoviesActivity.class,
                new Intent(mApp, ListMoviesActivity.class)).setup().get();
        ListView movies = list.findViewById(R.id.list_movies);
        // Two movies are saved, yet only the one titled Trip is a row.
        assertEquals(1, movies.getCount());

        // Deletion goes through a confirm dialog that names the movie.
        movies.getChildAt(0).findViewById(R.id.list_movies_item_fldelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Trip", ((TextView) confirm.findViewById(R.id.confirm_delete_movie_bold)).getText().toString());
        confirm.findViewById(R.id.confirm_delete_movie_onlylocal).performClick();

        // The list updates in place: no rows, the empty view shown, and the database row, the
        // timeline file and its copy gone.
        assertEquals(0, movies.getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.listmovies_empty).getVisibility());
        assertEquals(0, count("select _id from movies where title=?", "Trip"));
        assertFalse(new File(path).exists());
        assertFalse(copy.exists());
    }

    @Test
    public void shareSaveReturnsToTheMainScreenAndSavesTheMovie() throws Exception {
        ActivityController<MainActivity> main = startApp(launcher());
        PlayerActivity player = makeMovie(main);
        // Captured before sharing, since the saved row and the toast are both found by this title.
        String title = engine(player).getMovie().getTitle();
        ShareActivity share = share(player);

        share.findViewById(R.id.sh_ll_save).performClick();
        backToMain(main);

        // The toast is the title, one space, then string_166.
        final String saved = title + " " + string(R.string.string_166);
        waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        Cursor cursor = PhotoMovieApplication.mPiCsService.getDatabaseConnection().getDatabase().rawQuery(
                "select file_path, uploaded from movies where title=?", new String[] {title});
        assertTrue(cursor.moveToFirst());
        String xml = new String(Files.readAllBytes(new File(cursor.getString(0)).toPath()),
                StandardCharsets.UTF_8);
        // Saving alone leaves the row's uploaded column at "0".
        assertEquals("0", cursor.getString(1));
        cursor.close();
        // The XML is the failure message; the saved timeline must point at the first phone photo
        // by its path.
        assertTrue(xml, xml.contains("src=\"" + mPhotos.get(0).getPath() + "\""));
        // The share screen's return flag must be cleared again once main is back.
        assertFalse(Constants.FLAG_IS_RETURN_FROM_SHARE_ACTIVITY);
        // The uploader's queue is emptied after saving.
        assertTrue(MovieUploader.getInstance(mApp).getTimeLineInfos().isEmpty());
    }

    @Test
    public void uploadShowsProgressThenTheFinishScreenAndTheMailLink() throws Exception {
        // The server accepts this token, the same one the sign-in redirect in signInToFacebook
        // carries.
        mServer.addFacebookUser("fb-token", "42", "Alice");
        ActivityController<MainActivity> main = startApp(launcher());
        PlayerActivity player = makeMovie(main);
        String title = engine(player).getMovie().getTitle();
        ShareActivity share = share(player);

        // The movie's photos are on the phone, so the server upload asks for a Facebook sign-in.
        share.findViewById(R.id.sh_ll_server).performClick();
        // Signs in now but holds the result back, so the share screen gets it inside the lock
        // below.
        Runnable signedIn = signInToFacebook(share);

        final MovieUploader uploader = MovieUploader.getInstance(mApp);
        UploadFrameView bar = main.get().findViewById(R.id.main_upload_view);
        // While the stand-in's monitor is held it answers nothing, so the upload stays running.
        synchronized (mServer) {
            // Delivering the result starts the upload, so it happens under the lock: the upload
            // cannot finish before the progress state is checked.
            signedIn.run();
            backToMain(main);
            waitFor(uploader::isRunning);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(View.VISIBLE, bar.findViewById(R.id.up_progress_upload).getVisibility());
            assertEquals(View.GONE, bar.findViewById(R.id.up_iv_result).getVisibility());
            assertEquals(string(R.string.string_152),
                    ((TextView) bar.findViewById(R.id.up_tv_upload_status)).getText().toString());
        }
        // Once the lock is released the server answers and the upload can finish.
        waitFor(uploader::isFinished);
        // One more idle runs any UI update posted when the upload finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(uploader.getUploadResult());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.up_iv_result).getVisibility());
        assertEquals(string(R.string.string_153),
                ((TextView) bar.findViewById(R.id.up_tv_upload_status)).getText().toString());
        // The id the server gave the upload; the server must return the movie under it, and the
        // local row must carry it marked uploaded.
        String movieId = uploader.getMovieId();
        assertEquals(title, ((Movie) new AzureConnection().getMovie(movieId).getResult()).getTitle());
        assertEquals(1, count("select _id from movies where content_id=? and uploaded='1'", movieId));

        // A tap on the finished bar opens the finish screen; its share button the mail screen.
        bar.performClick();
        // The tap starts the finish screen with a result request, built here from that request.
        ShadowActivity.IntentForResult finishRequest = shadowOf(main.get()).getNextStartedActivityForResult();
        FinishUploadingActivity finish = Robolectric.buildActivity(FinishUploadingActivity.class,
                finishRequest.intent).setup().get();
        assertEquals(title, text(finish, R.id.sh_tv_movie_title));
        assertTrue(uploader.isEnded());
        finish.findViewById(R.id.sh_btn_share).performClick();
        assertTrue(finish.isFinishing());
        // Returning the finish screen's result to main hides the upload bar.
        shadowOf(main.get()).receiveResult(finishRequest.intent, shadowOf(finish).getResultCode(), null);
        assertEquals(View.GONE, bar.getVisibility());

        NotifyScreenActivity notify = open(NotifyScreenActivity.class).get();
        // The link is expected to end with the uploaded movie's id.
        String link = "http://movies.example/?id=" + movieId;
        assertEquals(title, text(notify, R.id.sh_tv_movie_name));
        assertEquals(link, text(notify, R.id.sh_tv_movie_link));
        // Installed before the tap so exactly one mail app matches and the send intent goes
        // straight to it.
        ComponentName mailer = install("org.example.mail", "Compose");
        notify.findViewById(R.id.sh_ll_mail).performClick();
        Intent mail = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(mailer, mail.getComponent());
        assertEquals(link, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Signs in on the Facebook screen that the share screen started, through the redirect URL the
     * sign-in page gives; returns the handing of its result back to the share screen.
     */
    private Runnable signInToFacebook(final ShareActivity share) throws Exception {
        // The share screen started the Facebook screen with a result request; its intent builds
        // that screen.
        final ShadowActivity.IntentForResult login = shadowOf(share).getNextStartedActivityForResult();
        final FaceBookLoginActivity facebook = Robolectric.buildActivity(FaceBookLoginActivity.class,
                login.intent).setup().get();
        WebView page = facebook.findViewById(R.id.webauth);
        // Calling the page's client with the redirect URL stands for the page navigating there;
        // the token in it is the one the server knows.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=fb-token&expires_in=0");
        // The screen finishes once the account from the token is stored.
        waitFor(facebook::isFinishing);
        assertEquals("Alice", PreferenceUtils.getFacebookAccount(mApp).getUser());
        // The caller decides when the share screen receives the result, for example while holding
        // the server's lock.
        return () -> shadowOf(share).receiveResult(login.intent, shadowOf(facebook).getResultCode(), null);
    }

    @Test
    public void facebookShareUploadsTheMoviesPhotosIntoAnAlbum() throws Exception {
        mServer.addFacebookUser("fb-token", "42", "Alice");
        ActivityController<MainActivity> main = startApp(launcher());
        PlayerActivity player = makeMovie(main);
        String title = engine(player).getMovie().getTitle();
        // Counted before sharing: the album made on the server must hold exactly this many photos.
        int photos = count("select _id from moviephoto where selected=1");
        ShareActivity share = share(player);
        // This package is the free version: the Facebook and mixi rows are not shown.
        assertEquals(View.GONE, share.findViewById(R.id.rootLinearLayout).getVisibility());

        // Behind that check: what a tap on the Facebook row calls.
        ReflectionHelpers.callInstanceMethod(share, "onClickFacebook");
        // Sign-in and its result are run at once here; no lock is held, so the upload goes
        // straight through.
        signInToFacebook(share).run();
        backToMain(main);
        final MovieUploader uploader = MovieUploader.getInstance(mApp);
        waitFor(uploader::isFinished);
        assertTrue(uploader.getUploadResult());

        // The album is looked up on the server with the same token; getNumberPhoto gives a string,
        // hence String.valueOf.
        Album album = PhotoMovieApplication.mPiCsService.getLatestFBUploadAlbum();
        ContentSearchCondition search = new ContentSearchCondition();
        search.setAlbumId(album.getId());
        search.setToken("fb-token");
        assertEquals(String.valueOf(photos), new FacebookConnection().getAlbum(search).getNumberPhoto());
        assertEquals(1, count("select _id from movies where title=? and uploaded='1'", title));
    }

    @Test
    public void uploadOfAPhotoGoneFromThePhoneFailsAndTheNextUploadGoesThrough() throws Exception {
        mServer.addFacebookUser("fb-token", "42", "Alice");
        // Signs in through the connection and stores the account directly, without the Facebook
        // screen.
        PreferenceUtils.setFacebookAccount(mApp,
                new FacebookConnection().login("fbconnect://success#access_token=fb-token&expires_in=0"));
        // The movie and its timeline are saved first, still pointing at all three photos.
        saveMovie("Trip");
        final MovieUploader uploader = MovieUploader.getInstance(mApp);
        uploader.setSaveShareType(1);
        // The second photo is deleted after saving, so the timeline names a file that no longer
        // exists and the upload fails.
        assertTrue(mPhotos.get(1).delete());
        uploader.addMovieInfo(movieInfo("Trip"));
        uploader.start();
        waitFor(uploader::isFinished);
        assertFalse(uploader.getUploadResult());

        // The same path is written again and the same movie queued again; the second start on the
        // same uploader must succeed.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", mPhotos.get(1));
        uploader.addMovieInfo(movieInfo("Trip"));
        uploader.start();
        // isFinished was already true after the first run, so this wait is on the uploaded row
        // instead.
        waitFor(() -> count("select _id from movies where title=? and uploaded='1'", "Trip") == 1);
        assertTrue(uploader.getUploadResult());
    }

    /** Installs an app whose activity takes a mail to send. */
    private ComponentName install(String packageName, String activity) throws Exception {
        // The class name is the package, a dot, then the activity name.
        ComponentName name = new ComponentName(packageName, packageName + "." + activity);
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        // The activity must be known to the package manager before a filter can be added for it.
        packages.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // DEFAULT is needed for the activity to match an implicit start resolved with
        // MATCH_DEFAULT_ONLY.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        packages.addIntentFilterForActivity(name, filter);
        return name;
    }

    @Test
    public void mailLinkSkipsBluetoothAndLetsTheUserChooseAmongMailApps() throws Exception {
        // The extras are set directly, so the mail screen is tested without an upload.
        Intent intent = new Intent(mApp, NotifyScreenActivity.class).putExtra("share_name", "Trip")
                .putExtra("movie_id", "1001").putExtra("TemplateThumbnailFrame", "t01.png");
        NotifyScreenActivity notify = Robolectric.buildActivity(NotifyScreenActivity.class, intent).setup().get();
        // With only this package answering mail, the tap shows MSG_012 and starts nothing: the
        // screen does not count it as a mail app.
        install("com.android.bluetooth", "opp.BluetoothOppLauncherActivity");
        notify.findViewById(R.id.sh_ll_mail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.MSG_012), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // Two mail apps, so the tap shows a chooser dialog instead of starting one directly.
        install("org.example.mail", "Compose");
        install("org.example.post", "Write");
        notify.findViewById(R.id.sh_ll_mail).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list_email);
        assertEquals(2, choices.getCount());
        // Row 1's label is read before the click and then matched against the label of the app the
        // mail intent starts.
        String chosen = ((TextView) choices.getAdapter().getView(1, null, choices)
                .findViewById(R.id.mail_chooser_item_name)).getText().toString();
        choices.performItemClick(null, 1, 1);
        Intent mail = shadowOf(mApp).getNextStartedActivity();
        assertEquals(chosen, mApp.getPackageManager().getApplicationLabel(
                mApp.getPackageManager().getApplicationInfo(mail.getComponent().getPackageName(), 0)).toString());
        // The link uses the movie_id extra, 1001.
        assertEquals("http://movies.example/?id=1001", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A friend's movie as the movie server holds it after their upload. */
    private String uploadFriendMovie() throws Exception {
        // A timeline whose one photo is the phone's second photo, by path, so playing it must map
        // that path into the movie's photos.
        String timeline = "<PictMovie id=\"t01\" category=\"basic\" frame=\"t01.png\" bgm=\"t01.m4a\""
                + " fontColor=\"#FFFFFF\" duration=\"6000\" title=\"Sea trip\" description=\"\" owner=\"Bob\">"
                + "<Photo start=\"0\" duration=\"3000\" note=\"p1\" src=\"" + mPhotos.get(1).getPath()
                + "\" thumbnail=\"\" orientation=\"0\" caption=\"\"/>"
                + "<Text start=\"0\" duration=\"2000\" note=\"title\"/></PictMovie>";
        Movie movie = new Movie();
        movie.setTitle("Sea trip");
        movie.getTemplate().setId("t01");
        Account owner = new Account();
        owner.setUser("Bob");
        // A listener whose every method does nothing and returns null.
        UploadListener listener = (UploadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UploadListener.class}, (proxy, method, args) -> null);
        // The result holds ids separated by colons; the part before the first colon is the movie
        // id the link uses.
        String ids = new AzureConnection().uploadMovie(movie,
                new ByteArrayInputStream(timeline.getBytes(StandardCharsets.UTF_8)),
                new PiCsServerConnection.UploadInfo(false, listener), owner, 0);
        return ids.substring(0, ids.indexOf(':'));
    }

    @Test
    public void movieLinkPlaysTheServersMovie() throws Exception {
        Intent link = new Intent(LINK_ACTION, Uri.parse("photomoviecreator://?id=" + uploadFriendMovie()));
        // Resolved with MATCH_DEFAULT_ONLY, as a tapped link is.
        ResolveInfo target = mApp.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);

        startApp(link);
        // MainActivity starts the list screen and then the player; open takes their intents in
        // that order.
        open(ListMoviesActivity.class);
        final PlayerActivity player = open(PlayerActivity.class).get();
        assertEquals(LINK_ACTION, player.getIntent().getAction());
        waitFor(() -> isPlaying(player));
        assertEquals("Sea trip", text(player, R.id.player_slideshowtitle));
        assertEquals("Bob", engine(player).getMovie().getOwner().getName());
        // The timeline's photo path is stored exactly once as orginal_url in moviephoto.
        assertEquals(1, count("select _id from moviephoto where orginal_url=?", mPhotos.get(1).getPath()));
    }

    @Test
    public void linkToAMissingMovieShowsTheServersError() throws Exception {
        // An id the server does not hold.
        Intent link = new Intent(LINK_ACTION, Uri.parse("photomoviecreator://?id=404"));
        // The player is built straight from the link, without MainActivity.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, link).setup().get();
        // The toast shows the server's error text, compared word for word.
        waitFor(() -> "The movie does not exist.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, player.findViewById(R.id.player_progressbar).getVisibility());
        // On that error the progress bar is hidden and no engine is built.
        assertNull(engine(player));
    }

    /** The settings' Picasa row opens the sign-in dialog; the user types and signs in. */
    private static void signIn(SettingActivity setting, String password) {
        // While signed out, the Picasa row opens a sign-in dialog with email and password fields.
        setting.findViewById(R.id.ln_PicasaWebAlbum).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.lg_et_email)).setText(EMAIL);
        ((EditText) dialog.findViewById(R.id.lg_et_pass)).setText(password);
        dialog.findViewById(R.id.lg_bt_login).performClick();
    }

    @Test
    public void picasaSignInShowsTheAccountAndSignOutClearsIt() throws Exception {
        mServer.addGoogleAccount(EMAIL, "secret");
        // A public album for the account, which the app must sync after sign-in.
        mServer.addPicasaAlbum(EMAIL, "Holiday", "public");
        ActivityController<MainActivity> main = startApp(launcher());
        main.get().findViewById(R.id.main_setting).performClick();
        SettingActivity setting = open(SettingActivity.class).get();
        // string_508 is what the account label shows while signed out.
        assertEquals(string(R.string.string_508), text(setting, R.id.tv_picasaAccount));

        signIn(setting, "secret");
        waitFor(() -> EMAIL.equals(text(setting, R.id.tv_picasaAccount)));
        assertEquals(EMAIL, PreferenceUtils.getPicasaAccount(mApp).getUser());
        // The account's albums are synced.
        waitFor(() -> count("select _id from albums where title=?", "Holiday") == 1);

        // Now signed in, the same row starts the logout screen with a result request instead of
        // the dialog.
        setting.findViewById(R.id.ln_PicasaWebAlbum).performClick();
        ShadowActivity.IntentForResult request = shadowOf(setting).getNextStartedActivityForResult();
        PicasaLogoutActivity logout = Robolectric.buildActivity(PicasaLogoutActivity.class, request.intent)
                .setup().get();
        assertEquals(EMAIL, text(logout, R.id.tv_PicasaAccount));
        logout.findViewById(R.id.picasa_btn_logout).performClick();
        assertTrue(logout.isFinishing());
        // The logout result returned to settings clears the stored account and restores the
        // signed-out label.
        shadowOf(setting).receiveResult(request.intent, shadowOf(logout).getResultCode(), null);

        assertNull(PreferenceUtils.getPicasaAccount(mApp));
        assertEquals(string(R.string.string_508), text(setting, R.id.tv_picasaAccount));
    }

    @Test
    public void wrongPicasaPasswordLeavesTheSettingsSignedOut() throws Exception {
        mServer.addGoogleAccount(EMAIL, "secret");
        // Settings is built directly, with no EULA or photo sync.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                new Intent(mApp, SettingActivity.class)).setup().get();
        signIn(setting, "wrong");
        // A wrong password shows string_197.
        waitFor(() -> string(R.string.string_197).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(PreferenceUtils.getPicasaAccount(mApp));
        assertEquals(string(R.string.string_508), text(setting, R.id.tv_picasaAccount));
        // The sign-in progress bar is hidden again after the failure.
        assertEquals(View.GONE, setting.findViewById(R.id.llSignInOutProgressBar).getVisibility());
    }
}
