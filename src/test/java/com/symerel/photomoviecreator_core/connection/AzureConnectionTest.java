/*
 * Round-trips a movie through AzureConnection against ServerStandIn, which setUp starts and points
 * the app at before each test and tearDown stops. The upload test streams a timeline with an
 * UploadListener proxy that records its calls, then reads the movie back by the first half of the
 * returned id pair. The second test checks that the server's error message surfaces through
 * Result.getError. recorder is also used by FacebookConnectionTest.
 */
package com.symerel.photomoviecreator_core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symerel.photomoviecreator_core.downloader.UploadListener;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.standin.ServerStandIn;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AzureConnectionTest {
    private ServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ServerStandIn.start();
        mServer.pointApp(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void uploadedTimelineComesBackThroughTheMovieRead() throws Exception {
        String timeline = "<PictMovie id=\"t01\" title=\"Sea &amp; sun\" owner=\"Alice\">"
                + "<Photo start=\"0\" duration=\"3000\" note=\"p1\" src=\"/sdcard/a.jpg\"/></PictMovie>";
        Movie movie = new Movie();
        movie.setTitle("Summer trip");
        movie.setDescription("At the sea");
        movie.getTemplate().setId("t01");
        Account account = new Account();
        account.setId("00:11:22:33:44:55");
        account.setUser("Alice");
        HashMap<String, Object> calls = new HashMap<String, Object>();

        String ids = new AzureConnection().uploadMovie(movie,
                new ByteArrayInputStream(timeline.getBytes(StandardCharsets.UTF_8)),
                new PiCsServerConnection.UploadInfo(false, recorder(calls)), account, 0);

        // The upload returns two non-empty parts joined by a colon, and the first part is the
        // movie id that getMovie takes.
        assertTrue(ids, ids.matches("[^:]+:[^:]+"));
        // The last progress value equals the stream's total byte count. The timeline is all ASCII,
        // so its char length equals its UTF-8 length. The cast to long makes a Long, which is
        // needed to equal the boxed value the proxy stored.
        assertEquals((long) timeline.length(), calls.get("onProgressUpdate"));

        Result result = new AzureConnection().getMovie(ids.substring(0, ids.indexOf(':')));
        Movie read = (Movie) result.getResult();
        assertEquals(ids.substring(0, ids.indexOf(':')), read.getId());
        assertEquals("Summer trip", read.getTitle());
        assertEquals("At the sea", read.getDescription());
        assertEquals("Alice", read.getOwner().getName());
        // The timeline comes back byte for byte, including the escaped "&amp;".
        assertEquals(timeline, read.getTimeLineContent());
    }

    @Test
    public void missingMovieGivesTheServersErrorMessage() throws Exception {
        Result result = new AzureConnection().getMovie("unknown");

        assertNull(result.getResult());
        assertEquals("The movie does not exist.", result.getError().getMessage());
    }

    /** An UploadListener keeping, per method, the first argument of its last call (true if none). */
    static UploadListener recorder(Map<String, Object> calls) {
        return (UploadListener) Proxy.newProxyInstance(UploadListener.class.getClassLoader(),
                new Class<?>[] {UploadListener.class}, (proxy, method, args) -> {
                    // A method without arguments has null args and is recorded as true, so
                    // onPostUpload reads true. A later call overwrites an earlier one under the
                    // same name.
                    calls.put(method.getName(), args == null ? true : args[0]);
                    return null;
                });
    }
}
