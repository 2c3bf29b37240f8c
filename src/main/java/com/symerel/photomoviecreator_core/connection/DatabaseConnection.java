/*
 * Wraps one SQLite database file holding the photo-movie data. A nested SQLiteOpenHelper creates
 * all eight schema tables on first use; when the version is raised, it alters the existing tables
 * and creates any missing ones. Callers construct the connection, call open() to get the writable
 * database, then use the query and update methods, which all work through mDB; close() releases
 * it. Table names and column layouts come from the static EntrySchema constants built from the
 * DatabaseTables classes. Updates that touch several rows run inside one transaction, so a failure
 * part way through rolls all of them back.
 */
package com.symerel.photomoviecreator_core.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.models.EntrySchema;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.service.DatabaseTables;
import com.symerel.photomoviecreator_core.service.ReverseGeocoder;

import java.util.ArrayList;

/**
 * An helper handle connect to internal SQLite.<br>
 * <li>Get photos and music.
 * <li>Update the data
 * <li>Create the main data tables
 */
public class DatabaseConnection {
    private static final String TAG = "DatabaseConnection";
    private static final String DATABASE_NAME = "pics.db";
    /**
     * Raising this number makes the helper run onUpgrade on devices that hold an older file; a
     * fresh install runs onCreate instead.
     */
    private static final int DATABASE_VERSION = 5;
    public static final EntrySchema ALBUMS_SCHEMA = new EntrySchema(DatabaseTables.Albums.class);
    public static final EntrySchema PHOTOS_SCHEMA = new EntrySchema(DatabaseTables.Photos.class);
    public static final EntrySchema MOVIES_SCHEMA = new EntrySchema(DatabaseTables.Movies.class);
    public static final EntrySchema MOVIEPHOTO_SCHEMA = new EntrySchema(DatabaseTables.MoviePhoto.class);
    public static final EntrySchema USERS_SCHEMA = new EntrySchema(DatabaseTables.Users.class);
    public static final EntrySchema MUSIC_SCHEMA = new EntrySchema(DatabaseTables.Musics.class);

    public static final EntrySchema AUTO_MOVIEPHOTO_SCHEMA = new EntrySchema(
            DatabaseTables.AutoMoviePhoto.class);

    public static final EntrySchema FB_UPLOAD_ALBUM_SCHEMA = new EntrySchema(
            DatabaseTables.FBUploadAlbums.class);
    /**
     * Set to true by onUpgrade when an upgrade from version 1 finds the Music table with no rows.
     * This class only ever sets it to true and never reads or resets it.
     */
    public static Boolean mIsNeededInnit = false;

    /**
     * Static, so every connection shares it. Each constructor replaces it with an empty list, and
     * onUpgrade then adds the eight schemas it loops over.
     */
    private static ArrayList<EntrySchema> mTableList = null;
    private DatabaseHelper mOpenHelper;
    private SQLiteDatabase mDB;
    private final Context mContext;

    public final Context getContext() {
        return mContext;
    }

    public final SQLiteDatabase getDatabase() {
        return mDB;
    }

    /**
     * Resolved once, when the class loads, from the photo schema's column order. They match a
     * cursor only if that cursor's columns follow the same layout.
     */
    public final static int DATE_TAKEN_COLUMN_INDEX = PHOTOS_SCHEMA.getColumnIndex("date_created");

    public final static int CITY_COLUMN_INDEX = PHOTOS_SCHEMA.getColumnIndex("city");

    public final static int COUNTRY_COLUMN_INDEX = PHOTOS_SCHEMA.getColumnIndex("country");

    public final static int ALBUM_ID_COLUMN_INDEX = PHOTOS_SCHEMA.getColumnIndex("album_id");
    public final static int THUMBNAIL_COLUMN_INDEX = PHOTOS_SCHEMA
            .getColumnIndex("thumbnail_url");

    public DatabaseConnection(Context context) {
        mContext = context;
        mOpenHelper = new DatabaseHelper(mContext);
        mTableList = new ArrayList<EntrySchema>();
    }

    /**
     * Must be called before any query or update, because mDB is null until then. The first call
     * may run the helper's onCreate or onUpgrade.
     */
    public final void open() {
        mDB = mOpenHelper.getWritableDatabase();
    }

    public final void close() {
        if (mDB != null)
            mDB.close();
    }

    /**
     * Runs the fixed SQL supplied by the filter type, with no bound arguments.
     */
    public final Cursor getPhotos(String albumId, Filter.Type albumType) {
        return mDB.rawQuery(albumType.getPhotoQuery(), null);
    }

    /**
     * The where text is passed to the schema query unchanged, and rows come back with the newest
     * date_created first.
     */
    public final Cursor getPhotos(String albumId, String where) {
        return PHOTOS_SCHEMA.query(mDB, where, "date_created"
                + " desc");
    }

    /**
     * LIKE 'PIC%' matches albums whose user_id starts with PIC. SQLite's LIKE ignores ASCII case,
     * so a lowercase prefix matches too.
     */
    public final Cursor getPicasaAddedAlbum() {
        String query = "select * " + " from " + "albums" + " where "
                + "albums" + "." + "user_id"
                + " like 'PIC%'";

        return mDB.rawQuery(query, null);
    }

