/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which a JVM run does not
 * have. It answers LocalDataSource's image and audio queries from the files under one folder:
 * each query reads the folder again and builds its rows from the files themselves (path, name,
 * dates, EXIF date taken, orientation and position; the parent folder is the bucket). The
 * launcher and tests register it with Robolectric under "media" and point it at the folder.
 */
package com.symerel.photomoviecreator_core.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MediaStandIn extends ContentProvider {
    private static final String[] IMAGE_TYPES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    private static final String[] AUDIO_TYPES = {".mp3", ".m4a", ".aac", ".ogg", ".wav", ".flac"};

    private static File sFolder;

    /** The _id of each file, kept while the provider lives, as the real provider keeps them. */
    private final HashMap<String, Long> mIds = new HashMap<String, Long>();
    private SQLiteDatabase mDb;

    /** The folder whose files are the device's pictures and music. */
    public static void setFolder(File folder) {
        sFolder = folder;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT,"
                + " _display_name TEXT, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER, orientation INTEGER, latitude REAL, longitude REAL,"
                + " bucket_id TEXT, bucket_display_name TEXT, _size INTEGER)");
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT,"
                + " _display_name TEXT, date_added INTEGER, date_modified INTEGER, album TEXT,"
                + " album_art TEXT, artist TEXT, artist_id INTEGER, is_music INTEGER,"
                + " _size INTEGER)");
        return true;
    }

    /**
     * Runs the query on the rows of the folder's files as the media provider builds it: the
     * selection inside parentheses after WHERE and the sort order after ORDER BY.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Only the path picks the table here, so an item URI ending in an id still returns every
        // row of the folder, whereas MediaStore limits an item URI to that one row.
        String table = uri.getPath().contains("/audio/") ? "audio" : "images";
        mDb.delete(table, null, null);
        for (File file : listFiles(sFolder, "audio".equals(table) ? AUDIO_TYPES : IMAGE_TYPES)) {
            mDb.insert(table, null, "audio".equals(table) ? audioRow(file) : imageRow(file));
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null ? "*" : TextUtils.join(", ", projection));
        sql.append(" FROM ").append(table);
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE (").append(selection).append(')');
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        return mDb.rawQuery(sql.toString(), selectionArgs);
    }

    private static ArrayList<File> listFiles(File folder, String[] types) {
        ArrayList<File> files = new ArrayList<File>();
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return files;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                files.addAll(listFiles(child, types));
            } else {
                for (String type : types) {
                    if (child.getName().toLowerCase(Locale.ROOT).endsWith(type)) {
                        files.add(child);
                    }
                }
            }
        }
        return files;
    }

    private ContentValues fileRow(File file) {
        String path = file.getAbsolutePath();
        Long id = mIds.get(path);
        if (id == null) {
            id = Long.valueOf(mIds.size() + 1);
            mIds.put(path, id);
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("_size", file.length());
        return values;
    }

    private ContentValues imageRow(File file) {
        ContentValues values = fileRow(file);
        File parent = file.getParentFile();
        // The media provider's bucket id is the hash of the folder's path in lower case.
        values.put("bucket_id", String.valueOf(
                parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        values.put("bucket_display_name", parent.getName());
        long taken = file.lastModified();
        int orientation = 0;
        try (InputStream in = new FileInputStream(file)) {
            ExifInterface exif = new ExifInterface(in);
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date != null) {
                taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).parse(date)
                        .getTime();
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    break;
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put("latitude", latLong[0]);
                values.put("longitude", latLong[1]);
            }
        } catch (Exception e) {
            // No EXIF: the file's own date, upright, no position.
        }
        values.put("datetaken", taken);
        values.put("orientation", orientation);
        return values;
    }

    private ContentValues audioRow(File file) {
        ContentValues values = fileRow(file);
        values.put("album", file.getParentFile().getName());
        values.put("is_music", 1);
        return values;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas MediaStore answers with the MIME type of
        // the collection or item.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Throws in this stub, as do delete and update below, whereas MediaStore itself accepts
        // inserts, deletes and updates on these tables.
        throw new UnsupportedOperationException("The media stand-in is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in is read-only");
    }
}
