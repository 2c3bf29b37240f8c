/*
 * Fronts the app's SQLite database for the screens. One DatabaseConnection is opened lazily and
 * shared by every instance; syncs are queued on a single daemon thread, and each listener task
 * runs on a new thread and posts its Result to the main looper. Data flows from the media provider
 * and Picasa into the photos and music tables, through a Filter into katamaries, into the movie
 * photo tables, and finally into a movies row with its timeline XML file. The cursor
 * createKatamary delivers must stay open until createMoviePhoto has read from it.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.connection.AzureConnection;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.EntrySchema;
import com.symerel.photomoviecreator_core.models.Error;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.xmlparser.TemplateBGMHandler;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.SAXParserFactory;

/**
 * The app's data service: it owns the one DatabaseConnection, runs the syncs of the local media
 * and of Picasa, groups photos into katamaries, keeps the movie photos, movies and timelines, and
 * the Facebook upload bookkeeping. Tasks with a listener run on a worker thread and call
 * {@link AsyncTaskListener#onNotify} on the UI thread.
 */
public class PiCsService {
    private static final String TAG = "PiCsService";

    /**
     * True while a "katamary_update_ui_action" broadcast waits for GroupActivity to rebuild its
     * groups. Syncs wait on this object until createKatamary has delivered and cleared it.
     */
    public static final AtomicBoolean sNofityPending = new AtomicBoolean(false);

    /** Title of the sample movie, which never counts as the latest movie. */
    private static final String SAMPLE_MOVIE_TITLE = "abddfagasdwq5yh378aafjkf";

    /** Syncs run one after another on this thread, so two syncs never insert the same rows. */
    static final ExecutorService SYNC_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PiCsService-sync");
        // Marked daemon so queued syncs never keep the runtime from exiting.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Guarded by PiCsService.class and replaced only when it was made for another Context.
     */
    private static DatabaseConnection sDatabase;

    private final Context mContext;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread built
     * this service.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Cheap: the shared database is opened on first use.
     */
    public PiCsService(Context context) {
        // The application context outlives any activity, and getDatabaseConnection compares this
        // exact object with the connection's context.
        mContext = context.getApplicationContext();
    }

    /**
     * The one connection of the application, opened once and shared by every PiCsService.
     */
    public DatabaseConnection getDatabaseConnection() {
        synchronized (PiCsService.class) {
            // Reopened only when this service's context differs from the one the shared connection
            // was made with; with the application context that is normally once per process.
            if (sDatabase == null || sDatabase.getContext() != mContext) {
                sDatabase = new DatabaseConnection(mContext);
                sDatabase.open();
            }
            return sDatabase;
        }
    }

    /**
     * Every database call goes through here, so the first use opens the shared connection.
     */
    private SQLiteDatabase db() {
        return getDatabaseConnection().getDatabase();
    }

    /** Work of a task; its result goes to the listener. */
    private interface Task {
        Result run();
    }

    /**
     * Each call starts a new thread, so tasks are not serialized against each other or against
     * SYNC_EXECUTOR. A null result or a null listener means nothing is posted; getAutoMovie uses
     * this to suppress delivery after a stop.
     */
    private void runTask(String name, final Task task, final AsyncTaskListener listener) {
        new Thread(name) {
            @Override
            public void run() {
                // An exception thrown by task.run ends this thread uncaught, and the listener is
                // never called.
                final Result result = task.run();
                if (result != null && listener != null) {
                    mHandler.post(() -> listener.onNotify(result));
                }
            }
        }.start();
    }

    /**
     * Leaves the result value null and puts message in the error, for failures a listener must
     * see.
     */
    private static Result errorResult(String message) {
        Result result = new Result();
        Error error = new Error();
        error.setMessage(message);
        result.setError(error);
        return result;
    }

    private static String now() {
        // Formats the current time the way CommonUtils.parserLongToSqlDate does, the same form the
        // date columns here are written in.
        return CommonUtils.parserLongToSqlDate(new GregorianCalendar(), System.currentTimeMillis());
    }

    // ============================================================
    // Syncs
    // ============================================================