    /**
     * Writes only captions that changed, matching rows by content_id. newCaption[i] pairs with
     * cursor row i, so the array needs at least getCount() entries, and each stored caption must
     * be non-null for equals to run. Returns -1 for a null or closed cursor, otherwise the
     * cursor's row count rather than the number of rows written. For example, three rows where
     * only row 1 changed issue one update and return 3.
     */
    public final int updateMoviePhoto(Cursor moviePhoto, String[] newCaption) {
        if (moviePhoto == null || moviePhoto.isClosed())
            return -1;
        final int count = moviePhoto.getCount();
        ContentValues values = new ContentValues();
        int colIndexCaption = moviePhoto
                .getColumnIndex("caption");

        int colIndexId = moviePhoto
                .getColumnIndex("content_id");
        // Built and then cleared for each update, so every statement gets exactly content_id=?
        // instead of an accumulated string.
        StringBuffer where = new StringBuffer();
        mDB.beginTransaction();
        try {
            for (int i = 0; i < count; i++) {
                moviePhoto.moveToPosition(i);
                String caption = moviePhoto.getString(colIndexCaption);
                if (!caption.equals(newCaption[i])) {
                    values.put("caption",
                            newCaption[i]);

                    String photoId = moviePhoto.getString(colIndexId);
                    where.append("content_id");
                    where.append("=?");
                    MOVIEPHOTO_SCHEMA.update(mDB, values, where.toString(),
                            new String[] {
                                photoId
                            });
                    where.setLength(0);
                }
            }
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
        return count;
    }

    /**
     * Clears selected on every movie photo, then sets each listed photo's selected flag by
     * content_id. When updateUnselect is false, it also writes the photo's position and caption.
     * Both steps share one transaction, so rows missing from the list end up unselected, and a
     * failure also undoes the clearing. Returns the list size.
     */
    public final int updateMoviePhoto(ArrayList<Photo> photos, boolean updateUnselect) {
        final int count = photos.size();
        ContentValues values = new ContentValues();
        StringBuffer where = new StringBuffer();

        mDB.beginTransaction();
        try {
            // One ContentValues is reused throughout. After this blanket clear, each loop pass
            // overwrites selected, and when updateUnselect is true that is the only key ever
            // written.
            values.put("selected", false);
            MOVIEPHOTO_SCHEMA.update(mDB, null, values);
            for (int i = 0; i < count; i++) {
                Photo photo = photos.get(i);
                values.put("selected",
                        photo.getSelected());
                if (!updateUnselect) {
                    values.put("position",
                            photo.getOrderNumber());
                    values.put("caption",
                            photo.getCaption());
                }
                where.append("content_id");
                where.append("=?");
                MOVIEPHOTO_SCHEMA.update(mDB, values, where.toString(),
                        new String[] {
                            String.valueOf(photo.getId())
                        });
                where.setLength(0);

            }
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
        return count;
    }

    /**
     * Writes each music's selected flag by content_id in one transaction. Music rows not in the
     * list keep their current value.
     */
    public final void updateMusics(ArrayList<Music> musics) {

        final int count = musics.size();
        ContentValues values = new ContentValues();
        StringBuffer where = new StringBuffer();
        mDB.beginTransaction();
        try {
            for (int i = 0; i < count; i++) {
                Music music = musics.get(i);
                values.put("selected",
                        music.getSelected());
                where.append("content_id");
                where.append("=?");
                MUSIC_SCHEMA.update(mDB, values, where.toString(),
                        new String[] {
                            String.valueOf(music.getId())
                        });
                where.setLength(0);
            }
            mDB.setTransactionSuccessful();
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Sets selected=1 on every row with this url without clearing the others; unselectedAllMusic
     * does that clearing.
     */
    public final void updateSelectedMusicByUrl(String url) {
        ContentValues values = new ContentValues();
        StringBuffer where = new StringBuffer();
        values.put("selected", 1);
        where.append("url");
        where.append("=?");
        MUSIC_SCHEMA.update(mDB, values, where.toString(),
                new String[] {
                    url
                });
        where.setLength(0);
    }

    public final void unselectedAllMusic() {
        ContentValues values = new ContentValues();
        values.put("selected", 0);
        MUSIC_SCHEMA.update(mDB, null, values);
    }

    /**
     * True when at least one selected movie photo has an orginal_url that does not start with
     * http. The cursor is closed on both paths before returning.
     */
    public final boolean hasLocalPhotos() {
        StringBuffer where = new StringBuffer();
        where.append("selected");
        where.append("=1 and ");
        where.append("orginal_url");
        where.append(" not like 'http%'");
        Cursor cursor = MOVIEPHOTO_SCHEMA.query(mDB, where.toString(),
                "position");
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Returns distinct latitude, longitude and place_taken triples where both coordinates are
     * present and place_taken is null or contains Unknown. updatePhotoLocation uses the same place
     * filter, so a triple read here can be written back there.
     */
    public final Cursor getPhotoLocations() {
        String[] projection = new String[] {
                "latitude",
                "longitude",
                "place_taken"
        };
        StringBuffer where = new StringBuffer();
        where.append("latitude").append(" not null and ");
        where.append("longitude").append(" not null and (");
        where.append("place_taken").append(" is null or ");
        where.append("place_taken").append(" like '%");
        where.append("Unknown").append("%')");
        return mDB.query(true, PHOTOS_SCHEMA.getTableName(), projection, where.toString(),
                null, null, null, null, null);
    }

    /**
     * Coordinates are appended as Double.toString text, so a row matches only when its stored
     * values compare equal to that literal. For example, latitude 48.85 produces latitude=48.85.
     * Only rows whose place is still null or Unknown are overwritten, so rows at the same spot
     * that already have a place keep their text.
     */
    public final int updatePhotoLocation(double latitude, double longitude,
            ReverseGeocoder.PhotoLocation location) {
        StringBuffer where = new StringBuffer();
        where.append("latitude").append("=").append(latitude)
                .append(" and ");
        where.append("longitude").append("=").append(longitude)
                .append(" and (");
        where.append("place_taken").append(" is null or ");
        where.append("place_taken").append(" like '%");
        where.append("Unknown").append("%')");

        ContentValues values = new ContentValues();
        values.put("place_taken", location.placeTaken);
        values.put("country", location.country);
        values.put("admin", location.admin);
        values.put("sub_admin", location.subAdmin);
        values.put("city", location.city);

        return PHOTOS_SCHEMA.update(mDB, where.toString(), values);
    }

    /**
     * SQLiteDatabase.update with a null where clause touches every row, so all movie photo
     * captions become empty strings.
     */
    public final void resetMoviePhotoCaption() {
        ContentValues values = new ContentValues();
        values.put("caption", "");
        mDB.update(MOVIEPHOTO_SCHEMA.getTableName(), values, null, null);
    }

    /**
     * A distinct query over all columns, sorted newest date_created first and limited to one row.
     * Rows carrying the excluded title never qualify.
     */
    public Cursor getLatestMovie() {
        return mDB.query(true, MOVIES_SCHEMA.getTableName(), null,
                "title" + "<> 'abddfagasdwq5yh378aafjkf'",
                null, null, null, "date_created" + " Desc",
                "1");
    }

    /**
     * Used through DatabaseConnection.open(). onCreate runs when the file does not exist yet, and
     * onUpgrade runs when the file's version is below DATABASE_VERSION.
     */
    public final static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            ALBUMS_SCHEMA.createTable(db);
            PHOTOS_SCHEMA.createTable(db);
            MOVIES_SCHEMA.createTable(db);
            USERS_SCHEMA.createTable(db);
            MOVIEPHOTO_SCHEMA.createTable(db);
            MUSIC_SCHEMA.createTable(db);
            AUTO_MOVIEPHOTO_SCHEMA.createTable(db);
            FB_UPLOAD_ALBUM_SCHEMA.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            mTableList.add(ALBUMS_SCHEMA);
            mTableList.add(PHOTOS_SCHEMA);
            mTableList.add(MOVIEPHOTO_SCHEMA);
            mTableList.add(MOVIES_SCHEMA);
            mTableList.add(USERS_SCHEMA);
            mTableList.add(AUTO_MOVIEPHOTO_SCHEMA);
            mTableList.add(MUSIC_SCHEMA);
            mTableList.add(FB_UPLOAD_ALBUM_SCHEMA);
            // All alters and creates commit together. An exception other than SQLException leaves
            // the transaction unsuccessful, which rolls back every table change.
            db.beginTransaction();
            try {
                for (int i = 0; i < mTableList.size(); i++) {
                    try {
                        String mTable_name = mTableList.get(i)
                                .getTableName();
                        StringBuffer sql = new StringBuffer();
                        sql.append("SELECT * FROM ");
                        sql.append("'");
                        sql.append(mTable_name);
                        sql.append("'");
                        // Existing tables are altered; a missing table throws and is created below
                        Cursor mCursor = db.rawQuery(sql.toString(), null);
                        if (mCursor != null) {
                            mCursor.close();
                            // A table the SELECT could read is passed to its schema's alterTable.
                            // An SQLException from either the SELECT or alterTable sends the
                            // schema to createTable in the catch below.
                            mTableList.get(i).alterTable(db);
                            if (mTableList.get(i).getTableName() == "Music"
                                    && oldVersion == 1) {
                                Cursor cursor = MUSIC_SCHEMA.query(db, null,
                                        "title");
                                if (cursor == null || cursor.getCount() == 0) {
                                    mIsNeededInnit = true;
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            if (TextUtils.equals(mTableList.get(i).getTableName(), "Movies")) {

                            }
                        }

                    } catch (SQLException e) {
                        // Reached when the table could not be read or altered. createTable builds
                        // it from the schema; an exception thrown here escapes the loop and rolls
                        // the whole transaction back.
                        mTableList.get(i).createTable(db);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        }

    }
}
