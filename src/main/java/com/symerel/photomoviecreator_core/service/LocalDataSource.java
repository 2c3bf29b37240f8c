package com.symerel.photomoviecreator_core.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.EntrySchema;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

/**
 * DataSource implementation for the local data.
 */
public class LocalDataSource extends DataSource {
    /**
     * Log tag passed to CommonUtils.logDebug.
     */
    public static final String TAG = "LocalDataSource";

    /**
     * Fixed user id for all local content. Callers pass it through normalizedId before storing it.
     */
    public final static String LOCAL_USER_ID = "USER_ID";

    // Content-Resolver ...
    private static final String[] PROJECTION_ALBUMS = {
            MediaStore.Images.Media.BUCKET_ID + " as _id"//0(ID)
            , MediaStore.Images.Media.BUCKET_DISPLAY_NAME//1(NAME)
            , "max(" + MediaStore.Images.Media._ID + ")"//2(THUMBNAIL_ID)
            , "min(" + MediaStore.Images.Media.DATE_ADDED + ") as " + MediaStore.Images.Media.DATE_ADDED//3(DATE_CREATED)
            , "max(" + MediaStore.Images.Media.DATE_MODIFIED + ") as " + MediaStore.Images.Media.DATE_MODIFIED//4(DATE_UPDATED)
            , "count(*)"};//5(NUM_PHOTOS)
    /**
     * Positions in PROJECTION_ALBUMS: 0 bucket id aliased as _id, 1 bucket name, 2 highest image
     * _id, 3 earliest date_added, 4 latest date_modified, 5 row count. The aggregates only make
     * sense because getAlbums adds a GROUP BY on the bucket id.
     */
    public static final int ALBUM_ID_INDEX = 0, ALBUM_NAME_INDEX = 1,
            THUMBNAIL_ID_INDEX = 2, DATE_CREATED_INDEX = 3,
            DATE_MODIFIED_INDEX = 4, NUM_PHOTOS_INDEX = 5;


