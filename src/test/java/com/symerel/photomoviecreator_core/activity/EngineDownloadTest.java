package com.symerel.photomoviecreator_core.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.standin.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Supplier;

/**
 * The engine caches a movie's Picasa photos locally while the player plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineDownloadTest {

    /** Runs the UI thread until the value is there (the service and downloader use threads). */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(value.get() != null);
        return value.get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void picasaPhotoOfThePlayedMovieIsCachedLocally() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PiCsService service = PhotoMovieApplication.mPiCsService;
        ServerStandIn server = ServerStandIn.start();
        try {
            server.pointApp(app);
            byte[] image = "picasa image bytes".getBytes(StandardCharsets.UTF_8);
            String albumId = server.addPicasaAlbum("alice@example.com", "Trip", "public");
            String url = server.getBaseUrl() + "picasa/photo/"
                    + server.addPicasaPhoto(albumId, "beach.jpg", image, 1356998400000L, null);
            // The photo as the Picasa sync stores it.
            ContentValues values = new ContentValues();
            values.put("content_id", "PIC_1");
            values.put("content", url);
            values.put("thumbnail_url", url);
            values.put("date_created", "2013-01-01 00:00:00");
            values.put("public_level", "public");
            DatabaseConnection.PHOTOS_SCHEMA.insert(service.getDatabaseConnection().getDatabase(), values);

            // What GroupActivity does on a tap on the group, then the player.
            final Object[] grouped = new Object[1];
            service.createKatamary("%", service.createFilter(app, 0, 0), r -> grouped[0] = r.getResult());
            HashMap<Integer, Object> groups = (HashMap<Integer, Object>) waitFor(() -> grouped[0]);
            final Boolean[] stored = new Boolean[1];
            service.createMoviePhoto((Cursor) groups.get(0), ((ArrayList<Katamary>) groups.get(1)).get(0),
                    r -> stored[0] = true);
            waitFor(() -> stored[0]);
            Intent intent = new Intent(app, PlayerActivity.class).putExtra(Constants.KATAMARY_NAME, "Trip");
            PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
            app.sendBroadcast(new Intent(GroupActivity.MOVIE_PHOTO_ACTION));

            String path = waitFor(() -> {
                RenderingEngine engine = ReflectionHelpers.getField(player, "mRenderingEngine");
                ArrayList<String> paths = engine == null ? null : ReflectionHelpers.getField(engine, "mLocalPaths");
                return paths == null || TextUtils.isEmpty(paths.get(0)) ? null : paths.get(0);
            });
            assertTrue(path, new File(path).isFile());
            assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
        } finally {
            server.stop();
        }
    }
}
