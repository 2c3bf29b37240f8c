package com.symerel.photomoviecreator_core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.symerel.photomoviecreator_core.dto.LoginInfo;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.sco.LoginCondition;
import com.symerel.photomoviecreator_core.standin.ServerStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicasaConnectionTest {
    private static final String EMAIL = "alice@example.com";

    private ServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ServerStandIn.start();
        mServer.pointApp(RuntimeEnvironment.getApplication());
        mServer.addGoogleAccount(EMAIL, "secret");
    }

    @After
    public void tearDown() {
        // Stopping after each test means every test starts from a server that holds only the
        // account added in setUp.
        mServer.stop();
    }

    @Test
    public void loggedInUserListsTheAlbumsAndPhotosTheServerHolds() throws Exception {
        String tripId = mServer.addPicasaAlbum(EMAIL, "Trip", "public");
        mServer.addPicasaAlbum(EMAIL, "Home", "private");
        // This album belongs to another user, so the size of 2 asserted below shows that getAlbums
        // keeps only the albums of search.getUserId.
        mServer.addPicasaAlbum("bob@example.com", "Bob's", "public");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 PNG is stored so that getWidth and getHeight can be checked against known numbers.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        String photoId = mServer.addPicasaPhoto(tripId, "beach.png", png.toByteArray(), 1356998400000L, "35.6 139.7");

        PicasaConnection connection = new PicasaConnection();
        // The token from LoginInfo is the only credential carried over; getAlbums and getPhotos
        // authenticate through the Account set on the search.
        LoginInfo info = connection.login(condition("secret"));
        Account account = new Account();
        account.setUser(EMAIL);
        account.setToken(info.getToken());
        ContentSearchCondition search = new ContentSearchCondition();
        search.setAccount(account);
        search.setUserId(account.getUser());

        ArrayList<Album> albums = connection.getAlbums(search);
        assertEquals(2, albums.size());
        // The order of the albums is not asserted, so the Trip album is picked by its id.
        Album trip = albums.get(0).getId().equals(tripId) ? albums.get(0) : albums.get(1);
        assertEquals("Trip", trip.getTitle());
        // The photo count comes back as the string "1", not as a number.
        assertEquals("1", trip.getNumberPhoto());
        assertEquals("public", trip.getPublicLevel());

        // Adding the album id to the same search narrows getPhotos to that album.
        search.setAlbumId(tripId);
        ArrayList<Photo> photos = connection.getPhotos(search);
        assertEquals(1, photos.size());
        Photo photo = photos.get(0);
        assertEquals(photoId, photo.getId());
        assertEquals(tripId, photo.getAlbumId());
        assertEquals("beach.png", photo.getTitle());
        // The taken date is returned as the same millisecond count that was stored, in string
        // form.
        assertEquals("1356998400000", photo.getTakenDate());
        assertEquals("35.6 139.7", photo.getPosition());
        assertEquals(4, photo.getWidth());
        assertEquals(3, photo.getHeight());
        assertEquals("public", photo.getPublicLevel());
        assertEquals(mServer.getBaseUrl() + "picasa/photo/" + photoId, photo.getContent());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A refused login returns null rather than throwing.
        assertNull(new PicasaConnection().login(condition("wrong")));
    }

    private static LoginCondition condition(String password) {
        LoginCondition condition = new LoginCondition();
        condition.setEmail(EMAIL);
        condition.setPassword(password);
        return condition;
    }
}
