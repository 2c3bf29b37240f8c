/*
 * Builds a small photos and albums table, then replays grouping over it for each Filter.Type. It
 * checks the grouping by date unit, week, day, place level and album.
 */
package com.symerel.photomoviecreator_core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.symerel.photomoviecreator_core.connection.DatabaseConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Groups the photos table as the group screen does: rows of DatabaseConnection.getPhotos in the
 * type's order, a new group whenever isSameGroup fails against the group's first value, named by
 * getName, and each group's where clause selecting exactly its photos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterTest {
    private DatabaseConnection mConnection;
    /**
     * Each filter type is an inner class, so the tests create them through this instance.
     */
    private Filter mFilter = new Filter();

    @Before
    public void setUp() {
        // The database is a real SQLite file in the Robolectric app and is closed in tearDown.
        mConnection = new DatabaseConnection(RuntimeEnvironment.getApplication());
        mConnection.open();
        // Five photos span March 2012 to January 2013 and four cities in three countries. p1 to p4
        // are in albums a1 and a2, and p5 is in a3.
        photo("p1", "2012-03-30 10:00:00", "Tokyo", "Shibuya", "Tokyo-to", "Japan", "a1");
        photo("p2", "2012-04-01 09:00:00", "Tokyo", "Shibuya", "Tokyo-to", "Japan", "a1");
        photo("p3", "2012-04-20 12:00:00", "Osaka", "Kita", "Osaka-fu", "Japan", "a2");
        photo("p4", "2012-06-15 08:00:00", "L'Aquila", "L'Aquila", "Abruzzo", "Italy", "a2");
        photo("p5", "2013-01-02 18:00:00", "Paris", "Paris", "Ile-de-France", "France", "a3");
        // No album row is created for a3, so p5 has no album title to join.
        album("a1", "Trip");
        album("a2", "Work");
    }

    @After
    public void tearDown() {
        mConnection.close();
    }

    private void photo(String id, String date, String city, String subAdmin, String admin,
            String country, String albumId) {
        ContentValues values = new ContentValues();
        values.put("content_id", id);
        values.put("date_created", date);
        values.put("city", city);
        values.put("sub_admin", subAdmin);
        values.put("admin", admin);
        values.put("country", country);
        values.put("album_id", albumId);
        values.put("thumbnail_url", id + ".jpg");
        values.put("public_level", "public");
        // Rows go in through the schema objects directly, skipping any sync logic, so each test
        // knows exactly what the table holds.
        DatabaseConnection.PHOTOS_SCHEMA.insert(mConnection.getDatabase(), values);
    }

    private void album(String id, String title) {
        ContentValues values = new ContentValues();
        values.put("content_id", id);
        values.put("title", title);
        DatabaseConnection.ALBUMS_SCHEMA.insert(mConnection.getDatabase(), values);
    }

    /**
     * @return "name:photo ids" per group; checks each group's where clause on the way
     */
    private List<String> group(Filter.Type type) {
        List<String> groups = new ArrayList<String>();
        // Rows come back in the order the filter type defines; judging by the expected lists,
        // dates run newest first and places run by name.
        Cursor cursor = mConnection.getPhotos("%", type);
        int idIndex = cursor.getColumnIndex("content_id");
        Object first = null;
        Object last = null;
        StringBuilder ids = new StringBuilder();
        // The loop runs one step past the last row; there value stays null, which closes the last
        // open group.
        for (int i = 0; i <= cursor.getCount(); i++) {
            Object value = null;
            if (i < cursor.getCount()) {
                cursor.moveToPosition(i);
                value = type.getValue(cursor);
            }
            // Each value is compared with the group's first value, not the previous one. A run of
            // values that are each close to the next therefore still splits once it drifts too far
            // from where the group began.
            if (first != null && (value == null || !type.isSameGroup(value, first))) {
                groups.add(type.getName(last, first) + ":" + ids);
                Cursor members = mConnection.getPhotos(null, type.getWhereClause(last, first));
                // Every id is two characters long, so ids.length()/2 is the member count; the
                // where clause built from the last and first values must select exactly that many
                // rows.
                assertEquals(ids.toString(), ids.length() / 2, members.getCount());
                members.close();
                first = null;
                ids.setLength(0);
            }
            if (value != null) {
                // first is kept from the group's first row, and last moves on with every row, so
                // getName and getWhereClause receive the group's two ends.
                first = first == null ? value : first;
                last = value;
                ids.append(cursor.getString(idIndex));
            }
        }
        cursor.close();
        return groups;
    }

    private static List<String> ids(List<String> groups) {
        List<String> ids = new ArrayList<String>();
        for (String group : groups) {
            // Strips the "name:" prefix so that only the concatenated ids are left.
            ids.add(group.substring(group.lastIndexOf(':') + 1));
        }
        return ids;
    }

    @Test
    public void termGroupsByTheCurrentUnit() {
        Filter.Type term = mFilter.new DateFilter(RuntimeEnvironment.getApplication(), 2);
        // 3 days: March 30 and April 1 together, April 20 apart.
        assertEquals(Arrays.asList("p5", "p4", "p3", "p2p1"), ids(group(term)));
        // toFilter changes the unit: with 9, April 1 and April 20 join while March 30 stays apart;
        // with 10, June 15 also joins them; with 20 the groups are whole years, named 2013 and
        // 2012.
        assertEquals(Arrays.asList("p5", "p4", "p3p2", "p1"), ids(group(term.toFilter(9))));
        assertEquals(Arrays.asList("p5", "p4p3p2", "p1"), ids(group(term.toFilter(10))));
        List<String> years = group(term.toFilter(20));
        assertEquals(Arrays.asList("2013:p5", "2012:p4p3p2p1"), years);
    }

    @Test
    public void weekGroupsFollowTheMondayWeeksTheirWhereClauseSelects() {
        // Friday March 30 and Sunday April 1, 2012 are in one week counted from Monday.
        Filter.Type week = mFilter.new WeekFilter(RuntimeEnvironment.getApplication(), 0);
        // With a week counted from Monday, p1 and p2 form one group, as the where clause check
        // inside group confirms.
        assertEquals(Arrays.asList("p5", "p4", "p3", "p2p1"), ids(group(week)));
    }

    @Test
    public void dayGroupsHoldOneDayWhateverTheTimeTheFilterWasMade() {
        Filter.DayFilter day = mFilter.new DayFilter(RuntimeEnvironment.getApplication(), 0);
        // Made just before midnight and used later.
        day.mCalendar.set(Calendar.HOUR_OF_DAY, 23);
        day.mCalendar.set(Calendar.MINUTE, 59);
        assertFalse(day.isSameGroup("2012-03-31 10:00:00", "2012-04-01 09:00:00"));
        assertTrue(day.isSameGroup("2012-04-01 08:00:00", "2012-04-01 09:00:00"));
    }

    @Test
    public void placeGroupsByCityUpToCountry() {
        Filter.Type place = mFilter.new AreaFilter(RuntimeEnvironment.getApplication(), 0);
        // Level 0 groups by city, and the groups come out sorted by name.
        assertEquals(Arrays.asList("L'Aquila:p4", "Osaka:p3", "Paris:p5", "Tokyo:p2p1"),
                group(place));
        // toFilter(2) groups by the admin column, and toFilter(3) by country, which puts the three
        // Japanese photos together.
        assertEquals(Arrays.asList("Abruzzo:p4", "Ile-de-France:p5", "Osaka-fu:p3",
                "Tokyo-to:p2p1"), group(place.toFilter(2)));
        assertEquals(Arrays.asList("France:p5", "Italy:p4", "Japan:p3p2p1"),
                group(place.toFilter(3)));
    }

    @Test
    public void eventGroupsByAlbumTitleAndDropsPhotosWithoutAlbum() {
        Filter.Type event = mFilter.new AlbumFolderFilter(RuntimeEnvironment.getApplication(), 0);
        // Only photos whose album has a row are grouped, so p5 in a3 appears in no group.
        assertEquals(Arrays.asList("Trip:p2p1", "Work:p4p3"), group(event));
    }
}
