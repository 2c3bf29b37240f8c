/*
 * Drives FacebookConnection against ServerStandIn, with a user registered under token "fb-token",
 * id "100" and name "Alice". The upload test logs in from a redirect URL, creates an album and
 * uploads a file into it. It then confirms the upload through getPhoto, the bytes served at the
 * photo's content URL, and the album's photo count. A TemporaryFolder rule holds the image file
 * and removes it after each test.
 */
package com.symerel.photomoviecreator_core.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.symerel.photomoviecreator_core.dto.FileResgistrationInfo;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.standin.ServerStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookConnectionTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ServerStandIn.start();
        mServer.pointApp(RuntimeEnvironment.getApplication());
        mServer.addFacebookUser("fb-token", "100", "Alice");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void photoUploadedIntoNewAlbumIsFoundAndCounted() throws Exception {
        FacebookConnection connection = new FacebookConnection();
        // The access token is taken from the fragment of the redirect URL and matches the one
        // registered in setUp.
        Account account = connection.login("fbconnect://success#access_token=fb-token&expires_in=0");
        assertEquals("Alice", account.getUser());
        Album album = new Album();
        album.setTitle("photo movie creator");
        String albumId = connection.createAlbum(album, account.getToken());

        // Larger than one 8 KB chunk of the upload.
        byte[] image = new byte[20000];
        // Seed 1 gives the same bytes on every run. 20000 bytes span three 8192-byte chunks: 8192
        // + 8192 + 3616.
        new Random(1).nextBytes(image);
        File file = mFolder.newFile("a.jpg");
        Files.write(file.toPath(), image);
        FileResgistrationInfo info = new FileResgistrationInfo();
        info.setAccount(account);
        info.setAlbumId(albumId);
        info.setFileName("Upload.jpg");
        info.setInputStream(new FileInputStream(file));
        HashMap<String, Object> calls = new HashMap<String, Object>();
        Photo uploaded = connection.upload(info,
                new PiCsServerConnection.UploadInfo(false, AzureConnectionTest.recorder(calls)));
        // onPostUpload takes no arguments, so the recorder stores true for it.
        assertEquals(true, calls.get("onPostUpload"));

        ContentSearchCondition photoSearch = new ContentSearchCondition();
        photoSearch.setPhotoId(uploaded.getId());
        photoSearch.setAccount(account);
        Photo found = connection.getPhoto(photoSearch);
        assertEquals(uploaded.getId(), found.getId());
        try (InputStream in = new URL(found.getContent()).openStream()) {
            // The content URL serves exactly the uploaded bytes, so the chunks were joined in
            // order.
            assertArrayEquals(image, in.readAllBytes());
        }

        ContentSearchCondition albumSearch = new ContentSearchCondition();
        albumSearch.setAlbumId(albumId);
        albumSearch.setToken(account.getToken());
        // The album's photo count comes back as the string "1".
        assertEquals("1", connection.getAlbum(albumSearch).getNumberPhoto());
    }

    @Test
    public void missingAlbumIsNull() throws Exception {
        ContentSearchCondition albumSearch = new ContentSearchCondition();
        albumSearch.setAlbumId("999999");
        albumSearch.setToken("fb-token");

        // An unknown album yields null rather than an exception.
        assertNull(new FacebookConnection().getAlbum(albumSearch));
    }
}
