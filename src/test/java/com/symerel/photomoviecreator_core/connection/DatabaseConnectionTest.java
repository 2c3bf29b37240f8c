/*
 * Exercises DatabaseConnection and the EntrySchema tables it opens, on Robolectric's SQLite, with
 * a plain Application in place of the app's own. Every test opens a fresh connection in setUp and
 * closes it in tearDown. The values helper builds ContentValues from key/value pairs, and column
 * reads one column of the first row matching a where clause. Together they check table creation,
 * row writes through a schema, upgrade from an older layout, and the connection's selection
 * queries.
 */
package com.symerel.photomoviecreator_core.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.symerel.photomoviecreator_core.models.EntrySchema;
import com.symerel.photomoviecreator_core.models.Photo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseConnectionTest {
    private DatabaseConnection mConnection;
    private SQLiteDatabase mDB;

    @Before
    public void setUp() {
        mConnection = new DatabaseConnection(RuntimeEnvironment.getApplication());
        mConnection.open();
        mDB = mConnection.getDatabase();
    }

    @After
    public void tearDown() {
        mConnection.close();
    }

    /**
     * Needs an even count: with an odd count the last key reads pairs[i + 1] past the end and
     * throws.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    private String column(EntrySchema schema, String where, String column) {
        Cursor cursor = schema.query(mDB, where, null);
        try {
            // Fails the test when no row matches; only the first matching row is read.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndex(column));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void openCreatesEveryTableWithTheSchemaColumnsInOrder() {
        EntrySchema[] schemas = {
                DatabaseConnection.ALBUMS_SCHEMA, DatabaseConnection.PHOTOS_SCHEMA,
                DatabaseConnection.MOVIES_SCHEMA, DatabaseConnection.MOVIEPHOTO_SCHEMA,
                DatabaseConnection.USERS_SCHEMA, DatabaseConnection.MUSIC_SCHEMA,
                DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA, DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA
        };
        for (EntrySchema schema : schemas) {
            Cursor cursor = schema.query(mDB, null, null);
            assertEquals(0, cursor.getCount());
            assertEquals(0, cursor.getColumnIndex("_id"));
            cursor.close();
        }
        // Filter reads the thumbnail by the static index from the cursors of getPhotos.
        mDB.insert("photos", null, values("thumbnail_url", "t.jpg"));
        Cursor photos = mConnection.getPhotos(null, (String) null);
        assertTrue(photos.moveToFirst());
        assertEquals("t.jpg", photos.getString(DatabaseConnection.THUMBNAIL_COLUMN_INDEX));
        photos.close();
    }

    @Test
    public void insertOrUpdateInsertsWithoutIdAndUpdatesTheRowOfItsId() {
        EntrySchema albums = DatabaseConnection.ALBUMS_SCHEMA;
        ContentValues values = values("content_id", "LOC_1", "title", "Trip");
        values.put("num_photos", 3);
        // Without _id the call inserts and returns the new row id. With _id, as at 539, it updates
        // that row and returns the same id, leaving other columns such as num_photos as they were.
        long id = albums.insertOrUpdate(mDB, values);
        long other = albums.insertOrUpdate(mDB, values("content_id", "LOC_2", "title", "Work"));
        assertEquals(2, DatabaseUtils.queryNumEntries(mDB, "albums"));

        ContentValues update = values("title", "Holiday");
        update.put("_id", id);
        assertEquals(id, albums.insertOrUpdate(mDB, update));
        assertEquals(2, DatabaseUtils.queryNumEntries(mDB, "albums"));
        assertEquals("Holiday", column(albums, "content_id='LOC_1'", "title"));
        // num_photos was stored as the integer 3 and reads back as "3" through getString.
        assertEquals("3", column(albums, "content_id='LOC_1'", "num_photos"));
        assertEquals("Work", column(albums, "content_id='LOC_2'", "title"));

        albums.deleteById(mDB, id);
        Cursor cursor = albums.query(mDB, null, "content_id");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // After deleting the first album, the one remaining row is the second insert.
        assertEquals(other, cursor.getLong(0));
        cursor.close();

        // update returns the number of rows changed.
        assertEquals(1, albums.update(mDB, "content_id='LOC_2'", values("title", "Office")));
        assertEquals("Office", column(albums, null, "title"));
        albums.delete(mDB, "content_id='LOC_2'");
        assertEquals(0, DatabaseUtils.queryNumEntries(mDB, "albums"));
    }

    @Test
    public void upgradeAltersExistingTablesAndCreatesMissingOnes() {
        // create(null) gives an in-memory database holding only a two-column photos table, as an
        // older version would have.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY, content_id TEXT)");
        old.execSQL("INSERT INTO photos (content_id) VALUES ('LOC_1')");

        // Upgrading from 1 to 5 must add the missing columns to existing tables without losing
        // rows, and create the tables that are absent.
        new DatabaseConnection.DatabaseHelper(RuntimeEnvironment.getApplication())
                .onUpgrade(old, 1, 5);

        Cursor photos = DatabaseConnection.PHOTOS_SCHEMA.query(old, null, null);
        assertTrue(photos.moveToFirst());
        assertEquals("LOC_1", photos.getString(photos.getColumnIndex("content_id")));
        // The city column now exists, and the old row has null there.
        assertNull(photos.getString(DatabaseConnection.CITY_COLUMN_INDEX));
        photos.close();
        // queryNumEntries fails on a missing table, so 0 shows fbuploadAlbums was created.
        assertEquals(0, DatabaseUtils.queryNumEntries(old, "fbuploadAlbums"));
        old.close();
    }

    private void insertMoviePhoto(String id, String url, int selected, String caption) {
        // The column name "orginal_url" is spelled as the schema has it.
        ContentValues values = values("content_id", id, "orginal_url", url, "caption", caption);
        values.put("selected", selected);
        DatabaseConnection.MOVIEPHOTO_SCHEMA.insert(mDB, values);
    }

    @Test
    public void updateMoviePhotoWritesTheListedPhotosAndUnselectsTheRest() {
        insertMoviePhoto("p1", "http://host/1.jpg", 1, "");
        insertMoviePhoto("p2", "/sdcard/2.jpg", 0, "");
        insertMoviePhoto("p3", "/sdcard/3.jpg", 1, "");
        Photo photo = new Photo();
        photo.setId("p2");
        photo.setSelected(1);
        photo.setOrderNumber(4);
        photo.setCaption("beach");
        ArrayList<Photo> photos = new ArrayList<Photo>();
        photos.add(photo);

        // Returns 1 for the one photo listed. The listed p2 gets its selection, position and
        // caption, and p3, selected before but not listed, is unselected.
        assertEquals(1, mConnection.updateMoviePhoto(photos, false));
        EntrySchema schema = DatabaseConnection.MOVIEPHOTO_SCHEMA;
        assertEquals("1", column(schema, "content_id='p2'", "selected"));
        assertEquals("4", column(schema, "content_id='p2'", "position"));
        assertEquals("beach", column(schema, "content_id='p2'", "caption"));
        assertEquals("0", column(schema, "content_id='p3'", "selected"));
        // p2 is selected and has a local path, so a local photo exists.
        assertTrue(mConnection.hasLocalPhotos());

        // Only the remote photo selected: no local photo.
        photo.setId("p1");
        // Now only p1 is listed, so p2 is unselected, and p1's http URL is the only selected
        // photo.
        mConnection.updateMoviePhoto(photos, false);
        assertFalse(mConnection.hasLocalPhotos());
    }

    @Test
    public void musicSelectionFollowsUrl() {
        EntrySchema schema = DatabaseConnection.MUSIC_SCHEMA;
        schema.insert(mDB, values("content_id", "1", "url", "BGM/a.m4a", "selected", "1"));
        schema.insert(mDB, values("content_id", "2", "url", "BGM/b.m4a", "selected", "0"));
        // Photo 1 starts selected; after unselecting all and selecting by URL, only b.m4a is
        // selected.
        mConnection.unselectedAllMusic();
        mConnection.updateSelectedMusicByUrl("BGM/b.m4a");
        assertEquals("0", column(schema, "content_id='1'", "selected"));
        assertEquals("1", column(schema, "content_id='2'", "selected"));
    }

    @Test
    public void latestMovieIsTheNewestVisibleOne() {
        EntrySchema schema = DatabaseConnection.MOVIES_SCHEMA;
        schema.insert(mDB, values("title", "old", "date_created", "2012-01-01 00:00:00"));
        schema.insert(mDB, values("title", "new", "date_created", "2012-06-01 00:00:00"));
        schema.insert(mDB, values("title", "abddfagasdwq5yh378aafjkf",
                "date_created", "2013-01-01 00:00:00"));
        // The third row has the latest date yet is not returned, so getLatestMovie does not simply
        // take the largest date_created.
        Cursor cursor = mConnection.getLatestMovie();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("new", cursor.getString(cursor.getColumnIndex("title")));
        cursor.close();
    }
}
