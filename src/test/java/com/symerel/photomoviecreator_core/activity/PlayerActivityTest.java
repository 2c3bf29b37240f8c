/*
 * Drives PlayerActivity under Robolectric against the app's PiCsService and database. setUp seeds
 * five local photos, and playGroup groups them through the service and starts the player, as a tap
 * in GroupActivity would. Each test then clicks a controller button, builds the edit screen from
 * the recorded intent, and hands that screen's result back through receiveResult. It then checks
 * the RenderingEngine, which it reads from the player's private mRenderingEngine field. The
 * service finishes work on its own threads, so every wait goes through waitFor, which idles the
 * main looper until a condition holds.
 */
package com.symerel.photomoviecreator_core.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.standin.ServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The player as the app starts it: from a photo group (GroupActivity stores the group's photos and
 * broadcasts MOVIE_PHOTO_ACTION) or from the movie list (a timeline path), with the engine
 * stand-in's controller opening the edit screens and their results coming back to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Photos seeded per test. Assertions pair it with a template's slot count through Math.min
     * because the movie takes at most that many: 3 slots with 5 photos gives 3 movie photos.
     */
    private static final int GROUP_PHOTOS = 5;

    private Application mApp;
    private PiCsService mService;
    /** The lifecycle of the player that the test plays. */
    private ActivityController<PlayerActivity> mPlayer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The service is a static field of PhotoMovieApplication, so the tests share the app's
        // instance and write straight into its database connection.
        mService = PhotoMovieApplication.mPiCsService;
        for (int i = 0; i < GROUP_PHOTOS; i++) {
            // "1" + i builds the hours 10 to 14 of one day, so p0 gets "2012-05-01 10:00:00" and
            // p4 gets "2012-05-01 14:00:00", all public.
            insertPhoto("p" + i, "/sdcard/DCIM/p" + i + ".jpg", "2012-05-01 1" + i + ":00:00");
        }
    }

    /** A photo as the sync stores it. */
    private void insertPhoto(String id, String content, String date) {
        ContentValues values = new ContentValues();
        values.put("content_id", id);
        values.put("content", content);
        values.put("thumbnail_url", content);
        values.put("date_created", date);
        values.put("public_level", "public");
        // Rows go in through the schema directly, into the same database the service queries, so
        // the service sees them at once.
        DatabaseConnection.PHOTOS_SCHEMA.insert(mService.getDatabaseConnection().getDatabase(), values);
    }

    /** Runs the UI thread until the condition holds (the service works on its own threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round runs what is queued on the main looper and then sleeps 10 ms. 500 rounds
        // bound the wait to about five seconds plus the time spent idling.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static RenderingEngine engine(PlayerActivity player) {
        // Reflection is needed because the engine is private. It can be null before playback is
        // set up or after the player is destroyed, which the unlock test asserts.
        return ReflectionHelpers.getField(player, "mRenderingEngine");
    }

    private static boolean isPlaying(PlayerActivity player) {
        // The null check comes first so this can be polled before the engine exists.
        return engine(player) != null && engine(player).isPlaying();
    }

    /** What GroupActivity does on a tap on a group, then the player playing that group. */
    @SuppressWarnings("unchecked")
    private PlayerActivity playGroup() throws InterruptedException {
        // One-element arrays let the callbacks, which may capture only effectively final locals,
        // pass results back from the service's threads.
        final HashMap<Integer, Object>[] groups = new HashMap[1];
        // The result is a map whose key 0 holds the photo cursor and key 1 the list of Katamary
        // groups. The test plays the first group.
        mService.createKatamary("%", mService.createFilter(mApp, 0, 0),
                result -> groups[0] = (HashMap<Integer, Object>) result.getResult());
        waitFor(() -> groups[0] != null);
        Katamary group = ((ArrayList<Katamary>) groups[0].get(1)).get(0);
        final boolean[] stored = {false};
        // The group's photos must be stored as movie photos before the broadcast at 128, because
        // that broadcast is what the player reacts to.
        mService.createMoviePhoto((Cursor) groups[0].get(0), group, result -> stored[0] = true);
        waitFor(() -> stored[0]);

        // KATAMARY_NAME supplies the on-screen title. groupPhotosPlayWithTitleAndFrame expects
        // "Spring".
        Intent intent = new Intent(mApp, PlayerActivity.class).putExtra(Constants.KATAMARY_NAME, "Spring");
        mPlayer = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        final PlayerActivity player = mPlayer.get();
        // Sent only after setup() has run the player through resume, in the same order the app
        // uses.
        mApp.sendBroadcast(new Intent(GroupActivity.MOVIE_PHOTO_ACTION));
        waitFor(() -> isPlaying(player));
        return player;
    }

    /** The selected movie photos, by position: the photos a movie is saved with. */
    private ArrayList<String> moviePhotoCaptions() {
        Cursor cursor = mService.getMoviePhoto(false);
        ArrayList<String> captions = new ArrayList<String>();
        while (cursor.moveToNext()) {
            captions.add(cursor.getString(cursor.getColumnIndex("caption")));
        }
        // Closed here because callers need only the strings, and waitFor may call this hundreds of
        // times.
        cursor.close();
        return captions;
    }

    /** Opens a screen through the controller button and starts it with the request's intent. */
    private static ShadowActivity.IntentForResult open(PlayerActivity player, int button,
            int requestCode) {
        player.findViewById(button).performClick();
        // The click only records the request and Robolectric does not launch the target, so
        // callers build that activity from request.intent themselves. The codes in use are 0 for
        // theme, 1 for title and 2 for photos.
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    /** The title edit, typing title, returned to the player with the lifecycle Android runs around it. */
    private void editTitle(PlayerActivity player, String oldTitle, String title) {
        ShadowActivity.IntentForResult request = open(player, R.id.btn_edit_title, 1);
        // The player pauses before the editor is created and stops after it, the order Android
        // uses when one activity opens another.
        mPlayer.pause();
        ActivityController<EditTitleActivity> editor =
                Robolectric.buildActivity(EditTitleActivity.class, request.intent).setup();
        EditTitleActivity edit = editor.get();
        mPlayer.stop();
        EditText value = ((LinearLayout) edit.findViewById(R.id.tt_ll_titles)).getChildAt(0)
                .findViewById(R.id.tt_ed_title_value);
        // The first title row must already show the current title, which proves the player passed
        // it in the request intent.
        assertEquals(oldTitle, value.getText().toString());
        value.setText(title);
        ((EditText) edit.findViewById(R.id.tt_ed_description)).setText("Two days by the sea");
        edit.findViewById(R.id.btn_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent data = shadowOf(edit).getResultIntent();
        assertEquals(title, data.getStringArrayListExtra("title_values").get(0));
        assertEquals("Two days by the sea", data.getStringExtra("title_description"));
        assertTrue(data.getBooleanExtra("isChangeMovieTitleExtra", false));
        // The editor pauses, the player restarts and receives the result, and only then resumes,
        // because Android delivers onActivityResult before onResume. The editor is torn down last.
        editor.pause();
        mPlayer.restart();
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, data);
        mPlayer.resume();
        editor.stop().destroy();
        // Flushes whatever handling the result posted to the main looper before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupPhotosPlayWithTitleAndFrame() throws Exception {
        PlayerActivity player = playGroup();
        RenderingEngine engine = engine(player);
        TextView title = player.findViewById(R.id.player_slideshowtitle);
        assertEquals("Spring", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertNotNull(player.findViewById(R.id.fr_player_frame).getBackground());
        assertEquals(View.GONE, player.findViewById(R.id.player_progressbar).getVisibility());
        // Creation of the photo movie must be complete, not just playback started.
        assertTrue(engine.getEngineStatus().isCreatePhotoMovieFinish());
        // The photos the template chose are the movie's photos now.
        int slots = engine.getMovie().getTemplate().getNumberPhotos();
        assertEquals(Math.min(slots, GROUP_PHOTOS), moviePhotoCaptions().size());
    }

    /** Where the engine cached the movie's first photo; "" until then. */
    private static String firstLocalPath(PlayerActivity player) {
        // mLocalPaths holds one cached path per movie photo, and index 0 is the first.
        return ReflectionHelpers.<ArrayList<String>>getField(engine(player), "mLocalPaths").get(0);
    }

    @Test
    public void picasaPhotoOfThePlayedMovieIsCachedLocally() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        try {
            // Points the app's network requests at the local ServerStandIn for this test only, and
            // it is stopped in the finally block.
            server.pointApp(mApp);
            byte[] image = "picasa image bytes".getBytes(StandardCharsets.UTF_8);
            String albumId = server.addPicasaAlbum("alice@example.com", "Trip", "public");
            // Newer than the local photos: the first group.
            insertPhoto("PIC_1", server.getBaseUrl() + "picasa/photo/"
                    + server.addPicasaPhoto(albumId, "beach.jpg", image, 1356998400000L, null),
                    "2013-01-01 00:00:00");

            PlayerActivity player = playGroup();
            // Caching runs in the background, so the test waits for a non-empty path and then
            // compares the file's bytes with exactly what the server served.
            waitFor(() -> !TextUtils.isEmpty(firstLocalPath(player)));
            assertArrayEquals(image, Files.readAllBytes(Paths.get(firstLocalPath(player))));
        } finally {
            server.stop();
        }
    }

    @Test
    public void titleEditRenamesTheMovieWithoutPausingIt() throws Exception {
        PlayerActivity player = playGroup();
        editTitle(player, "Spring", "Our spring");

        assertEquals("Our spring", ((TextView) player.findViewById(R.id.player_slideshowtitle)).getText().toString());
        Movie movie = engine(player).getMovie();
        assertEquals("Our spring", movie.getTitle());
        assertEquals("Two days by the sea", movie.getDescription());
        // Still playing after the result, so a title change does not restart the engine as theme
        // and caption changes do.
        assertTrue(isPlaying(player));
        // The static flag is cleared once the result has been handled; a leftover true would leak
        // into later screens.
        assertFalse(EditTitleActivity.isFromEditTitle);
    }

    @Test
    public void themeChangeParsesTheNewTemplate() throws Exception {
        final PlayerActivity player = playGroup();
        String oldId = engine(player).getMovie().getTemplate().getId();
        ShadowActivity.IntentForResult request = open(player, R.id.btn_edit_theme, 0);
        EditThemeActivity edit = Robolectric.buildActivity(EditThemeActivity.class, request.intent).setup().get();
        ListView list = edit.findViewById(R.id.edittheme_list);
        int position = 0;
        // Skips adapter items that are not Template and the movie's current template, so the click
        // picks a different theme.
        while (!(list.getAdapter().getItem(position) instanceof Template)
                || oldId.equals(((Template) list.getAdapter().getItem(position)).getId())) {
            position++;
        }
        list.performItemClick(null, position, position);
        edit.findViewById(R.id.edit_theme02_buttonselect).performClick();
        // Selecting opens a dialog. The negative button leads to the result's "save current
        // timeline" extra being false, as asserted below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent data = shadowOf(edit).getResultIntent();
        Template template = (Template) data.getSerializableExtra("template");
        assertFalse(data.getBooleanExtra("save current timeline", true));
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, data);
        // Receiving the theme result stops playback at once; the engine plays again only after the
        // new template is parsed, hence the wait.
        assertFalse(isPlaying(player));
        waitFor(() -> isPlaying(player));

        Movie movie = engine(player).getMovie();
        assertNotEquals(oldId, movie.getTemplate().getId());
        assertEquals(template.getId(), movie.getTemplate().getId());
        // The photo count follows the new template's slots, so the movie photos were chosen again.
        assertEquals(Math.min(template.getNumberPhotos(), GROUP_PHOTOS), moviePhotoCaptions().size());
    }

    @Test
    public void captionEditRestartsTheMovie() throws Exception {
        final PlayerActivity player = playGroup();
        ShadowActivity.IntentForResult request = open(player, R.id.btn_edit_photos, 2);
        PhotoCaptionActivity edit = Robolectric.buildActivity(PhotoCaptionActivity.class, request.intent).setup().get();
        LinearLayout rows = edit.findViewById(R.id.lv_photos);
        // One row per selected movie photo.
        assertEquals(moviePhotoCaptions().size(), rows.getChildCount());
        ((EditText) rows.getChildAt(0).findViewById(R.id.cap_ed_caption)).setText("At the beach");
        edit.findViewById(R.id.btn_done).performClick();

        Intent data = shadowOf(edit).getResultIntent();
        assertTrue(data.getBooleanExtra("edit_caption", false));
        // The caption is already in the database before the player gets the result, so the edit
        // screen's done button writes it.
        assertEquals("At the beach", moviePhotoCaptions().get(0));
        // The player pauses the engine, and changePhotoOrder plays the movie again.
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, data);
        assertFalse(isPlaying(player));
        waitFor(() -> isPlaying(player));
        assertEquals("At the beach", moviePhotoCaptions().get(0));
    }

    /** A saved movie, as the movie list holds it, and the intent the list opens it with. */
    private Intent listMovie() {
        Template template = new Template();
        // This template file is what the saved movie and its timeline are built from.
        template.setFileName("PCTX/t01.xml");
        Movie movie = new Movie();
        movie.setTemplate(template);
        movie.setTitle("Trip");
        String path = mService.insertMovie(movie, false, "0", -1);
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < 3; i++) {
            Photo photo = new Photo();
            photo.setContent("/sdcard/DCIM/t" + i + ".jpg");
            photos.add(photo);
        }
        MovieUploader.TimeLineInfo info = new MovieUploader.TimeLineInfo();
        info.movie = movie;
        // Writes the three photos into the timeline file at that path.
        mService.parseToTimeLine(photos, info, path, -1);

        // With FROM_UI_LIST_01 and a timeline path, the player loads the movie itself; the list
        // test never sends MOVIE_PHOTO_ACTION.
        return new Intent(mApp, PlayerActivity.class).putExtra(Constants.KATAMARY_NAME, "Trip")
                .putExtra("time_line_path", path).putExtra(Constants.FROM_UI_LIST_01, true);
    }

    @Test
    public void backFromModifiedListMovieOverwritesItsTimeline() throws Exception {
        Intent intent = listMovie();
        String path = intent.getStringExtra("time_line_path");
        mPlayer = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        final PlayerActivity player = mPlayer.get();
        waitFor(() -> isPlaying(player));
        // The timeline's three photos have become the selected movie photos.
        assertEquals(3, moviePhotoCaptions().size());

        editTitle(player, "Trip", "Trip to the sea");
        // Back after an edit asks for confirmation with MSG_014 instead of closing. The positive
        // button saves and finishes the player.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getText(R.string.MSG_014), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.isFinishing());
        // The saved file carries the new title and still lists the last photo, t2, so the whole
        // timeline was rewritten, and the movies row's title changed with it.
        String xml = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("title=\"Trip to the sea\""));
        assertTrue(xml, xml.contains("src=\"/sdcard/DCIM/t2.jpg\""));
        Cursor row = mService.getDatabaseConnection().getDatabase().query("movies", new String[] {"title"},
                "file_path=?", new String[] {path}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Trip to the sea", row.getString(0));
        row.close();
    }

    @Test
    public void unlockThenLeavingBeforeThePhotosAreStoredClosesThePlayer() throws Exception {
        SQLiteDatabase db = mService.getDatabaseConnection().getDatabase();
        // While this thread holds the database, the service can't store the movie's photos.
        db.beginTransaction();
        try {
            mPlayer = Robolectric.buildActivity(PlayerActivity.class, listMovie()).setup();
            PlayerActivity player = mPlayer.get();
            // Creation cannot finish while the transaction below holds the database.
            assertFalse(engine(player).getEngineStatus().isCreatePhotoMovieFinish());
            // The screen is unlocked; its handling waits 700 ms. The user leaves meanwhile.
            mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            shadowOf(Looper.getMainLooper()).idle();
            // The player is destroyed inside the 700 ms before the unlock handling runs.
            mPlayer.pause().stop().destroy();
            // Advancing a full second runs that delayed handling after destroy. The player must
            // stay finishing and its engine must stay null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(player.isFinishing());
            assertNull(engine(player));
        } finally {
            // Ending without setTransactionSuccessful commits nothing, since this thread wrote
            // nothing, and it releases the database.
            db.endTransaction();
        }
        // The blocked photo store then completes, and all three photos arrive even though the
        // player is gone.
        waitFor(() -> moviePhotoCaptions().size() == 3);
    }
}
