package com.symerel.photomoviecreator_core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.connection.AzureConnection;
import com.symerel.photomoviecreator_core.connection.PicasaConnection;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.sco.LoginCondition;
import com.symerel.photomoviecreator_core.standin.MediaStandIn;
import com.symerel.photomoviecreator_core.standin.ServerStandIn;
import com.symerel.photomoviecreator_core.xmlparser.EngineParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PiCsServiceTest {
    /**
     * The temporary folder is the root the MediaStandIn provider lists, so each test starts with
     * no media.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Context mContext;
    private PiCsService mService;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The service comes from the application's static field, so its database is the one the
        // application created.
        mService = PhotoMovieApplication.mPiCsService;
        mDb = mService.getDatabaseConnection().getDatabase();
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        MediaStandIn.setFolder(mFolder.getRoot());
        // The uploader is a process-wide singleton; each test's application gets its own.
        ReflectionHelpers.setStaticField(MovieUploader.class, "sUploader", null);
    }

    /**
     * Creates an empty file, with its parent folders, and sets its modified time from a
     * "yyyy-MM-dd HH:mm" string; the sync reads dates from these times.
     */
    private File photo(String path, String date) throws Exception {
        File file = new File(mFolder.getRoot(), path);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime());
        return file;
    }

    private static void waitForSyncs() throws Exception {
        // Submits an empty task to SYNC_EXECUTOR and waits up to 30 seconds for it to finish.
        PiCsService.SYNC_EXECUTOR.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the listener has its result. */
    private static Result await(AtomicReference<Result> result) throws Exception {
        // Up to 1000 rounds of idling the main looper with a 10 ms sleep, about 10 seconds in all;
        // returns null if the listener never fires.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /**
     * Returns the first column of every row of the query, in row order.
     */
    private String[] column(String sql, String... args) {
        Cursor cursor = mDb.rawQuery(sql, args);
        String[] values = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            values[i] = cursor.getString(0);
        }
        cursor.close();
        return values;
    }

    @Test
    public void localSyncFillsTheTablesAndASecondSyncAppliesTheChanges() throws Exception {
        File first = photo("trip/a.jpg", "2020-05-02 10:00");
        photo("trip/b.jpg", "2020-05-02 09:00");
        File gone = photo("home/c.jpg", "2020-04-01 12:00");
        // The mp3 file must end up in the Music table and not in photos.
        photo("music/song.mp3", "2020-01-01 00:00");

        mService.performSyncLocal();
        waitForSyncs();

        // Three image files become three photo rows, and the albums are named after their folders
        // with their photo counts.
        assertEquals(3, column("select content from photos").length);
        assertEquals("home:1 trip:2", String.join(" ",
                column("select title || ':' || num_photos from albums order by title")));
        assertEquals("song", column("select title from Music where type=0")[0]);

        gone.delete();
        File added = photo("trip/d.jpg", "2020-05-03 08:00");
        // The change is 100 seconds (100000 ms), so the date_updated in seconds clearly moves past
        // its old value.
        first.setLastModified(first.lastModified() + 100000);
        mService.performSyncLocal();
        waitForSyncs();

        // date_updated is stored in seconds. Only the touched file and the new file are at or
        // after first.lastModified()/1000, which shows that the second sync rewrites just those
        // rows.
        assertEquals(first.getPath() + " " + added.getPath(), String.join(" ", column(
                "select content from photos where date_updated>=? order by content",
                String.valueOf(first.lastModified() / 1000))));
        // The count stays at 3 because c.jpg was removed and d.jpg was added.
        assertEquals(3, column("select content from photos").length);
        // The home album disappears once its only photo is gone, and trip now counts 3.
        assertEquals("trip:3", String.join(" ",
                column("select title || ':' || num_photos from albums")));
    }

    @Test
    public void createKatamaryGroupsByTermPlaceAndEventAndReleasesTheSync() throws Exception {
        photo("trip/a.jpg", "2020-05-02 10:00");
        photo("trip/b.jpg", "2020-05-02 09:00");
        photo("home/c.jpg", "2020-04-01 12:00");
        mService.performSyncLocal();
        waitForSyncs();
        // Trip photos get the city Kyoto and the home photo gets Osaka, so the place grouping has
        // known names.
        mDb.execSQL("update photos set city = case when content like '%trip%' then 'Kyoto'"
                + " else 'Osaka' end");

        // The flag is set before createKatamary runs. The thread below waits on it as a pending
        // sync would, and the test later requires the flag cleared and that thread woken.
        PiCsService.sNofityPending.set(true);
        Thread waitingSync = new Thread(() -> {
            synchronized (PiCsService.sNofityPending) {
                while (PiCsService.sNofityPending.get()) {
                    try {
                        PiCsService.sNofityPending.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        waitingSync.start();

        // Each group is written as name:count:beginIndex, and the name is left out for the term
        // filter. Date gives the two May photos from index 0, then the April photo at 2; album
        // order follows the titles, so home is at 0 and trip at 1.
        String[] expected = {"2:0 1:2", "Kyoto:2:0 Osaka:1:2", "home:1:0 trip:2:1"};
        int[] types = {Filter.Type.DATE_TYPE, Filter.Type.AREA_TYPE, Filter.Type.ALBUM_TYPE};
        for (int t = 0; t < types.length; t++) {
            AtomicReference<Result> result = new AtomicReference<Result>();
            mService.createKatamary("%", mService.createFilter(mContext, types[t], 0),
                    result::set);
            @SuppressWarnings("unchecked")
            HashMap<Integer, Object> value = (HashMap<Integer, Object>) await(result).getResult();
            @SuppressWarnings("unchecked")
            ArrayList<Katamary> katamaries = (ArrayList<Katamary>) value.get(1);
            StringBuilder groups = new StringBuilder();
            for (Katamary katamary : katamaries) {
                groups.append(groups.length() > 0 ? " " : "")
                        .append(t == 0 ? "" : katamary.getName() + ":")
                        .append(katamary.getNumsPhoto()).append(':')
                        .append(katamary.getBeginIndex());
            }
            assertEquals(expected[t], groups.toString());
            // The cursor covers all three photos whatever the grouping; it is closed here because
            // the map does not close it.
            assertEquals(3, ((Cursor) value.get(0)).getCount());
            ((Cursor) value.get(0)).close();
        }
        assertFalse(PiCsService.sNofityPending.get());
        waitingSync.join(5000);
        assertFalse(waitingSync.isAlive());
    }

    private AtomicReference<Result> autoMovie() throws Exception {
        AtomicReference<Result> result = new AtomicReference<Result>();
        mService.getAutoMovie(1, new AsyncTaskStatus(), result::set);
        await(result);
        return result;
    }

    @Test
    public void autoMovieIsTheLatestMovieElseTheNewestPhotosElseTheSample() throws Exception {
        // With no photos and no movies, the result carries only an error whose message is
        // playsamplemovie.
        assertEquals("playsamplemovie", autoMovie().get().getError().getMessage());

        photo("trip/a.jpg", "2020-05-02 10:00");
        photo("trip/b.jpg", "2020-05-02 09:00");
        photo("home/c.jpg", "2020-04-01 12:00");
        mService.performSyncLocal();
        waitForSyncs();
        // With photos but no movie, the result is empty and without error; two autoMoviephoto rows
        // with LOC_ ids are stored instead.
        Result fromPhotos = autoMovie().get();
        assertNull(fromPhotos.getError());
        assertNull(fromPhotos.getResult());
        assertEquals(2, column("select orginal_url from autoMoviephoto where content_id like 'LOC_%'")
                .length);

        Movie movie = new Movie();
        movie.setTitle("Trip");
        // Once a movie row exists, getAutoMovie returns a cursor on it, and its file_path equals
        // the path insertMovie returned.
        String path = mService.insertMovie(movie, false, "0", -1);
        Cursor latest = (Cursor) autoMovie().get().getResult();
        assertEquals("Trip", latest.getString(latest.getColumnIndex("title")));
        assertEquals(path, latest.getString(latest.getColumnIndex("file_path")));
        latest.close();
    }

    /** Two movie photos and a movie on the t01 template queued in the uploader. */
    private MovieUploader queueMovie(File a, File b) throws Exception {
        Photo first = new Photo();
        first.setId("p1");
        first.setContent(a.getPath());
        first.setCaption("hello");
        Photo second = new Photo();
        second.setId("p2");
        second.setContent(b.getPath());
        ArrayList<Photo> photos = new ArrayList<Photo>();
        photos.add(first);
        photos.add(second);
        AtomicReference<Result> stored = new AtomicReference<Result>();
        mService.createMoviePhoto(photos, null, false, stored::set);
        await(stored);

        MovieUploader.TimeLineInfo info = new MovieUploader.TimeLineInfo();
        info.movie = new Movie();
        info.movie.setTitle("Trip");
        info.movie.getTemplate().setFileName("PCTX/t01.xml");
        MovieUploader uploader = MovieUploader.getInstance(mContext);
        uploader.addMovieInfo(info);
        return uploader;
    }

    @Test
    public void savedTimelineIsAMoviesRowAndAFileEngineParserReadsBack() throws Exception {
        File a = photo("trip/a.jpg", "2020-05-02 10:00");
        File b = photo("trip/b.jpg", "2020-05-02 09:00");
        CountDownLatch saved = new CountDownLatch(1);
        // saveTimeline calls the runnable when it is done; the latch lets the test wait up to 30
        // seconds for that.
        queueMovie(a, b).saveTimeline(false, saved::countDown);
        assertTrue(saved.await(30, TimeUnit.SECONDS));

        String path = column("select file_path from movies where title=?", "Trip")[0];
        // The movies row points into the app files directory, and a copy with the same relative
        // path must exist under PICS_SDCARD_PATH.
        assertTrue(path.startsWith(mContext.getFilesDir().getPath()));
        assertTrue(new File(Constants.PICS_SDCARD_PATH
                + path.substring(mContext.getFilesDir().getPath().length() + 1)).isFile());
        Movie read = new Movie();
        ArrayList<Integer> photosIndex = new ArrayList<Integer>();
        ArrayList<Photo> photos = new ArrayList<Photo>();
        EngineParser.setForcePauseStatus(false);
        // Parsing the saved file back recovers the title and the photo paths in order, together
        // with the caption given to the first photo.
        EngineParser.parseTemplate(new FileInputStream(path), read, photosIndex, 0, 0, 0, photos,
                false);
        assertEquals("Trip", read.getTitle());
        assertEquals(a.getPath(), photos.get(0).getContent());
        assertEquals("hello", photos.get(0).getCaption());
        assertEquals(b.getPath(), photos.get(1).getContent());
        assertEquals("[-3, 0, 1, 0, 1, -3]", photosIndex.toString());
    }

    @Test
    public void uploadToTheMovieServerLeavesTheServersIdOnTheMovieRow() throws Exception {
        // The server is started inside the test and stopped in finally, so a failed assertion does
        // not leave it running.
        ServerStandIn server = ServerStandIn.start();
        try {
            server.pointApp(mContext);
            MovieUploader uploader = queueMovie(photo("trip/a.jpg", "2020-05-02 10:00"),
                    photo("trip/b.jpg", "2020-05-02 09:00"));
            uploader.setSaveShareType(0);
            // The uploader is a thread; the loop polls for up to 3000 rounds of 10 ms, about 30
            // seconds, until it has finished and its queue is empty.
            uploader.start();
            for (int i = 0; i < 3000 && !(uploader.isFinished() && uploader.getTimeLineInfos()
                    .isEmpty()); i++) {
                Thread.sleep(10);
            }
            assertTrue(uploader.getUploadResult());

            String movieId = uploader.getMovieId();
            // After the upload the movie row holds the server's movie id as content_id, with
            // uploaded set to 1.
            assertEquals(movieId + ":1", String.join(" ", column(
                    "select content_id || ':' || uploaded from movies where title=?", "Trip")));
            assertEquals("Trip", ((Movie) new AzureConnection().getMovie(movieId).getResult())
                    .getTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void picasaSyncFillsTheTablesFromTheServer() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        try {
            server.pointApp(mContext);
            server.addGoogleAccount("alice@example.com", "secret");
            String albumId = server.addPicasaAlbum("alice@example.com", "Trip", "public");
            // Empty photo bytes are enough because only the rows written by the sync are checked.
            String photoId = server.addPicasaPhoto(albumId, "beach.png", new byte[0],
                    1356998400000L, "35.6 139.7");
            String noPositionId = server.addPicasaPhoto(albumId, "dunes.png", new byte[0],
                    1357084800000L, null);
            LoginCondition login = new LoginCondition();
            login.setEmail("alice@example.com");
            login.setPassword("secret");
            Account account = new Account();
            account.setUser("alice@example.com");
            account.setToken(new PicasaConnection().login(login).getToken());

            mService.performSyncPicasa(account);
            waitForSyncs();

            // Synced albums, photos and users are stored with ids prefixed PIC_.
            assertEquals("Trip", column("select title from albums where content_id=?",
                    "PIC_" + albumId)[0]);
            // The latitude is the first part of the "35.6 139.7" position string, and album_id
            // links to the prefixed album id.
            assertEquals("beach.png 35.6 PIC_" + albumId, String.join(" ", column(
                    "select title || ' ' || latitude || ' ' || album_id from photos"
                    + " where content_id=? and user_id=?",
                    "PIC_" + photoId, "PIC_alice@example.com")));
            // The photo without a position takes none from the one before it.
            assertEquals("1", column("select count(*) from photos where content_id=?"
                    + " and latitude is null and longitude is null", "PIC_" + noPositionId)[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void firstStartSavesEachTemplatesBgmOnce() throws Exception {
        mService.performSaveBGMOfTemplate();
        // A second call must not add rows again: exactly one Music row of type 1 per template is
        // expected.
        mService.performSaveBGMOfTemplate();

        assertEquals("t01.m4a t02.m4a", String.join(" ",
                column("select url from Music where type=1 order by url")));
        assertTrue(column("select title from Music where url=?", "t01.m4a")[0]
                .contains("Quiet Morning"));
        // CommonUtils.getMusic writes the BGM copies there.
        assertTrue(new File(Constants.MUSIC_SDCARD_FOLDER).isDirectory());
    }
}
