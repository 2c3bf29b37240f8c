/*
 * Mirrors a remote source's albums and photos into local SQLite tables, with subclasses supplying
 * the fetch calls, per-item accessors, column conversion and an id prefix that namespaces every
 * stored content_id, album_id and user_id. Whether the first sync is done is kept as a preference
 * flag per sync tag: a first album sync wipes the user's albums and bulk-inserts inside one
 * transaction, and later syncs diff the fetched list against local rows. The diff sorts local rows
 * by prefixed id, binary-searches each remote item, inserts or updates when the item is new or its
 * update date compares greater, and deletes rows never matched. Photo sync then clears
 * photos_dirty on the affected albums, and first-pass photo inserts wait on
 * PiCsService.sNofityPending, which sendBroadcastAndHoldNextBatch sets after a UI broadcast.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Geocoder;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.EntrySchema;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class DataSource implements DataSourceEvent {

    public static final String UNKNOWN_COUNTRY = "Unknown";
    public static final String UNKNOWN_ADMIN = "Unknown";
    public static final String UNKNOWN_SUB_ADMIN = "Unknown";
    public static final String UNKNOWN_CITY = "Unknown";
    public static final String DEFAULT_MODIFIED_DATE = "0";
    public static final int MAX_BUFFER = 300;

    /**
     * Column order is fixed: index 0 is read with getLong as the row id, 1 and 2 with getString as
     * content_id and date_updated, so reordering breaks the Metadata built in syncUserAlbums.
     */
    private static final String[] ALBUM_ID_EDITED_PROJECTION = new String[] {
        "_id",
        "content_id",
        "date_updated"
    };

    /**
     * Read by position exactly like the album projection, in syncAlbumPhotos.
     */
    private static final String[] PHOTO_ID_EDITED_PROJECTION = new String[] {
        "_id",
        "content_id",
        "date_updated"
    };

    private static final String TAG = "DataSource";

    protected Context mContext;
    protected SQLiteDatabase mDB;
    protected Geocoder mGeocoder;
    protected Calendar mCalendar;

    protected abstract void releaseData(final Object data);

    /**
     * One local row during a diff; mDeleted starts true and is cleared once the fetched list
     * contains the same prefixed id, so rows still true afterwards are deleted.
     */
    public static final class Metadata implements Comparable<Metadata> {

        public long mId;
        public String mEntryID;
        public String mDateUpdated;
        public boolean mDeleted = true;

        public Metadata() {}

        public Metadata(final long id, final String entryID,
                        final String dateUpdated) {
            mId = id;
            mEntryID = entryID;
            mDateUpdated = dateUpdated;
        }

        /**
         * Orders only by mEntryID, the order both Arrays.sort and Arrays.binarySearch depend on;
         * both ids must be non-null or String.compareTo throws NullPointerException.
         */
        @Override
        public int compareTo(final Metadata o) {
            return mEntryID.compareTo(o.mEntryID);
        }
    }

    public DataSource(final Context context, final SQLiteDatabase db) {
        mContext = context;
        mDB = db;
        mGeocoder = new Geocoder(mContext, Locale.getDefault());
        mCalendar = new GregorianCalendar();
    }

    protected abstract String getIdPrefix();

    protected abstract String getAlbumSyncTag();

    protected abstract String getPhotoSyncTag();

    protected abstract String getUserId();

    /**
     * Returns a flag which indicates status of album synchronization.
     *
     * @return Album synchronization status
     */
    protected boolean getSyncAlbumsStatus() {
        // Returns false until setSyncAlbumsStatus(true) runs for this subclass's tag, which routes
        // syncUserAlbums to the wipe-and-insert path.
        return PreferenceUtils.getSyncStatus(mContext, getAlbumSyncTag());
    }

    /**
     * Returns a flag which indicates status of photo synchronization.
     *
     * @return Photo synchronization status
     */
    protected boolean getSyncPhotosStatus() {
        return PreferenceUtils.getSyncStatus(mContext, getPhotoSyncTag());
    }

    /**
     * Sets synchronization status for album.
     */
    protected void setSyncAlbumsStatus(boolean isFinished) {
        PreferenceUtils.setSyncStatus(mContext, getAlbumSyncTag(), isFinished);
    }

    /**
     * Sets synchronization status for photo.
     *
     * @param isFinished status
     */
    protected void setSyncPhotosStatus(boolean isFinished) {
        PreferenceUtils.setSyncStatus(mContext, getPhotoSyncTag(), isFinished);
    }

    protected abstract int getSize(final Object data);

    protected abstract Object getObjectItem(final Object data, final int index);

    protected abstract String getObjectId(final Object item);

    protected abstract String getObjectAlbumId(final Object item);

    protected abstract String getObjectUpdateDate(final Object item);

    protected abstract void objectToAlbumValues(final Object item,
            final ContentValues values);

    protected abstract void objectToPhotoValues(final Object item,
            final ContentValues values);

    /**
     * Prepends the subclass prefix, for example prefix "ab" and id "42" give "ab42"; every id
     * written by the sync methods goes through this form.
     */
    public final String normalizedId(final String contentId) {
        final StringBuffer normalId = new StringBuffer();
        normalId.append(getIdPrefix());
        normalId.append(contentId);
        return normalId.toString();
    }

    /**
     * Strips as many leading characters as the prefix has, so "ab42" gives "42"; input shorter
     * than the prefix makes substring throw, and no check is made that the prefix actually
     * matches.
     */
    public final String denormalizedId(final String contentId) {
        return contentId.substring(getIdPrefix().length());
    }

    protected abstract Object getAlbums() throws UnexpectedException,
            ConnectException;

    protected abstract Object getPhotos(final String albumId)
            throws UnexpectedException, ConnectException;

    protected abstract Object getMusics() throws UnexpectedException,
            ConnectException;

    /**
     * Sends the update action only while GroupActivity.sIsForeground is true and returns whether
     * it went out, which decides if the caller holds the next batch.
     */
    public boolean sendBroadcast() {
        boolean ret = false;
        if (GroupActivity.sIsForeground) {
            CommonUtils.logDebug(TAG, getIdPrefix() + "sendBroadcast()..BEGIN");
            Intent intent = new Intent("katamary_update_ui_action");
            mContext.sendBroadcast(intent);
            CommonUtils.logDebug(TAG, getIdPrefix() + "sendBroadcast()..END");
            ret = true;
        }
        return ret;
    }

    /**
     * Broadcasts the UI update and, when it was sent, sets PiCsService.sNofityPending so that the
     * next batch waits. Both happen under the flag's monitor, so the reset that the broadcast leads
     * to comes after the flag is set.
     */
    protected final void sendBroadcastAndHoldNextBatch() {
        // syncAlbumPhotosInFirst waits on this same monitor while the flag is true, so setting it
        // here blocks the next first-pass photo insert until the flag is cleared.
        synchronized (PiCsService.sNofityPending) {
            if (sendBroadcast()) {
                PiCsService.sNofityPending.set(true);
            }
        }
    }

    @Override
    public final void syncUserAlbums() throws UnexpectedException,
            ConnectException {
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserAlbums()..BEGIN");
        // Separate timestamps split the logged time into fetching and storing, in milliseconds.
        long begin = System.currentTimeMillis();
        final Object albums = getAlbums();
        long endGetAlbums = System.currentTimeMillis();
        syncUserAlbums(albums);
        long endSyncUserAlbums = System.currentTimeMillis();
        CommonUtils.logDebug(TAG, getIdPrefix()
                + "_syncUserAlbums(): getAlbums: " + (endGetAlbums - begin)
                + ", syncUserAlbums: " + (endSyncUserAlbums - endGetAlbums));
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserAlbums()..END");
    }

    @Override
    public final void syncUserAlbums(final Object albums)
            throws UnexpectedException, ConnectException {
        // On the first run the fetched list replaces the user's albums and the flag is then set,
        // so every later call takes the diff path; a null list on the first run still clears the
        // user's albums and sets the flag.
        if (!getSyncAlbumsStatus()) {
            syncUserAlbumsInFirst(albums);
            setSyncAlbumsStatus(true);
        } else if (albums != null) {
            final int N = getSize(albums);

            final String normalUserId = normalizedId(getUserId());
            final String idPrefix = getIdPrefix();

            final StringBuffer strBuffer = new StringBuffer(128);
            final EntrySchema schema = DatabaseConnection.ALBUMS_SCHEMA;
            strBuffer.append("user_id").append("=?");

            Cursor localCursor = mDB.query(schema.getTableName(),
                    ALBUM_ID_EDITED_PROJECTION, strBuffer.toString(),
                    new String[] {normalUserId}, null, null, "content_id");

            // All local rows for the user are loaded into memory before any remote item is looked
            // at, so local and fetched counts set the work done.
            int S = localCursor.getCount();
            Metadata[] localIds = new Metadata[S];
            final Metadata key = new Metadata();
            final ContentValues values = new ContentValues();
            for (int i = 0; i < S; i++) {
                localCursor.moveToPosition(i);
                localIds[i] = new Metadata(localCursor.getLong(0),
                        localCursor.getString(1), localCursor.getString(2));
            }
            localCursor.close();
            // binarySearch requires the array sorted by the same comparator it uses, which is
            // Metadata.compareTo on content_id.
            Arrays.sort(localIds);

            for (int i = 0; i < N; i++) {
                final Object item = getObjectItem(albums, i);

                // The one key object is refilled each pass with the prefixed remote id; only its
                // mEntryID matters to the search.
                strBuffer.setLength(0);
                strBuffer.append(idPrefix).append(getObjectId(item));
                key.mEntryID = strBuffer.toString();
                // With local ids sorted as [ab1, ab3], remote ab3 returns index 1 and is matched,
                // while ab2 returns a negative insertion point and counts as new.
                final int idx = Arrays.binarySearch(localIds, key);
                final Metadata idFound = (idx >= 0 ? localIds[idx] : null);

                /*
                 * Update album if found id does not exist, or if the stored
                 * updated-date is older than the item's updated-date.
                 */
                if ((idFound == null)
                        || idFound.mDateUpdated.compareTo(getObjectUpdateDate(item)) < 0) {
                    // Update dates are compared as strings, so ordering is lexicographic: a stored
                    // "9" is greater than a remote "10" and would skip the update.
                    objectToAlbumValues(item, values);
                    // Setting photos_dirty marks the album's photos for resync; syncAlbumPhotos
                    // sets it back to false for the albums it processed.
                    values.put("photos_dirty", true);
                    values.put("content_id", key.mEntryID);
                    values.put("user_id", normalUserId);
                    // values is reused across items, so _id must be set for an existing row or
                    // removed for a new one; otherwise the previous item's _id would redirect this
                    // write onto another row.
                    if (idFound != null) {
                        values.put("_id", Long.valueOf(idFound.mId));
                    } else {
                        values.remove("_id");
                    }
                    schema.insertOrUpdate(mDB, values);
                    CommonUtils
                            .logDebug(
                                    TAG,
                                    "syncUserAlbums()..Inserted or updated album "
                                            + key.mEntryID);
                }
                // Marked as seen even when no update was needed, so unchanged albums survive the
                // deletion pass below.
                if (idFound != null) {
                    idFound.mDeleted = false;
                }
            }

            // Rows never matched were absent remotely; their photos are deleted by album_id, which
            // holds the album's prefixed content_id, before the album row itself.
            for (int i = 0; i < S; i++) {
                final Metadata idFound = localIds[i];
                if (idFound.mDeleted) {
                    strBuffer.setLength(0);
                    strBuffer.append("album_id").append("=?");
                    mDB.delete(DatabaseConnection.PHOTOS_SCHEMA.getTableName(),
                            strBuffer.toString(), new String[] {idFound.mEntryID});
                    CommonUtils
                            .logDebug(
                                    TAG,
                                    "syncUserAlbums()..Deleted photo of album "
                                            + idFound.mEntryID);

                    schema.deleteById(mDB, idFound.mId);
                    CommonUtils.logDebug(TAG,
                            "syncUserAlbums()..Deleted album "
                                    + idFound.mEntryID);
                }
            }
            releaseData(albums);
        }
    }

    /**
     * Unlike the diff path this runs no lookups: it clears and inserts plain rows, so each fetched
     * album becomes a new row with a fresh _id.
     */
    public final void syncUserAlbumsInFirst(final Object albums) {
        CommonUtils.logDebug(TAG, getIdPrefix()
                + "_syncUserAlbumsInFirst()..BEGIN");
        long begin = System.currentTimeMillis();

        final StringBuffer strBuffer = new StringBuffer();
        final EntrySchema schema = DatabaseConnection.ALBUMS_SCHEMA;
        strBuffer.append("user_id").append("=?");
        // The delete runs before the null check and outside the transaction, so it stands even
        // when albums is null or the inserts are rolled back.
        mDB.delete(schema.getTableName(), strBuffer.toString(),
                new String[] {normalizedId(getUserId())});

        if (albums != null) {
            final int albumCount = getSize(albums);
            final ContentValues values = new ContentValues();
            final String normalUserId = normalizedId(getUserId());
            final EntrySchema albumsSchema = DatabaseConnection.ALBUMS_SCHEMA;
            final StringBuffer albumId = new StringBuffer(64);
            final String idPrefix = getIdPrefix();
            // setTransactionSuccessful is reached only after every insert, so an exception
            // mid-loop makes endTransaction roll back all inserts of this batch.
            mDB.beginTransaction();
            try {
                for (int iCount = 0; iCount < albumCount; iCount++) {
                    final Object item = getObjectItem(albums, iCount);
                    albumId.append(idPrefix).append(getObjectId(item));
                    objectToAlbumValues(item, values);
                    values.put("photos_dirty", true);
                    values.put("content_id", albumId.toString());
                    values.put("user_id", normalUserId);
                    albumsSchema.insert(mDB, values);
                    // Cleared after each item so the next id does not append onto the previous
                    // one.
                    albumId.setLength(0);
                }
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }
            releaseData(albums);
            long end = System.currentTimeMillis();
            CommonUtils.logDebug(TAG, getIdPrefix()
                    + "_syncUserAlbumsInFirst(): Numer of albums: " + albumCount
                    + ", Insert time: " + (end - begin));
            CommonUtils.logDebug(TAG, getIdPrefix()
                    + "_syncUserAlbumsInFirst()..END");
        }
    }

    @Override
    public final void syncAlbumPhotos(final String albumId)
            throws UnexpectedException, ConnectException {
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotos()..BEGIN");
        long beginGetPhotos = System.currentTimeMillis();
        final Object photos = getPhotos(albumId);
        long beginSyncAlbumPhotos = System.currentTimeMillis();
        syncAlbumPhotos(albumId, photos);
        long end = System.currentTimeMillis();
        CommonUtils.logDebug(TAG, getIdPrefix()
                + "_syncAlbumPhotos()..getPhotos: "
                + (beginSyncAlbumPhotos - beginGetPhotos) + ", syncAlbumPhotos: "
                + (end - beginSyncAlbumPhotos));
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotos()..END");
    }

    @Override
    public final void syncAlbumPhotos(final String albumId, final Object photos)
            throws UnexpectedException, ConnectException {
        // The first-pass branch takes no album id and does not touch photos_dirty; only the diff
        // branch below clears it.
        if (!getSyncPhotosStatus()) {
            syncAlbumPhotosInFirst(photos);
        } else if (photos != null) {
            final int N = getSize(photos);
            final ContentValues values = new ContentValues();
            final String normalUserId = normalizedId(getUserId());
            final String normalAlbumId = normalizedId(albumId);
            final EntrySchema schema = DatabaseConnection.PHOTOS_SCHEMA;
            final StringBuffer strBuffer = new StringBuffer(64);
            final String idPrefix = getIdPrefix();
            ArrayList<String> alrids = new ArrayList<String>();
            final String selectionValue;
            // An empty album id widens the diff to every photo of the user, so deletions below can
            // reach photos of any album; otherwise only that album's rows are compared.
            if (!TextUtils.isEmpty(albumId)) {
                strBuffer.append("album_id").append("=?");
                selectionValue = normalAlbumId;
            } else {
                strBuffer.append("user_id").append("=?");
                selectionValue = normalUserId;
            }

            Cursor localCursor = mDB.query(schema.getTableName(),
                    PHOTO_ID_EDITED_PROJECTION, strBuffer.toString(),
                    new String[] {selectionValue}, null, null, "date_updated");

            int S = localCursor.getCount();
            Metadata[] localIds = new Metadata[S];
            final Metadata key = new Metadata();
            for (int i = 0; i < S; i++) {
                localCursor.moveToPosition(i);
                localIds[i] = new Metadata(localCursor.getLong(0),
                        localCursor.getString(1), localCursor.getString(2));
            }
            localCursor.close();
            // The query returns rows by date_updated, so this sort by content_id is what makes the
            // binary search below valid.
            Arrays.sort(localIds);

            for (int i = 0; i < N; i++) {
                final Object item = getObjectItem(photos, i);
                strBuffer.setLength(0);
                strBuffer.append(idPrefix).append(getObjectId(item));
                key.mEntryID = strBuffer.toString();
                final int idx = Arrays.binarySearch(localIds, key);
                final Metadata idFound = (idx >= 0 ? localIds[idx] : null);

                /*
                 * Update photo if found id does not exist, or if the stored
                 * updated-date is older than the item's updated-date.
                 */
                if ((idFound == null)
                        || idFound.mDateUpdated.compareTo(getObjectUpdateDate(item)) < 0) {
                    objectToPhotoValues(item, values);
                    strBuffer.append(idPrefix).append(getObjectId(item));
                    values.put("content_id", key.mEntryID);
                    strBuffer.setLength(0);
                    strBuffer.append(idPrefix).append(getObjectAlbumId(item));
                    String currentAlbumId = strBuffer.toString();
                    // Distinct album ids of photos that were inserted or updated are collected for
                    // the user-wide case, where no single album id is known.
                    if (!alrids.contains(currentAlbumId)) {
                        alrids.add(currentAlbumId);
                    }
                    values.put("album_id", currentAlbumId);
                    strBuffer.setLength(0);
                    values.put("user_id", normalUserId);
                    // As for albums, the reused values must carry the matched _id or none, so each
                    // write lands on the right row.
                    if (idFound != null) {
                        values.put("_id", Long.valueOf(idFound.mId));
                    } else {
                        values.remove("_id");
                    }
                    schema.insertOrUpdate(mDB, values);
                    CommonUtils.logDebug(TAG,
                            "syncUserAlbums()..Inserted or updated photo "
                                    + key.mEntryID);
                }
                if (idFound != null) {
                    idFound.mDeleted = false;
                }
            }

            // Deletes only rows inside the queried scope (one album or the whole user) that the
            // fetched list did not contain.
            for (int i = 0; i < S; i++) {
                final Metadata idFound = localIds[i];
                if (idFound.mDeleted) {
                    schema.deleteById(mDB, idFound.mId);
                    CommonUtils.logDebug(TAG,
                            "syncUserAlbums()..Deleted photo "
                                    + idFound.mEntryID);
                }
            }
            // Cleared so the updates below write only photos_dirty and none of the last photo's
            // columns.
            values.clear();
            values.put("photos_dirty", false);
            strBuffer.setLength(0);
            strBuffer.append("content_id").append("=?");
            final String albumsTable = DatabaseConnection.ALBUMS_SCHEMA
                    .getTableName();
            // With an album id only that album is cleared; otherwise each collected album is, e.g.
            // changed photos in ab1 and ab3 clear exactly those two, and albums with no changed
            // photo keep their flag.
            if (!TextUtils.isEmpty(albumId)) {
                mDB.update(albumsTable, values, strBuffer.toString(),
                        new String[] {normalAlbumId});
            } else {
                for (String alid : alrids) {
                    mDB.update(albumsTable, values, strBuffer.toString(),
                            new String[] {alid});
                }
            }
            releaseData(photos);
        }
    }

    /**
     * Inserts every fetched photo without deleting existing rows first, after waiting until no
     * broadcast batch is pending.
     */
    public void syncAlbumPhotosInFirst(final Object photos) {
        CommonUtils.logDebug(TAG, getIdPrefix()
                + "_syncAlbumPhotosInFirst()..BEGIN");
        long begin = System.currentTimeMillis();

        if (photos != null) {
            final int photoCount = getSize(photos);
            final ContentValues values = new ContentValues();
            final String normalUserId = normalizedId(getUserId());
            final EntrySchema schema = DatabaseConnection.PHOTOS_SCHEMA;
            final StringBuffer photoId = new StringBuffer(64);
            final String idPrefix = getIdPrefix();
            synchronized (PiCsService.sNofityPending) {
                // The flag is re-checked after each wake-up, so the loop only proceeds once it
                // reads false; an interrupt ends the wait and insertion goes ahead anyway.
                while (PiCsService.sNofityPending.get()) {
                    try {
                        PiCsService.sNofityPending.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // All inserts share one transaction, so a failure mid-loop rolls back the whole batch,
            // not just one photo.
            mDB.beginTransaction();
            try {
                for (int iCount = 0; iCount < photoCount; iCount++) {
                    final Object item = getObjectItem(photos, iCount);
                    objectToPhotoValues(item, values);
                    photoId.append(idPrefix).append(getObjectId(item));
                    values.put("content_id", photoId.toString());
                    // The buffer is reset between content_id and album_id because both are built
                    // in the same StringBuffer.
                    photoId.setLength(0);
                    photoId.append(idPrefix).append(getObjectAlbumId(item));
                    values.put("album_id", photoId.toString());
                    photoId.setLength(0);
                    values.put("user_id", normalUserId);
                    schema.insert(mDB, values);
                }
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }
            releaseData(photos);
            long end = System.currentTimeMillis();
            CommonUtils.logDebug(TAG, getIdPrefix()
                    + "_syncAlbumPhotosInFirst(): Numer of photos: " + photoCount
                    + ", Insert time: " + (end - begin));
            CommonUtils.logDebug(TAG, getIdPrefix()
                    + "_syncAlbumPhotosInFirst()..END");
        }
    }
}
