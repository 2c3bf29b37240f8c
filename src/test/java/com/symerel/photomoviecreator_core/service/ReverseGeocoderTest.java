/*
 * Checks ReverseGeocoder.updatePhotoLocations against an open DatabaseConnection and a
 * Robolectric-shadowed Geocoder. setUp opens the database and seeds four photos rows before each
 * test, and tearDown closes it. The test fixes the Geocoder's answer and runs the update once,
 * then reads rows back through place and counts the matching broadcasts through
 * geocoderBroadcasts.
 */
package com.symerel.photomoviecreator_core.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;

import com.symerel.photomoviecreator_core.connection.DatabaseConnection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ReverseGeocoder fills the place of the photos that lack one and tells the location view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReverseGeocoderTest {
    /**
     * The Robolectric application is the Context of both the database and the Geocoder, and its
     * shadow records every broadcast sent through it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private DatabaseConnection mDatabase;
    private Geocoder mGeocoder;

    @Before
    public void setUp() {
        mDatabase = new DatabaseConnection(mApp);
        mDatabase.open();
        // A null place_taken and the text Unknown both count as missing, so LOC_1 and LOC_2 are
        // expected to be filled alike; LOC_3 already has a place and must keep it.
        insertPhoto("LOC_1", "35.5", "139.25", null);
        insertPhoto("LOC_2", "35.5", "139.25", "Unknown");
        insertPhoto("LOC_3", "34.75", "135.5", "Kyoto");
        // A broken coordinate that the Geocoder rejects.
        insertPhoto("LOC_4", "95.0", "139.25", null);
        mGeocoder = new Geocoder(mApp, Locale.US);
    }

    @After
    public void tearDown() {
        mDatabase.close();
    }

    /**
     * city is always written as Unknown and sub_admin is left out, so the test can tell which
     * columns the update writes.
     */
    private void insertPhoto(String id, String latitude, String longitude, String place) {
        ContentValues values = new ContentValues();
        values.put("content_id", id);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("place_taken", place);
        values.put("city", "Unknown");
        mDatabase.getDatabase().insert("photos", null, values);
    }

    /**
     * Returns place_taken, city, sub_admin, admin and country in that order; the row is assumed to
     * exist, as the result of moveToFirst is not checked.
     */
    private String[] place(String id) {
        Cursor cursor = mDatabase.getDatabase().query("photos",
                new String[] {"place_taken", "city", "sub_admin", "admin", "country"},
                "content_id = ?", new String[] {id}, null, null, null);
        try {
            cursor.moveToFirst();
            return new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)};
        } finally {
            cursor.close();
        }
    }

    private List<Intent> geocoderBroadcasts() {
        List<Intent> intents = shadowOf(mApp).getBroadcastIntents();
        // Keeps only broadcasts with the action katamary_update_ui_action and an action_type extra
        // of 1; a broadcast without that extra reads as -1 and is dropped.
        intents.removeIf(intent -> !"katamary_update_ui_action".equals(intent.getAction())
                || intent.getIntExtra("action_type", -1) != 1);
        return intents;
    }

    @Test
    public void fillsThePlaceOfPhotosWithoutOneAndTellsTheLocationView() {
        Address address = new Address(Locale.US);
        address.setLocality("Chiyoda");
        address.setAdminArea("Tokyo");
        address.setCountryName("Japan");
        shadowOf(mGeocoder).setFromLocation(Collections.singletonList(address));

        new ReverseGeocoder(mApp, mDatabase, mGeocoder).updatePhotoLocations();

        // Chiyoda, Tokyo, Japan joins locality, admin area and country with a comma and a space;
        // sub_admin is expected as Unknown while the address sets no sub-admin area.
        String[] filled = {"Chiyoda, Tokyo, Japan", "Chiyoda", "Unknown", "Tokyo", "Japan"};
        assertEquals(Arrays.asList(filled), Arrays.asList(place("LOC_1")));
        assertEquals(Arrays.asList(filled), Arrays.asList(place("LOC_2")));
        assertEquals("Kyoto", place("LOC_3")[0]);
        // Latitude 95 lies outside -90 to 90, so LOC_4 must get no place, and its failed lookup
        // must not keep the other rows from being filled.
        assertEquals(null, place("LOC_4")[0]);
        // One broadcast is expected for the whole run, although two rows were filled.
        assertEquals(1, geocoderBroadcasts().size());
    }
}