    //Images
    private static final String[] PROJECTION_IMAGES = {MediaStore.Images.Media._ID//0
            , MediaStore.Images.Media.TITLE
            , MediaStore.Images.Media.DATA//2(CONTENT)
            , MediaStore.Images.Media.DATE_ADDED
            , MediaStore.Images.Media.DATE_MODIFIED//4(DATE_UPDATED)
            , MediaStore.Images.Media.DATE_TAKEN
            , MediaStore.Images.Media.ORIENTATION
            , MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        // Select
        //ImageList the index
        /** The _id. */
        private static final int IMAGE_ID_INDEX = 0;
        /** The titles. */
        private static final int IMAGE_TITLE_INDEX = 1;
        /** The data. */
        private static final int IMAGE_DATA_INDEX = 2;
        /** The date added. */
        private static final int IMAGE_DATE_ADDED_INDEX = 3;
        /** The date modified. */
        private static final int IMAGE_DATE_MODIFIED_INDEX = 4;
        /** The date taken. */
        private static final int IMAGE_DATE_TAKEN_INDEX = 5;
        /** The orientation. */
        private static final int IMAGE_ORIENTATION_INDEX = 6;
        /** The latitude. */
        private static final int IMAGE_LATITUDE_INDEX = 7;
        /** The longitude. */
        private static final int IMAGE_LONGITUDE_INDEX = 8;
        /** The bucket id. */
        private static final int IMAGE_BUCKET_ID_INDEX = 9;
        /** The bucket name. */
        private static final int IMAGE_BUCKET_DISPLAY_NAME_INDEX = 10;

    //Music
    private static final String[] PROJECTION_MUSIC = {MediaStore.Audio.Media._ID,//0
            MediaStore.Audio.Media.TITLE//1(title)
            , MediaStore.Audio.Media.DATA//2(url)
            , MediaStore.Audio.Media.DATE_ADDED//3(create_date)
            , MediaStore.Audio.Media.DATE_MODIFIED//4(date_udated)
            , MediaStore.Audio.Media.ALBUM//5
            , "album_art"//6
            , MediaStore.Audio.Media.ARTIST//7
            , MediaStore.Audio.Media.ARTIST_ID};//8

    /** Content-resolver URL */
    private String mUri;

    /**
     * Constructor.
     * 
     * @param context Context.
     * @param db SQLiteDatabase.
     * @param uri Local content URI.
     */
    public LocalDataSource(Context context, SQLiteDatabase db, String uri) {
        // The base class supplies mContext, mDB and mCalendar, which the methods below use.
        super(context, db);

        // Kept as a string and parsed on each query. Image and music queries alike go to this one
        // URI, so the projection used must match the provider behind it.
        mUri = uri;
    }

    // ============================================================
    // Override methods of DataSource class.
    // ============================================================

    @Override
    public final String getIdPrefix() {
        // Same value as LOCAL_PREFIX. It is prepended to every content_id and album_id written by
        // this class.
        return "LOC_";
    }

    @Override
    protected final String getUserId() {
        // normalizedId is applied to this value before it is stored in user_id.
        return LOCAL_USER_ID;
    }

    @Override
    protected final Object getAlbums()
    {
        StringBuffer sql = new StringBuffer(64);
        
        sql.append("1=1");
        sql.append(") Group By (");
        
        sql.append(MediaStore.Images.ImageColumns.BUCKET_ID);
        sql.append(") /*");
                
        // Query
        Cursor cur = mContext.getContentResolver().query(
                Uri.parse(mUri), PROJECTION_ALBUMS, sql.toString(),
                null, "*/");
        
        // The caller owns the returned cursor and must close it, for example through releaseData.
        return cur;
    }
    
    /**
     * Returns a cursor over every image at mUri, ordered by date_modified, newest first, with
     * columns in PROJECTION_IMAGES order so the IMAGE_*_INDEX constants apply.
     */
    @Override
    protected final Object getPhotos(String albumId)
    {
        StringBuffer sql = null;
        if (!TextUtils.isEmpty(albumId)) {
            sql = new StringBuffer(64);
            sql.append(MediaStore.Images.ImageColumns.BUCKET_ID);
            sql.append(" like '");
            sql.append(albumId);
            sql.append("'");
        }

        // The built filter is not applied; all photos are queried
        String where_sql = null;

        // Query
        Cursor cur = mContext.getContentResolver().query(Uri.parse(mUri), PROJECTION_IMAGES, where_sql, 
                null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
        
        return cur;
    }
    
    @Override
    protected final int getSize(Object object)
    {
        // The object must not be null. syncAlbumPhotosInFirst returns early on null before calling
        // this.
        Cursor cur = (Cursor) object;
        return cur.getCount();
    }
    
    @Override
    protected final Object getObjectItem(Object objects, int index)
    {
        Cursor cursor = (Cursor) objects;
        // Moves the one shared cursor and returns the same object. Any earlier "item" now reads
        // this row, so each item must be fully consumed before the next index is requested. Valid
        // indexes are 0 to getSize()-1.
        cursor.moveToPosition(index);
        return cursor;
    }
    
    @Override
    protected final String getObjectId(Object object)
    {
        // Column 0 is the image _id for photo cursors and the bucket id aliased as _id for album
        // cursors, so this works for both.
        return ((Cursor) object).getString(0); 
    }
    
    @Override
    protected final String getObjectAlbumId(Object object)
    {
        // Index 9 exists only in PROJECTION_IMAGES, so this applies to photo cursors only.
        return ((Cursor) object).getString(IMAGE_BUCKET_ID_INDEX);
    }
    
    @Override
    protected final String getObjectUpdateDate(Object object)
    {
        Cursor cursor = (Cursor) object;
        // Looks up columns by name rather than by index, so any cursor with these column names
        // works, including album cursors whose aggregates are aliased back to them. Falls back to
        // date_added, then to "0".
        String dateUpdated = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
        if (TextUtils.isEmpty(dateUpdated)) {
            dateUpdated = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
            if (TextUtils.isEmpty(dateUpdated)) {
                dateUpdated = "0";
            }
        }
        
        return dateUpdated;
    }
    
    @Override
    protected final void objectToAlbumValues(Object object, ContentValues values)
    {
        Cursor cursor = (Cursor) object;
        
        // Title
        values.put(DatabaseTables.ContentColumns.TITLE, cursor.getString(ALBUM_NAME_INDEX));
        // Date created
        values.put(DatabaseTables.ContentColumns.DATE_CREATED, cursor.getString(DATE_CREATED_INDEX));
        // Date updated
        String dateUpdated;
        // Same fallback chain as for photos, but using the bucket's aggregated dates: the latest
        // modification, else the earliest added, else "0".
        dateUpdated = cursor.getString(DATE_MODIFIED_INDEX);
        if (TextUtils.isEmpty(dateUpdated)) {
            dateUpdated = cursor.getString(DATE_CREATED_INDEX);
            if (TextUtils.isEmpty(dateUpdated)) {
                dateUpdated = "0";
            }
        }
        // Albums.DATE_UPDATED is used because ContentColumns has no date_updated column.
        values.put(DatabaseTables.Albums.DATE_UPDATED, dateUpdated);
        // Number of photos
        values.put(DatabaseTables.Albums.NUM_PHOTOS, cursor.getInt(NUM_PHOTOS_INDEX));
        // Public level
        values.put(DatabaseTables.ContentColumns.PUBLIC_LEVEL, "public");
    }
    
    @Override
    protected final void objectToPhotoValues(Object object, ContentValues values)
    {
        // The caller reuses one ContentValues across rows without clearing it. Every key below is
        // put unconditionally, so no value is left over from the previous row.
        Cursor cursor = (Cursor) object;
        
        // Title
        values.put(DatabaseTables.ContentColumns.TITLE, cursor.getString(IMAGE_TITLE_INDEX));
        // Content
        values.put(DatabaseTables.Photos.CONTENT, cursor.getString(IMAGE_DATA_INDEX));
 
        // Orientation
        values.put(DatabaseTables.Photos.ORIENTATION, cursor.getInt(IMAGE_ORIENTATION_INDEX));
        // Date Updated
        String dateUpdated;
        // dateCreated is reset to "0" only when both dates are empty. If only date_modified is
        // empty, dateUpdated copies dateCreated.
        String dateCreated;

        dateUpdated = cursor.getString(IMAGE_DATE_MODIFIED_INDEX);
        dateCreated = cursor.getString(IMAGE_DATE_ADDED_INDEX);

        if (TextUtils.isEmpty(dateUpdated)) {
            dateUpdated = dateCreated;
            if (TextUtils.isEmpty(dateUpdated)) {
                dateUpdated = "0";
                dateCreated = "0";
            }
        }

        // Example: date_modified empty and date_added "100" gives date_updated "100", and the
        // thumbnail string then starts with "100*?*?*?***".
        values.put(DatabaseTables.Photos.DATE_UPDATED, dateUpdated);
        // Latitude
        values.put(DatabaseTables.Photos.LATITUDE, cursor.getString(IMAGE_LATITUDE_INDEX));
        // Longitude
        values.put(DatabaseTables.Photos.LONGITUDE, cursor.getString(IMAGE_LONGITUDE_INDEX));
        // Thumbnail URL
        values.put(DatabaseTables.ContentColumns.THUMBNAIL_URL, new StringBuilder().append(dateCreated)
                .append("*?*?*?***").append(cursor.getString(IMAGE_DATA_INDEX)).toString());
        // Public level
        values.put(DatabaseTables.ContentColumns.PUBLIC_LEVEL, "public");
        
        // Some first requirements...
        values.put(DatabaseTables.Photos.CITY, "Unknown");
        // Placeholders so the geo columns are never empty for local photos.
        values.put(DatabaseTables.Photos.COUNTRY, "Unknown");
        values.put(DatabaseTables.Photos.ADMIN, "Unknown");
        values.put(DatabaseTables.Photos.SUB_ADMIN, "Unknown");
        
        //----------------------------------------------------
        // Set date created: Parse to SQL date
        long gmtTime = cursor.getLong(IMAGE_DATE_TAKEN_INDEX);
        // DATE_CREATED is set here from the date taken, not from date_added. It uses the base
        // class's shared mCalendar.
        String dateTaken = CommonUtils.parserLongToSqlDate(mCalendar, gmtTime);
        
        values.put(DatabaseTables.ContentColumns.DATE_CREATED, dateTaken);
    }
    
    @Override
    protected final void releaseData(Object object)
    {
        Cursor cursor = (Cursor) object;
        // After this the object cannot be passed to the other hooks.
        cursor.close();
    }
    
    @Override
    public void syncUserPhotos() throws UnexpectedException, ConnectException
    {
        // Loads every photo through getPhotos(null), passes them to the base class's
        // syncAlbumPhotos with a null album, then marks photo sync done and broadcasts. The logged
        // times split the query from the sync.
        CommonUtils.logDebug(TAG, "LOC__syncUserPhotos()..BEGIN");

        long timeTotal = System.currentTimeMillis();
        
        Object objects;
        
        /**
         * All photos =======================
         */
        objects = getPhotos(null);
        long timeGetAll = System.currentTimeMillis();
        syncAlbumPhotos(null, objects);
        
        // Set only after syncAlbumPhotos has returned without throwing.
        setSyncPhotosStatus(true);
        
        // Send broadcast ----------------------
        sendBroadcast();

        /** Show log time ================ */
        long timeEnd = System.currentTimeMillis();
        CommonUtils.logDebug(TAG, "LOC__syncUserPhotos()..getPhotos: "
                + (timeGetAll - timeTotal) + ", syncAlbumPhotos: "
                + (timeEnd - timeGetAll));
        CommonUtils.logDebug(TAG, "LOC__syncUserPhotos()..END");
    }

    @Override
    public void syncAlbumPhotosInFirst(Object objects)
    {
        CommonUtils.logDebug(TAG, "LOC__syncAlbumPhotosInFirst()..BEGIN");

        long start = System.currentTimeMillis();
        
        // A null cursor returns before anything is logged as finished; there is nothing to
        // release.
        if (null == objects) {
            return;
        }
        
        int size = getSize(objects);
        
        Object object;
        // One ContentValues and one StringBuffer are reused for every row, to avoid an allocation
        // per row.
        ContentValues cvPhotos = new ContentValues();
        // Computed once, because every row gets the same user id.
        String userIdFormalized = normalizedId(getUserId());
        EntrySchema schema = DatabaseConnection.PHOTOS_SCHEMA;
        StringBuffer sb = new StringBuffer(64);
        String idPrefix = getIdPrefix();
        
        // i carries over across batches: each outer pass resumes where the previous transaction
        // stopped, and the loop ends once all rows are inserted.
        int i = 0;
        try {
            while (i < size) {
                /** Prepare for notify */
                synchronized (PiCsService.sNofityPending) {
                    // wait() releases the monitor, so whatever sets the flag back to false must
                    // call notify or notifyAll on this same object. An interrupt ends the wait and
                    // the batch proceeds even if the flag is still set.
                    while (PiCsService.sNofityPending.get()) {
                        try {
                            PiCsService.sNofityPending.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            
                CommonUtils.logDebug(TAG, "LOC__syncAlbumPhotosInFirst().. beginTransaction");
                // Insert to database in batches of at most 300 rows per transaction
                mDB.beginTransaction();
                // k counts rows in the current transaction. For example, with a limit of 300 and
                // 700 rows the batches are 300, 300 and 100.
                int k = 0;
                try {
                    while (k < MAX_BUFFER && i < size) {
                        // -------------------------------------------------------
                        object = getObjectItem(objects, i);
                        objectToPhotoValues(object, cvPhotos);
                    
                        // Content-id
                        sb.append(idPrefix);
                        // content_id becomes prefix plus image _id, e.g. "LOC_42".
                        sb.append(getObjectId(object));
                        cvPhotos.put(DatabaseTables.ContentColumns.CONTENT_ID,
                                sb.toString());
                        // Clearing the buffer is required; otherwise the album id would be
                        // appended to the content id.
                        sb.setLength(0);

                        // Album-id
                        sb.append(idPrefix);
                        sb.append(getObjectAlbumId(object));
                        cvPhotos.put(DatabaseTables.Photos.ALBUM_ID,
                                sb.toString());
                        sb.setLength(0);
                        // User-id
                        cvPhotos.put(DatabaseTables.ContentColumns.USER_ID,
                                userIdFormalized);
                        // If the insert throws, setTransactionSuccessful is skipped, so only the
                        // current batch is rolled back. Earlier batches stay committed, and the
                        // outer finally still closes the cursor.
                        schema.insert(mDB, cvPhotos);
                        // -------------------------------------------------------
                        k++;
                        i++;
                    }

                    // Success
                    mDB.setTransactionSuccessful();
                } finally {
                    // End Transaction.
                    mDB.endTransaction();
                    CommonUtils.logDebug(TAG, "LOC__syncAlbumPhotosInFirst().. endTransaction");
                }

                // The broadcast is sent only while rows remain and GroupActivity is in the
                // foreground; nothing is sent after the last batch.
                if (i < size && GroupActivity.sIsForeground) {
                    /** Send broadcast */
                    sendBroadcastAndHoldNextBatch();
                }
            }
        } finally {
            /** Release object */
            releaseData(objects);
        }
        /** Show log time */
        long end = System.currentTimeMillis();
        // size is the cursor's row count, not a count of successful inserts.
        CommonUtils.logDebug(TAG, new StringBuilder()
                .append("LOC__syncAlbumPhotosInFirst()..Number of photos: ")
                .append(size).append(", time insert: ").append(end - start)
                .toString());
        CommonUtils.logDebug(TAG, "LOC__syncAlbumPhotosInFirst()..END");
    }

    @Override
    protected final Object getMusics()
    {
        // MediaStore marks music files with a non-zero IS_MUSIC, so this keeps only those. Results
        // are sorted by title.
        StringBuffer sql = new StringBuffer();
        sql.append(MediaStore.Audio.AudioColumns.IS_MUSIC);
        sql.append(" <> '0'");
        
        Cursor cur = mContext.getContentResolver().query(
                Uri.parse(mUri), PROJECTION_MUSIC, sql.toString(), null,
                MediaStore.Audio.Media.TITLE + " ASC");
        
        return cur;
    }

    @Override
    protected String getAlbumSyncTag() {
        // Tag that distinguishes local album sync from the other DataSource implementations.
        return LOCAL_SYNC_ALBUM_TAG;
    }

    @Override
    protected String getPhotoSyncTag() {
        return LOCAL_SYNC_PHOTO_TAG;
    }

    /**
     * Matches the value returned by getIdPrefix.
     */
    public static final String LOCAL_PREFIX = "LOC_";
    // Sync-ALbum tag ...
    public static final String LOCAL_SYNC_ALBUM_TAG = "local_sync_album";
    public static final String LOCAL_SYNC_PHOTO_TAG = "local_sync_photo";

    /**
     * Queries all images with no sort order and handles only the first row, so which image is used
     * depends on the provider's default order. It creates or updates that image's album row,
     * inserts the photo, then broadcasts a UI update.
     */
    public void syncPhoto()
    {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(Uri.parse(mUri), PROJECTION_IMAGES,
                null, null, null);
        
        // A null cursor is returned before anything is written.
        if (cursor == null) {
            return;
        }
        
        if (cursor.moveToFirst()) {
            // ========================================================
            String idPrefix = getIdPrefix();
            String albumId = cursor.getString(IMAGE_BUCKET_ID_INDEX);
            // The album id is prefixed the same way as in syncAlbumPhotosInFirst, so it matches
            // the albums' content_id.
            albumId = new StringBuilder().append(idPrefix).append(albumId).toString();
            
            String userId = getUserId();
            String userIdFormalized = normalizedId(userId);
            
            String dateUpdated;
            String dateCreated = cursor.getString(IMAGE_DATE_ADDED_INDEX);

            dateUpdated = cursor.getString(IMAGE_DATE_MODIFIED_INDEX);

            // Same fallback as objectToPhotoValues: if both dates are empty, both become "0".
            if (TextUtils.isEmpty(dateUpdated)) {
                dateUpdated = dateCreated;
                if (TextUtils.isEmpty(dateUpdated)) {
                    dateCreated = "0";
                    dateUpdated = "0";
                }
            }

            StringBuffer sb = new StringBuffer();
            // The same where clause string is reused for the lookup and for the update below.
            sb.append(DatabaseTables.ContentColumns.CONTENT_ID).append("='");
            sb.append(albumId).append("'");
            // -----------------------
            Cursor cur = DatabaseConnection.ALBUMS_SCHEMA.query(mDB, sb.toString(), null);

            // If the album query returns null, both the album and photo writes are skipped; the
            // image cursor is still closed at the end.
            if (cur != null) {
                // Values albums ...
                ContentValues cvAlbums = new ContentValues();
                // Date updated
                cvAlbums.put(DatabaseTables.Albums.DATE_UPDATED, dateUpdated);
                // Dirty
                cvAlbums.put(DatabaseTables.Albums.PHOTOS_DIRTY, true);
                // ++++++++++++++++++++++++
                if (cur.getCount() > 0) {
                    // ---------------
                    // Update photos
                    cur.moveToFirst();
                    // title - Exist because it is album setting
                    cvAlbums.put(DatabaseTables.Albums.NUM_PHOTOS, cur
                            .getInt(cur.getColumnIndex(DatabaseTables.Albums.NUM_PHOTOS)) + 1);
                    // Update
                    mDB.update(DatabaseConnection.ALBUMS_SCHEMA.getTableName(),
                            cvAlbums, sb.toString(), null);
                    CommonUtils.logDebug(TAG, new StringBuilder().append("syncPhoto()..Updated album ")
                            .append(albumId).toString());
                } else {
                    // -----------
                    // Insert albums
                    cvAlbums.put(DatabaseTables.ContentColumns.CONTENT_ID, albumId);
                    cvAlbums.put(DatabaseTables.ContentColumns.PUBLIC_LEVEL, "public");
                    cvAlbums.put(DatabaseTables.ContentColumns.TITLE, cursor
                            .getString(IMAGE_BUCKET_DISPLAY_NAME_INDEX));
                    cvAlbums.put(DatabaseTables.ContentColumns.USER_ID, userIdFormalized);
                    cvAlbums.put(DatabaseTables.Albums.NUM_PHOTOS, 1);
                    cvAlbums.put(DatabaseTables.ContentColumns.DATE_CREATED, dateCreated);
                    mDB.insert(
                            DatabaseConnection.ALBUMS_SCHEMA.getTableName(), null,
                            cvAlbums);
                    CommonUtils.logDebug(TAG, new StringBuilder().append("syncPhoto()..Inserted album ")
                            .append(albumId).toString());
                }

                // Cursor albums
                cur.close();
                // ========================================================
                ContentValues cvPhotos = new ContentValues();
                // Photo admin
                cvPhotos.put(DatabaseTables.Photos.ADMIN, "Unknown");
                // Photo album_id
                cvPhotos.put(DatabaseTables.Photos.ALBUM_ID, albumId);
                // Photo city
                cvPhotos.put(DatabaseTables.Photos.CITY, "Unknown");
                // Photo content
                cvPhotos.put(DatabaseTables.Photos.CONTENT, cursor
                        .getString(IMAGE_DATA_INDEX));
                // Photo country
                cvPhotos.put(DatabaseTables.Photos.COUNTRY, "Unknown");
                // Photo date_updated
                cvPhotos.put(DatabaseTables.Photos.DATE_UPDATED, dateUpdated);
                // Value latitude
                cvPhotos.put(DatabaseTables.Photos.LATITUDE, cursor
                        .getString(IMAGE_LATITUDE_INDEX));
                // Value longitude
                cvPhotos.put(DatabaseTables.Photos.LONGITUDE, cursor
                        .getString(IMAGE_LONGITUDE_INDEX));
                // Value orientaion
                cvPhotos.put(DatabaseTables.Photos.ORIENTATION, cursor
                        .getString(IMAGE_ORIENTATION_INDEX));
                // Photo sub_admin
                cvPhotos.put(DatabaseTables.Photos.SUB_ADMIN, "Unknown");
                // Content-Id
                String photoId = new StringBuilder().append(idPrefix).append(cursor.getString(IMAGE_ID_INDEX)).toString();
                // The photo's content_id uses the same "LOC_" scheme as the batch insert, e.g.
                // "LOC_42".
                cvPhotos.put(DatabaseTables.ContentColumns.CONTENT_ID, photoId);
                // Value create_date
                long gmtTime = cursor
                        .getLong(IMAGE_DATE_TAKEN_INDEX);
                String strDateTaken = CommonUtils.parserLongToSqlDate(mCalendar, gmtTime);
                // As in objectToPhotoValues, date_created holds the date taken.
                cvPhotos.put(DatabaseTables.ContentColumns.DATE_CREATED, strDateTaken);
                // Public level
                cvPhotos.put(DatabaseTables.ContentColumns.PUBLIC_LEVEL, "public");
                // Value thumbnail_url
                cvPhotos.put(DatabaseTables.ContentColumns.THUMBNAIL_URL, new StringBuilder()
                        .append(dateCreated).append("*?*?*?***")
                        .append(cursor.getString(IMAGE_DATA_INDEX)).toString());
                // Photo title
                cvPhotos.put(DatabaseTables.ContentColumns.TITLE, cursor
                        .getString(IMAGE_TITLE_INDEX));
                // Photo user_Id
                cvPhotos.put(DatabaseTables.ContentColumns.USER_ID, userIdFormalized);
                // Insert photos
                mDB.insert(DatabaseConnection.PHOTOS_SCHEMA.getTableName(), null,
                        cvPhotos);
                // The photo is inserted with mDB.insert directly, after the album row has been
                // written.
                CommonUtils.logDebug(TAG, new StringBuilder().append("syncPhoto()..Inserted photo ")
                        .append(photoId).toString());
                CommonUtils.logDebug(TAG,
                        new StringBuilder().append(getIdPrefix())
                                .append("syncPhoto()..send Broadcast..BEGIN")
                                .toString());

                // Sent only after both writes, so receivers of this action string see the new
                // album and photo rows.
                Intent intentBroacastUpdateUI = new Intent(
                        "katamary_update_ui_action");
                mContext.sendBroadcast(intentBroacastUpdateUI);

                CommonUtils.logDebug(TAG,
                        new StringBuilder().append(getIdPrefix())
                                .append("syncPhoto()..send Broadcast..END")
                                .toString());

            }
        }
        // Reached whenever the cursor was non-null, including when it was empty or the album query
        // returned null.
        cursor.close();
    }

}
