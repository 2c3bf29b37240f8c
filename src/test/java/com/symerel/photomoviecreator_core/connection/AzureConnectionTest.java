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
import java.nio.charset.StandardCharsets;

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
        RecordingListener listener = new RecordingListener();

        String ids = new AzureConnection().uploadMovie(movie,
                new ByteArrayInputStream(timeline.getBytes(StandardCharsets.UTF_8)),
                new PiCsServerConnection.UploadInfo(false, listener), account, 0);

        assertTrue(ids, ids.matches("[^:]+:[^:]+"));
        assertEquals(timeline.length(), listener.mUploaded);

        Result result = new AzureConnection().getMovie(ids.substring(0, ids.indexOf(':')));
        Movie read = (Movie) result.getResult();
        assertEquals(ids.substring(0, ids.indexOf(':')), read.getId());
        assertEquals("Summer trip", read.getTitle());
        assertEquals("At the sea", read.getDescription());
        assertEquals("Alice", read.getOwner().getName());
        assertEquals(timeline, read.getTimeLineContent());
    }

    @Test
    public void missingMovieGivesTheServersErrorMessage() throws Exception {
        Result result = new AzureConnection().getMovie("unknown");

        assertNull(result.getResult());
        assertEquals("The movie does not exist.", result.getError().getMessage());
    }

    /**
     * Records what an upload tells its listener.
     */
    static class RecordingListener implements UploadListener {
        long mUploaded;
        Boolean mPostUpload;

        @Override
        public void onPreUpload() {
        }

        @Override
        public void onWriteOutputStreamBegin(long totalBytes) {
        }

        @Override
        public void onWriteOutputStreamFinish() {
        }

        @Override
        public void onProgressUpdate(long uploadedBytes, long totalBytes) {
            mUploaded = uploadedBytes;
        }

        @Override
        public void onGetInputStreamFinish() {
        }

        @Override
        public void onPostUpload(boolean result) {
            mPostUpload = result;
        }

        @Override
        public void onItemPostUpload(long uploadedBytes, long totalBytes, boolean result) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void uploadTimelineComplete() {
        }
    }
}
