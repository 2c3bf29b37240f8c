/*
 * Reads the coordinate pairs of photos from the database and asks the Android Geocoder for one
 * address per pair. It then writes the resulting names back to every photo at those coordinates.
 * updatePhotoLocations drives the loop over the cursor, and getLocation turns one address into a
 * PhotoLocation. getLocation returns null whenever nothing usable came back, so that pair is
 * skipped. The Geocoder lookups block, so the pass belongs on a background thread, and the UI
 * broadcast goes out only when at least one row changed.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills the place of the photos that have coordinates but no place yet: the Geocoder turns
 * each coordinate pair into a place, city, sub-admin area, admin area and country, which are
 * written to every photo at those coordinates. The location view is then told to refresh.
 */
public class ReverseGeocoder {
    private static final String TAG = "ReverseGeocoder";
    /**
     * Stored for every address part the Geocoder leaves null or empty, so the four part columns
     * are never written as null from here.
     */
    private static final String UNKNOWN = "Unknown";

    /**
     * The place of one coordinate pair, as written to the photos table.
     */
    public static class PhotoLocation {
        public String placeTaken;
        public String country;
        public String admin;
        public String subAdmin;
        public String city;
    }

    private final Context mContext;
    private final DatabaseConnection mDatabase;
    private final Geocoder mGeocoder;

    /**
     * @param database an opened connection
     */
    public ReverseGeocoder(Context context, DatabaseConnection database, Geocoder geocoder) {
        mContext = context;
        mDatabase = database;
        mGeocoder = geocoder;
    }

    /**
     * Looks up every coordinate pair that still lacks a place and writes the places found.
     * Sends the location broadcast when a photo was updated. Runs on the caller's (background)
     * thread.
     */
    public void updatePhotoLocations() {
        // Without a Geocoder backend every lookup would fail, so the pass ends before the database
        // is queried and no broadcast is sent.
        if (!Geocoder.isPresent()) {
            return;
        }
        int updated = 0;
        Cursor cursor = mDatabase.getPhotoLocations();
        try {
            while (cursor.moveToNext()) {
                // Column 0 is read as latitude and column 1 as longitude, and the same pair goes
                // back to updatePhotoLocation so the rows updated are those at the looked-up
                // coordinates.
                double latitude = cursor.getDouble(0);
                double longitude = cursor.getDouble(1);
                PhotoLocation location = getLocation(latitude, longitude);
                if (location != null) {
                    // The return value is summed as a count of changed rows, and a failed lookup
                    // adds nothing.
                    updated += mDatabase.updatePhotoLocation(latitude, longitude, location);
                }
            }
        } finally {
            cursor.close();
        }
        if (updated > 0) {
            Intent intent = new Intent(GroupActivity.KATAMARY_UPDATE_UI_ACTION);
            intent.putExtra(GroupActivity.ACTION_TYPE, GroupActivity.TYPE_GEOCODER);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * The place at the coordinates, or null when the Geocoder knows none. Missing parts are
     * "Unknown"; the place is the known parts from city to country.
     */
    private PhotoLocation getLocation(double latitude, double longitude) {
        List<Address> addresses;
        try {
            addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException | IllegalArgumentException e) {
            CommonUtils.logError(TAG, "No address for " + latitude + "," + longitude + ": "
                    + e.getMessage());
            return null;
        }
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        Address address = addresses.get(0);
        String[] parts = {
                address.getLocality(), address.getSubAdminArea(), address.getAdminArea(),
                address.getCountryName()
        };
        List<String> known = new ArrayList<String>();
        // Example: locality "Kyoto", no sub-admin area, admin area "Kyoto" and country "Japan"
        // give parts Kyoto, Unknown, Kyoto, Japan and known Kyoto, Japan, so placeTaken is "Kyoto,
        // Japan" with the repeated name joined once.
        for (int i = 0; i < parts.length; i++) {
            if (TextUtils.isEmpty(parts[i])) {
                parts[i] = UNKNOWN;
            } else if (!known.contains(parts[i])) {
                known.add(parts[i]);
            }
        }
        // All four parts empty means the address names nothing, so no row is written for this
        // pair.
        if (known.isEmpty()) {
            return null;
        }
        PhotoLocation location = new PhotoLocation();
        location.placeTaken = TextUtils.join(", ", known);
        location.city = parts[0];
        location.subAdmin = parts[1];
        location.admin = parts[2];
        location.country = parts[3];
        return location;
    }
}