    /**
     * Syncs the device's albums, photos and music from the media provider in the background, then
     * looks up the places of the photos.
     */
    public void performSyncLocal() {
        // Queued behind any running sync; photos, music and places then run in that order on the
        // sync thread.
        SYNC_EXECUTOR.execute(() -> {
            SQLiteDatabase db = db();
            // Keyed by the images content URI so it syncs photos; the music source below uses the
            // audio URI instead.
            LocalDataSource images = new LocalDataSource(mContext, db,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
            try {
                images.syncUserAlbums();
                images.syncUserPhotos();
            } catch (UnexpectedException | ConnectException e) {
                CommonUtils.logError(TAG, "performSyncLocal()..photos: " + e);
            }
            syncMusics(new LocalDataSource(mContext, db,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
            // Runs last, after the photos rows it reads have been written.
            new ReverseGeocoder(mContext, getDatabaseConnection(),
                    new Geocoder(mContext, Locale.getDefault())).updatePhotoLocations();
        });
    }

    /**
     * The phone's music becomes type-0 rows of the music table: new ones are added, gone ones
     * removed, and the selection of the others is kept.
     */
    private void syncMusics(LocalDataSource source) {
        Cursor cursor = (Cursor) source.getMusics();
        // A null cursor leaves the music table untouched, so no row is removed.
        if (cursor == null) {
            return;
        }
        SQLiteDatabase db = db();
        String table = DatabaseConnection.MUSIC_SCHEMA.getTableName();
        // Starts as every stored phone-music id. Each id still on the phone is taken out, so what
        // remains at the end are songs that are gone.
        HashSet<String> gone = new HashSet<String>();
        // Only type 0 rows are compared, so template BGM rows (type 1) are never added or deleted
        // here.
        Cursor local = db.query(table, new String[] {"content_id"}, "type=?",
                new String[] {"0"}, null, null, null);
        while (local.moveToNext()) {
            gone.add(local.getString(0));
        }
        local.close();
        String audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
        ContentValues values = new ContentValues();
        while (cursor.moveToNext()) {
            // The id is normalized before comparing so it matches content_id as stored.
            String id = source.normalizedId(cursor.getString(0));
            // remove returns false for a new song; a known song returns true and its row, with its
            // selected value, is left alone. Example: stored {a, b} and phone {b, c} insert c,
            // keep b and delete a.
            if (!gone.remove(id)) {
                // values is reused, but every key is overwritten for each new song, so nothing
                // carries over from the previous one.
                values.put("content_id", id);
                values.put("title", cursor.getString(1));
                // Columns 0, 1 and 7 are read by position, so they depend on the order of
                // getMusics's projection. The url is built from the raw id, not the normalized
                // one.
                values.put("url", audioUri + "/" + cursor.getString(0));
                values.put("artist_name", cursor.getString(7));
                values.put("type", 0);
                values.put("selected", 0);
                DatabaseConnection.MUSIC_SCHEMA.insert(db, values);
            }
        }
        cursor.close();
        // Deletes run only after every phone song has been seen.
        for (String id : gone) {
            db.delete(table, "content_id=?", new String[] {id});
        }
    }

    /**
     * Syncs the albums and photos of the Picasa account in the background.
     */
    public void performSyncPicasa(final Account account) {
        // The account is captured for the queued task, which runs after any sync already queued.
        SYNC_EXECUTOR.execute(() -> {
            PicasaDataSource source = new PicasaDataSource(mContext, db(), account);
            try {
                source.syncUserAlbums();
                source.syncUserPhotos();
            } catch (UnexpectedException | ConnectException e) {
                CommonUtils.logError(TAG, "performSyncPicasa(): " + e);
            }
        });
    }

    /**
     * Adds the BGM of each shipped template (assets PCTX, music in assets BGM) to the music table
     * as a type-1 row, with the BGM title and description of every language of the template.
     */
    public void performSaveBGMOfTemplate() {
        // The mkdirs result is ignored; the folder may already exist.
        new File(Constants.MUSIC_SDCARD_FOLDER).mkdirs();
        String[] names;
        try {
            // Each entry under assets PCTX is parsed as a template XML file.
            names = mContext.getAssets().list("PCTX");
        } catch (IOException e) {
            CommonUtils.logError(TAG, "performSaveBGMOfTemplate(): " + e);
            return;
        }
        SQLiteDatabase db = db();
        for (String name : names) {
            // An array so the anonymous handler below can store the BGM it finds.
            final String[] bgm = new String[1];
            Music music = new Music();
            // Start as "" so they are stored as empty strings, not null, when the handler sets
            // nothing.
            music.setTitle("");
            music.setArtist("");
            final TemplateBGMHandler handler = new TemplateBGMHandler(music);
            try (InputStream in = mContext.getAssets().open("PCTX/" + name)) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes localName hold the element name without a prefix,
                // which the PictMovie check relies on.
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(in, new DefaultHandler() {
                    @Override
                    public void startElement(String uri, String localName, String qName,
                            Attributes attributes) throws org.xml.sax.SAXException {
                        if ("PictMovie".equals(localName)) {
                            // The root's bgm attribute names the BGM, which is stored as the row's
                            // url.
                            bgm[0] = attributes.getValue("bgm");
                        }
                        // Every element is also passed to TemplateBGMHandler, which fills the
                        // Music object.
                        handler.startElement(uri, localName, qName, attributes);
                    }
                });
            } catch (Exception e) {
                CommonUtils.logError(TAG, "performSaveBGMOfTemplate(): " + name + ": " + e);
                // A template that fails to parse is skipped, and the others still load.
                continue;
            }
            // A template without BGM, or whose BGM url is already a music row, adds nothing, so
            // repeated calls do not duplicate rows.
            if (TextUtils.isEmpty(bgm[0]) || DatabaseUtils.queryNumEntries(db,
                    DatabaseConnection.MUSIC_SCHEMA.getTableName(), "url=?",
                    new String[] {bgm[0]}) > 0) {
                continue;
            }
            ContentValues values = new ContentValues();
            // For example, bgm "x.mp3" gives content_id "BGM_x.mp3".
            values.put("content_id", "BGM_" + bgm[0]);
            values.put("title", music.getTitle());
            values.put("artist_name", music.getArtist());
            values.put("url", bgm[0]);
            // Type 1 marks template BGM, which syncMusics never deletes.
            values.put("type", 1);
            values.put("selected", 0);
            DatabaseConnection.MUSIC_SCHEMA.insert(db, values);
        }
    }

    // ============================================================
    // Filters and katamaries
    // ============================================================

    /**
     * @param type Filter.Type.DATE_TYPE (term), AREA_TYPE (place) or ALBUM_TYPE (event)
     * @param unit the unit, clamped to the filter's units
     */
    public Filter.Type createFilter(Context context, int type, int unit) {
        // Any type other than AREA_TYPE and ALBUM_TYPE falls through to the date filter.
        Filter filter = new Filter();
        Filter.Type filterType;
        if (type == Filter.Type.AREA_TYPE) {
            filterType = filter.new AreaFilter(context, 0);
        } else if (type == Filter.Type.ALBUM_TYPE) {
            filterType = filter.new AlbumFolderFilter(context, 0);
        } else {
            filterType = filter.new DateFilter(context, 0);
        }
        return filterType.toFilter(unit);
    }

    /**
     * Groups the rows of the photo cursor, in its order, into katamaries: a row joins the current
     * group when the filter finds it in the same group as the group's first row. Dates come
     * newest first, so a group's name runs from its last row's value to its first row's.
     */
    private static ArrayList<Katamary> groupPhotos(Cursor cursor, Filter.Type type) {
        ArrayList<Katamary> katamaries = new ArrayList<Katamary>();
        int count = cursor.getCount();
        int begin = 0;
        Object first = null;
        Object last = null;
        // One extra pass at i == count closes the group that is still open.
        for (int i = 0; i <= count; i++) {
            Object value = null;
            if (i < count) {
                cursor.moveToPosition(i);
                value = type.getValue(cursor);
                // A row with no value is grouped as DataSource.UNKNOWN_CITY, so null never reaches
                // isSameGroup.
                if (value == null) {
                    value = DataSource.UNKNOWN_CITY;
                }
            }
            // A group closes at the end, or when a row differs from the group's first row (not the
            // previous row). Example: values A, A, B over 3 rows give Katamary(getName(A, A), 0,
            // 2) at i=2 and Katamary(getName(B, B), 2, 1) at i=3.
            if (i == count || (first != null && !type.isSameGroup(value, first))) {
                // first is null here only when there were no rows, so an empty cursor gives an
                // empty list.
                if (first != null) {
                    katamaries.add(new Katamary(type.getName(last, first), begin, i - begin));
                }
                begin = i;
                first = value;
            } else if (first == null) {
                // Only row 0 of a non-empty cursor reaches here.
                first = value;
            }
            // When a group closes, last still holds the previous row's value, which is the group's
            // final row.
            last = value;
        }
        return katamaries;
    }

    private static void releaseNotifyPending() {
        // Clearing and notifying under the monitor keeps a sync that checks and then waits on
        // sNofityPending from missing the wakeup.
        synchronized (sNofityPending) {
            sNofityPending.set(false);
            sNofityPending.notifyAll();
        }
    }

    /**
     * Result: a HashMap with 0 = the photo cursor of the filter (kept open for the caller) and
     * 1 = its katamaries. Once delivered, a pending UI-update notice is cleared so waiting syncs
     * go on.
     */
    public void createKatamary(final String albumId, final Filter.Type type,
            final AsyncTaskListener listener) {
        runTask("createKatamary", () -> {
            // Not closed here because the cursor is part of the result; the caller owns it from
            // then on.
            Cursor cursor = getDatabaseConnection().getPhotos(albumId, type);
            HashMap<Integer, Object> value = new HashMap<Integer, Object>();
            value.put(0, cursor);
            // groupPhotos leaves the cursor on its last row, so the caller must move it before
            // reading.
            value.put(1, groupPhotos(cursor, type));
            Result result = new Result();
            result.setResult(value);
            return result;
        }, result -> {
            try {
                listener.onNotify(result);
            } finally {
                releaseNotifyPending();
            }
        });
    }

    /**
     * Title of the auto movie: the date filter's name for the span of the auto movie photos (the
     * selected ones only unless isSelectAll).
     */
    public String creatAutomovieName(Boolean isSelectAll, Filter.Type type) {
        // Ordered by date_created, so the first row holds the earliest date and the last row the
        // latest.
        Cursor cursor = DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA.query(db(),
                Boolean.TRUE.equals(isSelectAll) ? null : "selected=1", "date_created");
        try {
            if (!cursor.moveToFirst()) {
                // With no auto movie photos the title is empty.
                return "";
            }
            int index = cursor.getColumnIndex("date_created");
            String min = cursor.getString(index);
            cursor.moveToLast();
            // As in groupPhotos, getName gets the oldest date first and the newest second.
            String name = type.getName(min, cursor.getString(index));
            return name == null ? "" : name;
        } finally {
            cursor.close();
        }
    }

    // ============================================================
    // Movie photos
    // ============================================================

    /**
     * Values of a movie photo row from row i of a photo cursor of the filters.
     */
    private static ContentValues photoRowValues(Cursor cursor, int position) {
        ContentValues values = new ContentValues();
        // The source cursor must carry content, content_id, thumbnail_url, orientation,
        // date_created and public_level.
        String content = cursor.getString(cursor.getColumnIndex("content"));
        values.put("content_id", cursor.getString(cursor.getColumnIndex("content_id")));
        values.put("orginal_url", content);
        // local_content gets the content only when it is not a URL, so a remote photo stores null
        // there.
        values.put("local_content", CommonUtils.isValidURL(content) ? null : content);
        values.put("thumbnail_url", cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        values.put("orientation", cursor.getInt(cursor.getColumnIndex("orientation")));
        values.put("date_created", cursor.getString(cursor.getColumnIndex("date_created")));
        values.put("public_level", cursor.getString(cursor.getColumnIndex("public_level")));
        values.put("caption", "");
        // The index within this batch, from 0, which sets the playing order.
        values.put("position", position);
        values.put("selected", 1);
        return values;
    }

    /** Replaces the rows of a movie photo table, in one transaction. */
    private void replaceRows(EntrySchema schema, ArrayList<ContentValues> rows) {
        SQLiteDatabase db = db();
        // The delete and the inserts commit together, so readers see the old rows or the new ones.
        // A throw skips setTransactionSuccessful and rolls back to the old rows.
        db.beginTransaction();
        try {
            // A null where clause deletes every row.
            db.delete(schema.getTableName(), null, null);
            for (ContentValues values : rows) {
                schema.insert(db, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The movie photos become the photos of the katamary (cursor rows from its begin index), all
     * selected, in the cursor's order. The rows are read here, on the caller's thread.
     */
    public void createMoviePhoto(Cursor cursor, Katamary katamary, AsyncTaskListener listener) {
        // The rows are copied before the thread starts, so the caller's cursor is used only on its
        // own thread and the task touches only these values.
        final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (int i = 0; i < katamary.getNumsPhoto(); i++) {
            // For example, begin index 5 with 3 photos copies rows 5, 6 and 7 as positions 0, 1
            // and 2.
            cursor.moveToPosition(katamary.getBeginIndex() + i);
            ContentValues values = photoRowValues(cursor, i);
            // Only this path copies the Facebook columns; getAutoMovie's copies leave them unset.
            values.put("facebookId", cursor.getString(cursor.getColumnIndex("facebookId")));
            values.put("facebookUrl", cursor.getString(cursor.getColumnIndex("facebookUrl")));
            rows.add(values);
        }
        runTask("createMoviePhoto", () -> {
            replaceRows(DatabaseConnection.MOVIEPHOTO_SCHEMA, rows);
            return new Result();
        }, listener);
    }

    /**
     * The given photos become the selected photos of the table, in the order of the list (or at
     * the position photoMap gives an index of the list); the other rows are unselected. A photo
     * is found by its id, or by its content when it has none, and added when missing.
     */
    private void storeChosenPhotos(EntrySchema schema, ArrayList<Photo> photos,
            HashMap<Integer, Integer> photoMap) {
        SQLiteDatabase db = db();
        String table = schema.getTableName();
        db.beginTransaction();
        // Unselecting every row first means a row not in photos ends unselected. The whole pass
        // commits or rolls back at once.
        try {
            ContentValues values = new ContentValues();
            values.put("selected", 0);
            db.update(table, values, null, null);
            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);
                // A photo without an id is keyed by its content, which also becomes an inserted
                // row's content_id.
                String key = TextUtils.isEmpty(photo.getId()) ? photo.getContent() : photo.getId();
                // photoMap maps a list index to a position. With photoMap {0: 4}, the first photo
                // goes to position 4 and the others to their list index.
                Integer position = photoMap == null ? null : photoMap.get(i);
                // Cleared so the previous photo's columns do not carry into this update.
                values.clear();
                values.put("selected", 1);
                values.put("position", position == null ? i : position);
                // A null caption keeps the row's caption on update, and a new row then gets ""
                // below.
                if (photo.getCaption() != null) {
                    values.put("caption", photo.getCaption());
                }
                // The update comes first. Zero changed rows means the photo is not in the table,
                // and the same values plus the rest of the row are inserted.
                if (db.update(table, values, "content_id=?", new String[] {key}) == 0) {
                    values.put("content_id", key);
                    values.put("orginal_url", photo.getContent());
                    // A URL content keeps the photo's local copy; a local content serves as its
                    // own local file.
                    values.put("local_content", CommonUtils.isValidURL(photo.getContent())
                            ? photo.getLocalContent() : photo.getContent());
                    values.put("thumbnail_url", photo.getThumbnail());
                    values.put("orientation", photo.getOrientation());
                    values.put("title", photo.getTitle());
                    values.put("width", photo.getWidth());
                    values.put("height", photo.getHeight());
                    // An empty public level is stored as "public".
                    values.put("public_level", TextUtils.isEmpty(photo.getPublicLevel())
                            ? "public" : photo.getPublicLevel());
                    // Readers of movie photos parse date_created, so a photo without a taken
                    // date (one of a timeline) takes its photos row's date, else now.
                    String taken = photo.getTakenDate();
                    // Only an all-digit taken date is read as milliseconds. String.valueOf turns a
                    // null content into the text "null" for the lookup.
                    String date = !TextUtils.isEmpty(taken) && TextUtils.isDigitsOnly(taken)
                            ? CommonUtils.parserLongToSqlDate(new GregorianCalendar(),
                                    Long.parseLong(taken))
                            : queryString(DatabaseConnection.PHOTOS_SCHEMA, "date_created",
                                    "content=?", String.valueOf(photo.getContent()));
                    // now() covers a photos row that is missing or has no date.
                    values.put("date_created", date == null ? now() : date);
                    if (!values.containsKey("caption")) {
                        values.put("caption", "");
                    }
                    schema.insert(db, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the photos the engine chose for the movie (see storeChosenPhotos); needUpload does
     * not change what is stored.
     */
    public void createMoviePhoto(final ArrayList<Photo> photos,
            final HashMap<Integer, Integer> photoMap, boolean needUpload,
            AsyncTaskListener listener) {
        runTask("createMoviePhoto", () -> {
            // photos and photoMap are read on the task thread, so the caller must not change them
            // until the listener is called.
            storeChosenPhotos(DatabaseConnection.MOVIEPHOTO_SCHEMA, photos, photoMap);
            return new Result();
        }, listener);
    }

    /** Stores the photos the engine chose for the auto movie. */
    public void createAutoMoviePhoto(final ArrayList<Photo> photos, AsyncTaskListener listener) {
        runTask("createAutoMoviePhoto", () -> {
            // With no photoMap, each photo's position is its list index.
            storeChosenPhotos(DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA, photos, null);
            return new Result();
        }, listener);
    }

    /**
     * @param all every row (what the player shows) or only the selected ones (what a movie is
     *            saved and uploaded with), by position
     */
    public Cursor getMoviePhoto(boolean all) {
        // selected=1 is written inline because EntrySchema.query binds no arguments; rows come in
        // position order.
        return DatabaseConnection.MOVIEPHOTO_SCHEMA.query(db(), all ? null : "selected=1",
                "position");
    }

    /** Like getMoviePhoto, over the auto movie photos. */
    public Cursor getAutoMoviePhoto(boolean all) {
        return DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA.query(db(), all ? null : "selected=1",
                "position");
    }

    // ============================================================
    // Auto movie and movies
    // ============================================================

    /**
     * Result: the latest saved movie's cursor, positioned on its row. Without one, the photos of
     * the newest term (the date unit of the settings) become the auto movie photos and the result
     * is null; without photos the error message is "playsamplemovie". Nothing is delivered once
     * status.mStop is set.
     */
    public void getAutoMovie(int id, final AsyncTaskStatus status,
            final AsyncTaskListener listener) {
        runTask("getAutoMovie-" + id, () -> {
            // A saved movie wins. Its cursor, moved to the first row, becomes the result, and the
            // listener must close it.
            Cursor latest = getDatabaseConnection().getLatestMovie();
            if (latest.moveToFirst()) {
                // A stop after the query closes the cursor here, since no listener will receive
                // it.
                if (status.mStop) {
                    latest.close();
                    return null;
                }
                Result result = new Result();
                result.setResult(latest);
                return result;
            }
            // Closed before the fallback, which opens its own cursor.
            latest.close();
            // Only units[0], the date unit, is used here.
            int[] units = PreferenceUtils.getFilterUnits(mContext, "date_unit", "album_unit",
                    "area_unit");
            Filter.Type type = createFilter(mContext, Filter.Type.DATE_TYPE, units[0]);
            Cursor photos = getDatabaseConnection().getPhotos("%", type);
            try {
                ArrayList<Katamary> katamaries = groupPhotos(photos, type);
                // With no photos at all, the auto movie photos are left untouched and the sample
                // movie is asked for.
                if (katamaries.isEmpty()) {
                    return status.mStop ? null : errorResult("playsamplemovie");
                }
                ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
                // katamaries.get(0) is the first group, whose rows start at 0, so copying rows
                // 0..n-1 takes exactly that group. mStop is checked on every row. Example: 7
                // photos in the first group copy rows 0 to 6 at positions 0 to 6.
                for (int i = 0; i < katamaries.get(0).getNumsPhoto() && !status.mStop; i++) {
                    photos.moveToPosition(i);
                    rows.add(photoRowValues(photos, i));
                }
                // A stop during copying returns before replaceRows, so the old auto movie photos
                // stay.
                if (status.mStop) {
                    return null;
                }
                // Replaced in one transaction, so readers see the old set or the new one.
                replaceRows(DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA, rows);
            } finally {
                photos.close();
            }
            // A stop after the write still suppresses the callback, although the new rows are
            // kept.
            return status.mStop ? null : new Result();
        }, listener);
    }

    /** Deletes the movies of that title and their timeline files. */
    public void deleteMoviesByName(String title) {
        SQLiteDatabase db = db();
        String table = DatabaseConnection.MOVIES_SCHEMA.getTableName();
        Cursor cursor = db.query(table, new String[] {"file_path"}, "title=?",
                new String[] {title}, null, null, null);
        // Each row's timeline file is deleted before the rows go. An empty path is skipped, and a
        // failed file delete is not checked.
        while (cursor.moveToNext()) {
            if (!TextUtils.isEmpty(cursor.getString(0))) {
                new File(cursor.getString(0)).delete();
            }
        }
        cursor.close();
        // Deletes every row with that exact title, not just one.
        db.delete(table, "title=?", new String[] {title});
    }

    /**
     * Adds a movies row for the movie, pointing at a new timeline file under the files directory
     * (the file itself is written by parseToTimeLine).
     *
     * @return the timeline path, or "" when the row could not be added
     */
    public String insertMovie(Movie movie, boolean isUploaded, String friend, int saveShareType) {
        File dir = new File(mContext.getFilesDir(), "timeline");
        // The mkdirs results are ignored; createTempFile below throws if the folder is still
        // missing.
        dir.mkdirs();
        // MovieUploader copies the timeline to the same relative path on the storage card.
        new File(Constants.PICS_SDCARD_PATH + dir.getName()).mkdirs();
        String path;
        try {
            // createTempFile creates an empty file with a unique movie*.xml name, so two movies
            // never share a timeline path.
            path = File.createTempFile("movie", ".xml", dir).getAbsolutePath();
        } catch (IOException e) {
            CommonUtils.logError(TAG, "insertMovie(): " + e);
            return "";
        }
        // One timestamp is used for both dates, so a new row has them equal.
        String date = now();
        Template template = movie.getTemplate();
        ContentValues values = new ContentValues();
        values.put("content_id", movie.getId());
        values.put("title", movie.getTitle());
        values.put("description", movie.getDescription());
        values.put("thumbnail_url", movie.getThumbnail());
        values.put("public_level", movie.getPublicLevel());
        // The owner's name goes into user_id, and a movie without an owner stores null.
        values.put("user_id", movie.getOwner() == null ? null : movie.getOwner().getName());
        values.put("edit_id", movie.getEditId());
        values.put("file_path", path);
        values.put("date_created", date);
        values.put("date_modify", date);
        // Stored as text "1" or "0", matching the "1" that updateMovie writes.
        values.put("uploaded", isUploaded ? "1" : "0");
        values.put("friend", friend);
        // Stored as text; saveFriendMovieByContentID passes -1.
        values.put("service_type", String.valueOf(saveShareType));
        if (template != null) {
            values.put("template_id", template.getId());
            values.put("template_thumb_frame_path", template.getFrame());
        }
        if (DatabaseConnection.MOVIES_SCHEMA.insert(db(), values) < 0) {
            // A failed insert deletes the empty file, so no timeline file is left without a row.
            new File(path).delete();
            return "";
        }
        return path;
    }

    /**
     * Writes the timeline: the movie's template (or the timeline file already at the path) with
     * the root's title, description, owner and BGM of the movie, and each Photo
     * element naming a photo of the list: the index materialPhotos gives for its note, else the
     * photos in turn.
     */
    public void parseToTimeLine(final ArrayList<Photo> photos,
            final MovieUploader.TimeLineInfo info, String timeLinePath, int saveShareType) {
        // Sources are tried in order: the template's file, its shipped PCTX file, then
        // timeLinePath itself, so an existing timeline can be rewritten without a template.
        InputStream in = openTemplate(info.movie.getTemplate(), timeLinePath);
        if (in == null) {
            CommonUtils.logError(TAG, "parseToTimeLine(): no template for " + timeLinePath);
            return;
        }
        // The output is built whole in memory and written only after the parse succeeds, so a
        // parse error leaves any existing file as it was.
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
                // Counts every Photo element seen, for the elements that have no note mapping.
                private int mPhotoCount = 0;

                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) {
                    // New values for this element's attributes. Entries still left after the
                    // existing attributes are copied get appended as new attributes.
                    HashMap<String, String> changed = new HashMap<String, String>();
                    // The element is matched on qName because this factory is not namespace aware,
                    // unlike the one in performSaveBGMOfTemplate.
                    if ("PictMovie".equals(qName)) {
                        Movie movie = info.movie;
                        changed.put("title", movie.getTitle());
                        changed.put("description", movie.getDescription());
                        changed.put("owner", movie.getOwner() == null ? null
                                : movie.getOwner().getName());
                        // An empty musicUrl keeps the template's own bgm.
                        if (!TextUtils.isEmpty(info.musicUrl)) {
                            changed.put("bgm", info.musicUrl);
                        }
                    } else if ("Photo".equals(qName) && photos != null && !photos.isEmpty()) {
                        // materialPhotos maps a Photo element's note to a list index; a note
                        // mapped to 1 uses photos.get(1).
                        Integer index = info.materialPhotos == null ? null
                                : info.materialPhotos.get(attributes.getValue("note"));
                        // The modulo wraps around, so surplus Photo elements reuse photos. With 3
                        // photos, an unmapped fourth element takes photos.get(0).
                        Photo photo = photos.get((index != null ? index : mPhotoCount)
                                % photos.size());
                        // Counted for mapped elements too, so an unmapped element uses its element
                        // position rather than a separate count.
                        mPhotoCount++;
                        changed.put("src", photo.getContent());
                        changed.put("thumbnail", photo.getThumbnail());
                        changed.put("orientation", String.valueOf(photo.getOrientation()));
                        changed.put("caption", photo.getCaption());
                    }
                    xml.append('<').append(qName);
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String name = attributes.getQName(i);
                        // remove takes the key out of changed, so the loop below appends only
                        // attributes the template lacked.
                        String value = changed.containsKey(name) ? changed.remove(name)
                                : attributes.getValue(i);
                        // Attributes keep the template's order, and a null new value is written as
                        // an empty string.
                        appendAttribute(xml, name, value);
                    }
                    for (String name : changed.keySet()) {
                        appendAttribute(xml, name, changed.get(name));
                    }
                    // Element text is not handled, so only elements and their attributes reach the
                    // output.
                    xml.append(">\n");
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    xml.append("</").append(qName).append(">\n");
                }
            });
        } catch (Exception e) {
            CommonUtils.logError(TAG, "parseToTimeLine(): " + e);
            return;
        } finally {
            // The input is closed whether or not the parse succeeded, and a failure to close is
            // ignored.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        // Creates the folder in case timeLinePath is new.
        new File(timeLinePath).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(timeLinePath)) {
            // Replaces the whole file with UTF-8 bytes, matching the declaration written first.
            out.write(xml.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            CommonUtils.logError(TAG, "parseToTimeLine(): " + e);
        }
    }

    private static void appendAttribute(StringBuilder xml, String name, String value) {
        // htmlEncode escapes quotes, ampersands and angle brackets so a value cannot end the
        // attribute early.
        xml.append(' ').append(name).append("=\"")
                .append(TextUtils.htmlEncode(value == null ? "" : value)).append('"');
    }

    /**
     * The template's file (an asset path, or an absolute path), the shipped template of its id,
     * or else the timeline file already at the path.
     */
    private InputStream openTemplate(Template template, String timeLinePath) {
        ArrayList<String> names = new ArrayList<String>();
        if (template != null) {
            names.add(template.getFileName());
            if (!TextUtils.isEmpty(template.getId())) {
                names.add("PCTX/" + template.getId() + ".xml");
            }
        }
        // The timeline path is tried last, so any template file that opens wins over the timeline
        // already written.
        names.add(timeLinePath);
        for (String name : names) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            try {
                // A path starting with the separator is a file; anything else is opened as an
                // asset name, such as "PCTX/x.xml".
                if (name.startsWith(File.separator)) {
                    return new FileInputStream(name);
                }
                return mContext.getAssets().open(name);
            } catch (IOException e) {
                // Try the next one.
            }
        }
        return null;
    }

    /**
     * After an upload: the movies row of the timeline file takes the server's movie and edit ids
     * and counts as uploaded.
     */
    public void updateMovie(String timeLinePath, String movieId, String editId, Movie movie) {
        ContentValues values = new ContentValues();
        values.put("content_id", movieId);
        values.put("edit_id", editId);
        values.put("uploaded", "1");
        values.put("date_last_updated", now());
        // Matches on file_path, so it changes the row insertMovie created for that timeline; a
        // path with no row changes nothing.
        DatabaseConnection.MOVIES_SCHEMA.update(db(), values, "file_path=?",
                new String[] {timeLinePath});
    }

    /**
     * Saves a friend's movie from the movie server under its content id: a timeline file of its
     * XML and a movies row marked friend and uploaded. A movie saved before only gets its
     * last-viewed date.
     */
    public void saveFriendMovieByContentID(String contentId) {
        SQLiteDatabase db = db();
        String table = DatabaseConnection.MOVIES_SCHEMA.getTableName();
        ContentValues values = new ContentValues();
        values.put("date_last_viewed", now());
        // Only friend rows count as saved, so an own movie with the same content id does not stop
        // a friend copy from being made.
        if (db.update(table, values, "content_id=? and friend=?",
                new String[] {contentId, "1"}) > 0) {
            return;
        }
        Result result = null;
        try {
            // Calls the movie server directly on the caller's thread.
            result = new AzureConnection().getMovie(contentId);
        } catch (ConnectException e) {
            CommonUtils.logError(TAG, "saveFriendMovieByContentID(): " + e);
        }
        if (result == null || !(result.getResult() instanceof Movie)) {
            CommonUtils.logError(TAG, "saveFriendMovieByContentID(): no movie " + contentId);
            return;
        }
        Movie movie = (Movie) result.getResult();
        // The movie takes the requested id so later calls find its row by content_id.
        movie.setId(contentId);
        // insertMovie marks it uploaded with friend "1" and share type -1.
        String path = insertMovie(movie, true, "1", -1);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(String.valueOf(movie.getTimeLineContent()).getBytes("UTF-8"));
        } catch (IOException e) {
            CommonUtils.logError(TAG, "saveFriendMovieByContentID(): " + e);
        }
    }

    // ============================================================
    // Facebook upload bookkeeping
    // ============================================================

    /**
     * The album photos were last uploaded to: id = its Facebook id, title = its number, number of
     * photos; null when there is none.
     */
    public Album getLatestFBUploadAlbum() {
        // The highest _id is the row inserted last, so "_id desc" with limit "1" gives the newest
        // album.
        Cursor cursor = db().query(DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.getTableName(),
                new String[] {"fb_upload_album_id", "fb_upload_album_name", "fb_upload_photo_num"},
                null, null, null, null, "_id desc", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Album album = new Album();
            album.setId(cursor.getString(0));
            // The album number, stored as an int, is read back as text into the title.
            album.setTitle(String.valueOf(cursor.getInt(1)));
            album.setNumberPhoto(String.valueOf(cursor.getInt(2)));
            return album;
        } finally {
            cursor.close();
        }
    }

    /**
     * albumNumber goes into fb_upload_album_name, which getLatestFBUploadAlbum reads back as the
     * album's title.
     */
    public void insertFBAlbum(String fbAlbumId, int photoCount, int albumNumber) {
        ContentValues values = new ContentValues();
        values.put("fb_upload_album_id", fbAlbumId);
        values.put("fb_upload_photo_num", photoCount);
        values.put("fb_upload_album_name", albumNumber);
        DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.insert(db(), values);
    }

    public void deleteFBUploadAlbum(String fbAlbumId) {
        db().delete(DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.getTableName(),
                "fb_upload_album_id=?", new String[] {fbAlbumId});
    }

    /** The album is full (200 photos). */
    public void updateOverFbAlbum(String fbAlbumId) {
        ContentValues values = new ContentValues();
        values.put("fb_upload_photo_num", 200);
        DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.update(db(), values, "fb_upload_album_id=?",
                new String[] {fbAlbumId});
    }

    /**
     * An unknown id updates no row and inserts none.
     */
    public void updateFBAlbum(String fbAlbumId, int photoCount, int albumNumber) {
        ContentValues values = new ContentValues();
        values.put("fb_upload_photo_num", photoCount);
        values.put("fb_upload_album_name", albumNumber);
        DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.update(db(), values, "fb_upload_album_id=?",
                new String[] {fbAlbumId});
    }

    /**
     * The Facebook id of the local photo when it was uploaded before, else null.
     */
    public String getFacebookIdByLocalContent(String localPath) {
        // The photos table is checked first. Only when it gives no id is the movie photo table
        // searched by original or local path.
        String id = queryString(DatabaseConnection.PHOTOS_SCHEMA, "facebookId",
                "content=? and facebookId is not null", localPath);
        if (TextUtils.isEmpty(id)) {
            id = queryString(DatabaseConnection.MOVIEPHOTO_SCHEMA, "facebookId",
                    "(orginal_url=? or local_content=?) and facebookId is not null", localPath,
                    localPath);
        }
        return id;
    }

    private String queryString(EntrySchema schema, String column, String where, String... args) {
        // With several matches, the first row the database returns wins; no match gives null.
        Cursor cursor = db().query(schema.getTableName(), new String[] {column}, where, args,
                null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Records the Facebook id, album and URL of an uploaded local photo (its content is still the
     * local path) on its photos and movie photo rows.
     */
    public void updateFacebookInfoOfPhoto(Photo photo) {
        ContentValues values = new ContentValues();
        values.put("facebookId", photo.getFacebookId());
        values.put("facebookAlbumId", photo.getFacebookAlbumId());
        values.put("facebookUrl", photo.getFacebookUrl());
        String[] args = new String[] {photo.getContent()};
        // Photos rows match on content and movie photo rows on orginal_url, both against the same
        // local path.
        DatabaseConnection.PHOTOS_SCHEMA.update(db(), values, "content=?", args);
        DatabaseConnection.MOVIEPHOTO_SCHEMA.update(db(), values, "orginal_url=?", args);
    }

    // ============================================================
    // Other
    // ============================================================

    /** The orientation (degrees) of the local photo, 0 when it is unknown. */
    public int getPhotoOrientationByLocalPath(String localPath) {
        String orientation = queryString(DatabaseConnection.PHOTOS_SCHEMA, "orientation",
                "content=?", localPath);
        // The orientation is read as text and parsed, so a missing row gives 0.
        return TextUtils.isEmpty(orientation) ? 0 : Integer.parseInt(orientation);
    }

    /** Whether the local content is a file that is still there. */
    public boolean isExistLocalPhoto(String content) {
        // Both string checks run before the file system is touched, so a URL is never reported as
        // a local photo.
        return CommonUtils.isValidLocalPath(content) && !CommonUtils.isValidURL(content)
                && new File(content).isFile();
    }

    /**
     * Whether the movie's selected photos include local files (which the movie server cannot
     * reach without a Facebook upload).
     */
    public boolean hasPicasaPhotos() {
        return getDatabaseConnection().hasLocalPhotos();
    }

    /**
     * Result: the movie's thumbnail as a bitmap of about the options' size, from the thumbnail
     * (a local path, possibly with the local key in front, or a URL, cached first) or else from
     * the original image; null when neither can be read.
     */
    public void getMovieThumbnailBitmap(final String thumbnailPath, final String originalImage,
            final ImageOptions options, AsyncTaskListener listener) {
        runTask("getMovieThumbnailBitmap", () -> {
            Result result = new Result();
            // The thumbnail is tried first, then the original image; the first source that decodes
            // wins.
            for (String source : new String[] {thumbnailPath, originalImage}) {
                String path = CommonUtils.removeSecretKey(source);
                try {
                    if (CommonUtils.isValidURL(path)) {
                        // A URL is swapped for the path of its cached copy, so both kinds of
                        // source are decoded from a local file.
                        path = ImageUtils.cacheImage(mContext, path, options);
                    }
                } catch (ConnectException e) {
                    // A connection failure records the error and tries the next source. If that
                    // source decodes, the result carries the bitmap alongside the error.
                    result = errorResult(mContext.getString(R.string.MSGC_001));
                    continue;
                }
                // decodeBitmap returns null for anything that is not an existing local file.
                Bitmap bitmap = decodeBitmap(path, options.getWidth(), options.getHeight());
                if (bitmap != null) {
                    result.setResult(bitmap);
                    break;
                }
            }
            // When neither source is readable, the Result has no value, and it has an error only
            // after a connection failure.
            return result;
        }, listener);
    }

    private static Bitmap decodeBitmap(String path, int width, int height) {
        if (!CommonUtils.isValidLocalPath(path) || !new File(path).isFile()) {
            return null;
        }
        return ImageUtils.decodeSampledBitmap(path, width, height);
    }

    /**
     * Result: the movie server's movie of that content id (title, owner, timeline), or its error.
     * An empty id gives an empty result.
     */
    public void getMovieFromSNS(final String contentId, AsyncTaskListener listener) {
        runTask("getMovieFromSNS", () -> {
            if (TextUtils.isEmpty(contentId)) {
                return new Result();
            }
            try {
                Result result = new AzureConnection().getMovie(contentId);
                // A null answer becomes an empty Result, so a non-null listener is always called.
                return result == null ? new Result() : result;
            } catch (ConnectException e) {
                // A connection failure is reported with the MSGC_001 message string.
                return errorResult(mContext.getString(R.string.MSGC_001));
            }
        }, listener);
    }

    /** Unselects every BGM. */
    public void unselectAllBgm() {
        getDatabaseConnection().unselectedAllMusic();
    }
}
