/*
 * Collects the static helpers the app shares: reading and parsing network responses, writing
 * multipart request pieces, turning date strings and cursor rows into Photo objects, loading
 * background music into a MediaPlayer, and picking templates. The three static date formats are
 * used by every date-parsing method, and they are the only state the class keeps between calls.
 * Locale handling takes two steps: getContryMode maps the device locale to a mode number, then
 * convertToSettingDateFormat turns a yyyy-MM-dd string into text for that mode, and both
 * formatDateTaken and getFilterName rely on this. getMusicType produces the type code that
 * getMusic expects as its musicType argument.
 */
package com.symerel.photomoviecreator_core.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.view.PMCButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    private static final String TAG = "CommonUtils";
    /**
     * The first pattern is the form written for SQLite. The other two are the input forms that
     * parseDateToLong and parserDateToSqlDate try in order, the second only after the first fails.
     * All three use the default locale and time zone.
     */
    private static final SimpleDateFormat sSQLiteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateFormat sAltDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    /**
     * Decodes the whole stream as UTF-8 in chunks of 1024 chars and returns it. A null stream
     * gives an empty string rather than an exception. The stream is closed whether or not reading
     * succeeds, and both a read failure and a close failure surface as UnexpectedException.
     */
    public static String convertStreamToString(InputStream is) throws UnexpectedException {
        String result = "";
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                // An unknown charset name makes the InputStreamReader constructor throw
                // UnsupportedEncodingException, which is an IOException and so lands in the catch
                // below.
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                // read returns -1 only at end of stream, and each chunk is copied with its actual
                // length n, so a short last read adds no leftover characters from the buffer.
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (IOException e) {
                CommonUtils.logError(TAG, "message: " + e.getMessage());
                throw new UnexpectedException();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        throw new UnexpectedException();
                    }
                }
            }
            // Only reached when reading succeeded, because the catch above always throws.
            result = writer.toString();
        }
        return result;
    }

    /**
     * Writes the three arrays back to back in argument order with nothing between them, so the
     * caller supplies the separator bytes and the line ending.
     */
    public static void writeBoundaryExtra(OutputStream output, byte[] tow_hypens, byte[] multipart_boundary,
            byte[] end) throws IOException {
        output.write(tow_hypens);
        output.write(multipart_boundary);
        output.write(end);
    }

    /**
     * Writes nothing at all when contentType is null, which drops the charset too. Otherwise the
     * header prefix is followed by the type in ASCII, and the charset part follows only when
     * charset is non-null. No line ending is written here; the caller adds it.
     */
    public static void writeContentTypeHeader(OutputStream output, byte[] content_type, byte[] content_charset,
            byte[] end, String contentType, String charset) throws UnexpectedException {
        if (contentType != null) {
            try {
                output.write(content_type);
                output.write(EncodingUtils.getAsciiBytes(contentType));
                if (charset != null) {
                    output.write(content_charset);
                    output.write(EncodingUtils.getAsciiBytes(charset));
                }
            } catch (IOException e) {
                throw new UnexpectedException();
            }
        }
    }

    /**
     * The ending is written twice before the data so the part headers close with an empty line. It
     * is written once after the data so the next boundary starts on its own line.
     */
    public static void writeData(OutputStream output, byte[] end, byte[]  data) throws UnexpectedException {
        try {
            output.write(end);
            output.write(end);
            output.write(data);
            output.write(end);
        } catch (IOException e) {
            throw new UnexpectedException();
        }
    }

    /**
     * Besides a literal false, any JSON syntax error and any object carrying one of the error keys
     * checked below ends in UnexpectedException, so a returned object never has any of those keys.
     * A null response fails at the first equals call with a NullPointerException.
     */
    public static JSONObject parseJson(String response) throws UnexpectedException {
        JSONObject json = null;
        // A bare 'true' or 'false' response is not a JSON object, so it is
        // handled before calling the JSONObject constructor.
        if (response.equals("false")) {
            throw new UnexpectedException();
        }
        // JSONObject's parser accepts the unquoted key, so "true" yields an object whose "value"
        // is boolean true.
        String string = response.equals("true") ? "{value : true}" : response;
        try {
            json = new JSONObject(string);
        } catch (JSONException e) {
            throw new UnexpectedException();
        }
        if (json != null) {
            // A response is rejected when it has any one of error, error_code, error_msg or
            // error_reason. The combined error_code-and-error_msg test is already covered by the
            // single-key tests after it.
            if (json.has("error") || (json.has("error_code") && json.has("error_msg"))
                    || json.has("error_code") || json.has("error_msg") || json.has("error_reason")) {
                throw new UnexpectedException();
            }
        }
        return json;
    }

    /**
     * Emits each bundle entry as a form-data part followed by a boundary line. The text therefore
     * neither starts with a boundary nor ends with the closing one, and both are left to the
     * caller. Entries follow the bundle's key order, which a Bundle does not fix.
     */
    public static String encodePostBody(Bundle parameters, String boundary) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (String key : parameters.keySet()) {
            sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                    + parameters.getString(key));
            sb.append("\r\n--" + boundary + "\r\n");
        }

        return sb.toString();
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds and pads each to two digits. For
     * example, 125000 gives 2 minutes and 5 seconds, so "02:05". Minutes of 100 or more print with
     * three digits.
     */
    public static String formatTime(long time) {
        // min
        int min_time = (int) time / (60 * 1000);

        // second
        int second_time = (int) (time % (60 * 1000)) / 1000;

        // String return
        StringBuilder strTime = new StringBuilder();

        if (min_time < 10) {
            strTime.append("0");
        }
        strTime.append(min_time);
        strTime.append(":");
        if (second_time < 10) {
            strTime.append("0");
        }
        strTime.append(second_time);

        return strTime.toString();
    }

    /**
     * Formats a duration given in frames at 30 per second as mm:ss.
     *
     * @param duration
     */
    public static String formatDuration(String duration) {
        // convert to miliSecond
        long durationInMiliSecond = (1000 * Long.parseLong(duration))
                / 30L;

        // String to show
        String durationString = CommonUtils.formatTime(durationInMiliSecond);
        // The frame count was multiplied by 1000 before the division by 30 so integer division
        // keeps sub-second precision. For example, "45" frames gives 45000 / 30 = 1500 ms, which
        // formatTime shows as "00:01". A non-numeric string throws NumberFormatException before
        // this point.
        return durationString;
    }

    public static void logError(String tag, String error) {
    }

    public static void logDebug(String tag, String error) {
    }

    public static void logInfo(String tag, String error) {
    }

    /**
     * Joins a dash-separated string that has exactly three parts with slashes instead, so "1-2-3"
     * becomes "1/2/3". Null, empty, or any other number of parts gives an empty string.
     */
    public static String convertToKatamaryDate(String strMinDay) {
        String katamaryDate = "";
        if (!TextUtils.isEmpty(strMinDay)) {
            String[] temps = strMinDay.split("-");
            if (temps != null && temps.length == 3) {
                katamaryDate = temps[0] + "/" + temps[1] + "/" + temps[2];
            }
        }
        return katamaryDate;
    }

    /**
     * Returns epoch milliseconds as a decimal string, trying the 'T'-separated form first and the
     * colon-separated date form second. Any failure, including a null input that the first parse
     * rejects with a NullPointerException, yields "0".
     */
    public static String parseDateToLong(String strDate) {
        try {
            Date date = sDateFormat.parse(strDate);
            return String.valueOf(date.getTime());
        } catch (ParseException e) {
            // Fallback on alt date format
            try {
                Date date = sAltDateFormat.parse(strDate);
                return String.valueOf(date.getTime());
            } catch (ParseException e1) {
                // Unable to parse date at all
                CommonUtils.logInfo(TAG, "Unalble to parse date string to long");
            }
        } catch (NullPointerException e) {
            CommonUtils.logInfo(TAG, "Unalble to parse empty date string");
        }
        return "0";
    }

    /**
     * Takes the same two input forms as parseDateToLong but rewrites the date in the
     * space-separated SQLite form, and returns an empty string when neither form matches. Only
     * ParseException is caught here, so a null string reaches the caller as an exception.
     */
    public static String parserDateToSqlDate(String strDate) {
        try {
            Date date = sDateFormat.parse(strDate);
            return sSQLiteFormat.format(date);
        } catch (ParseException e) {
            // Fallback on alt date format
            try {
                Date date = sAltDateFormat.parse(strDate);
                return sSQLiteFormat.format(date);
            } catch (ParseException e1) {
                // Unable to parse date at all
                Log.i(TAG, "Unalble to parse date string to sqlite date string");
            }
        }
        return "";
    }

    /**
     * Overwrites the time of the calendar passed in, so the caller's calendar holds this instant
     * afterwards.
     */
    public static String parserLongToSqlDate(Calendar cal, long time) {
        cal.setTimeInMillis(time);
        return sSQLiteFormat.format(cal.getTime());
    }

    /**
     * Only the prefix is examined, so any non-empty string beginning with "http" passes and
     * nothing else about the URL is checked.
     */
    public static boolean isValidURL(String uri) {
        if (TextUtils.isEmpty(uri) || (!uri.startsWith("http") && !uri.startsWith("https"))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds "<date> HH:mm" from a taken-date string laid out as yyyy-MM-dd HH:mm, which must be
     * at least 16 characters long or substring throws. The date part goes through
     * convertToSettingDateFormat with typeGroup 0. Only mode 0 asks for the isMin form, which
     * reads year/month/day with month and day unpadded; other modes get their isMin false form.
     */
    public static String formatDateTaken(Context mContext,String datetaken,Boolean isJapanese) {
        if (TextUtils.isEmpty(datetaken)) {
            return "";
        }

        String date = new String(datetaken);
        logError(TAG, "[formatDateTaken] dateTaken = " + datetaken);

        String mstrMinDay;
        int iMode = getContryMode(mContext);
        Boolean minDate = false;
        if (iMode == 0) {
            minDate = true;
        } else {
            minDate = false;
        }
        // The first 13 characters are passed, but convertToSettingDateFormat reads only the first
        // 10, the yyyy-MM-dd part.
        mstrMinDay = convertToSettingDateFormat(datetaken.substring(0, 13), iMode, 0, minDate);

        StringBuffer mDateTime = new StringBuffer();
        mDateTime.append(mstrMinDay);
        mDateTime.append(" ");
        // Hour and minute are read from fixed positions 11–12 and 14–15, so the input must keep
        // exactly that layout.
        mDateTime.append(date.substring(11, 13)).append(":").append(date.substring(14, 16));
        return mDateTime.toString();
    }

    /**
     * Function: create a new folder
     *
     * @param path
     */
    public static void createFolder(String path) {
        File sdcardPath = new File(Constants.PICS_SDCARD_PATH);
        if (!sdcardPath.exists()) {
            sdcardPath.mkdirs();
        }
    }

    /**
     * Returns a prepared MediaPlayer, or null. For type 1 the url is an asset name under BGM; any
     * other type treats url as a URI and leaves creation to MediaPlayer.create. The method is
     * synchronized, so two callers cannot copy an asset into the shared folder at once. An empty
     * url gives null without touching any file.
     */
    public static synchronized MediaPlayer getMusic(Context context, String url, int musicType)
     throws UnexpectedException {
        logDebug(TAG, "[getMusic]: music url = " + url);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        MediaPlayer audio = null;
        FileInputStream fis = null;
        InputStream assetsFile = null;
        FileOutputStream fos = null;
        // Type 1 is a bundled BGM: it is copied out of the assets once and played from the copy
        if (1 == musicType) {
            long time = System.currentTimeMillis();
            // The copy's name drops the last four characters, the length of ".m4a", without
            // checking the suffix, so "theme.m4a" is stored as MUSIC_SDCARD_FOLDER + "theme".
            String file = url.substring(0, url.length() - ".m4a".length());
            file = Constants.MUSIC_SDCARD_FOLDER + file;
            File musicFile = new File(file);
            int count;
            byte data[] = new byte[1024];
            // An existing copy is reused as it is, so only the first call for a given asset pays
            // for the copy.
            if (!musicFile.exists()) {
                long writeTime = System.currentTimeMillis();
                try {
                    assetsFile = context.getAssets().open(
                            "BGM/" + url);
                    fos = new FileOutputStream(musicFile);
                    // read returns -1 only at end of stream, and a zero-length read loops again
                    // without writing.
                    while ((count = assetsFile.read(data, 0, 1024)) >= 0) {
                        if (count > 0) {
                            fos.write(data, 0, count);
                        }
                    }
                    logDebug(TAG, "[getMusic]: write BGM "
                            + url + "is " + (System.currentTimeMillis() - writeTime));
                    audio = new MediaPlayer();
                    fis = new FileInputStream(musicFile);
                    // The player reads through the file descriptor, so fis must stay open until
                    // prepare returns; the finally block closes it after that.
                    audio.setDataSource(fis.getFD());
                    audio.prepare();
                } catch (IOException e) {
                    // A partial copy is not kept, so the next call copies the asset again.
                    musicFile.delete();
                    if (audio != null) {
                        audio.release();
                    }
                    throw new UnexpectedException();
                } finally {
                    // Each stream is closed on its own and close errors are ignored, so one
                    // failing close does not leave the others open.
                    if (assetsFile != null) {
                        try {
                            assetsFile.close();
                        } catch (IOException ex) {
                        }
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ex) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            } else {
                logError(TAG + "[getMusic]", "exits: " + file);
                // As in the copy branch, an IOException releases the player and drops the copy,
                // so the next call copies the asset again.
                try {
                    audio = new MediaPlayer();
                    fis = new FileInputStream(musicFile);
                    audio.setDataSource(fis.getFD());
                    audio.prepare();
                } catch (IOException e) {
                    logError(TAG + "getMusic", "Don't read music.");
                    // audio was assigned before any call here that can throw, so it is non-null
                    // when this line runs.
                    audio.release();
                    musicFile.delete();
                    throw new UnexpectedException();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
            logDebug(TAG, "[getMusic]: read BGM "
                    + url + "is " + (System.currentTimeMillis() - time));
        } else {
            try {
                // MediaPlayer.create returns null when it cannot prepare the source, and any
                // exception is also turned into a null result here, so this branch never throws
                // UnexpectedException.
                audio = MediaPlayer.create(context, Uri.parse(url));
            } catch (Exception e) {
                logError(TAG + "getMusic", "Can't read music.");
            }
        }
        return audio;

    }

    /**
     * @return 0 for music from the phone's media store, otherwise 1 (bundled BGM).
     */
    public static int getMusicType(String bgm) {
        // Only a string beginning with the external media-store prefix is type 0. Null, empty and
        // every other string, asset names included, are type 1.
        if (!TextUtils.isEmpty(bgm) && bgm.startsWith("content://media/external")) {
             return 0;
        } else {
             return 1;
        }
    }

    /**
     * Refills the given list in place: it is cleared first, then gets one Photo per cursor row in
     * row order, and the same list object is returned. Column positions are looked up by name
     * once, before the loop.
     */
    public static ArrayList<Photo> convertCursorToPhotos(Cursor cursor, ArrayList<Photo> photos) {
        int orginalIndex = cursor.getColumnIndex("orginal_url");
        int localContentIndex = cursor.getColumnIndex("local_content");
        int orientationIndex = cursor.getColumnIndex("orientation");
        int captionIndex = cursor.getColumnIndex("caption");
        int dateCreatedIndex = cursor.getColumnIndex("date_created");
        int titleIndex = cursor.getColumnIndex("title");
        int widthIndex = cursor.getColumnIndex("width");
        int heightIndex = cursor.getColumnIndex("height");
        int idIndex = cursor.getColumnIndex("content_id");
        int thumbIndex = cursor.getColumnIndex("thumbnail_url");
        photos.clear();
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            Photo photo = new Photo();
            // Each row is reached by absolute position, so the cursor's starting position does not
            // matter, and the cursor ends on the last row.
            cursor.moveToPosition(i);
            photo.setContent(cursor.getString(orginalIndex));
            photo.setLocalContent(cursor.getString(localContentIndex));
            photo.setCaption(cursor.getString(captionIndex));
            photo.setOrientation(cursor.getInt(orientationIndex));
            photo.setThumbnail(cursor.getString(thumbIndex));
            String date = cursor.getString(dateCreatedIndex);
            // This row's date is stored as epoch milliseconds in a string. When it does not parse,
            // the photo's taken date is left unset and the row is still added.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date d = dateFormat.parse(date);
                photo.setTakenDate(String.valueOf(d.getTime()));
            } catch (ParseException e) {
                CommonUtils.logError(TAG, "[convertCursorToPhoto] Parse date time error!");
            }
            photo.setWidth(cursor.getInt(widthIndex));
            photo.setHeight(cursor.getInt(heightIndex));
            photo.setTitle(cursor.getString(titleIndex));
            photo.setId(cursor.getString(idIndex));
            photos.add(photo);
        }
        return photos;
    }

    /**
     * If the path exists, this starts "rm -r" on it as a separate process and returns without
     * waiting for it to finish, so the files may still be present right after the call. Exec
     * errors are ignored, and a path that does not exist does nothing.
     */
    public static void deleteFiles(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        } else {
            String[] deleteCmd = {"rm", "-r", path};
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Appends one Photo per media-store row to the given list without clearing it first. The file
     * path is used for both content and thumbnail, caption is empty, selected is 0 and the public
     * level is "public".
     */
    public static void convertToPhotoFromContentProvider(Cursor cursor,ArrayList<Photo> photos){
        int count = cursor.getCount();
        int dataIndex = cursor.getColumnIndex("_data");
        int idIndex = cursor.getColumnIndex("_id");
        int orientationIndex = cursor.getColumnIndex("orientation");
        int dateTakenIndex = cursor.getColumnIndex("datetaken");

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = new GregorianCalendar();

        for (int i = 0; i < count; i++) {
            Photo photo = new Photo();
            cursor.moveToPosition(i);
            photo.setContent(cursor.getString(dataIndex));
            photo.setThumbnail(cursor.getString(dataIndex));
            photo.setCaption("");
            photo.setSelected(0);
            photo.setId(cursor.getString(idIndex));
            photo.setPublicLevel("public");
            photo.setOrientation(cursor.getInt(orientationIndex));

            // datetaken is read as epoch milliseconds and stored as "yyyy-MM-dd HH:mm:ss" text in
            // the default time zone. This is the opposite direction from convertCursorToPhotos,
            // which stores milliseconds.
            long date = cursor.getLong(dateTakenIndex);
            cal.setTimeInMillis(date);
            photo.setTakenDate(dateFormat.format(cal.getTime()));

            photos.add(photo);
        }
    }

    /**
     * Convert cursor to photo
     * @param cursor
     * @param index
     */
    public static Photo cursorToPhoto(Cursor cursor, int index){
        // Applies the same mapping as convertToPhotoFromContentProvider to the single row chosen
        // by index, and leaves the cursor positioned on that row.
        Photo photo = new Photo();
        int dataIndex = cursor.getColumnIndex("_data");
        int idIndex = cursor.getColumnIndex("_id");
        int orientationIndex = cursor.getColumnIndex("orientation");
        int dateTakenIndex = cursor.getColumnIndex("datetaken");

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = new GregorianCalendar();

        cursor.moveToPosition(index);
        photo.setContent(cursor.getString(dataIndex));
        photo.setThumbnail(cursor.getString(dataIndex));
        photo.setCaption("");
        photo.setSelected(0);
        photo.setId(cursor.getString(idIndex));
        photo.setPublicLevel("public");
        photo.setOrientation(cursor.getInt(orientationIndex));

        long date = cursor.getLong(dateTakenIndex);
        cal.setTimeInMillis(date);
        photo.setTakenDate(dateFormat.format(cal.getTime()));

        return photo;
    }

    /**
     * Convert cursor to photo
     * @param cursor
     * @param index
     */
    public static Photo cursorOfAutoMovieToPhoto(Cursor cursor, int index){
        // Reads whatever row the cursor is already on, because this method never moves it. It uses
        // the same column mapping as convertCursorToPhotos except that local_content is not read.
        Photo photo = new Photo();

        int orginalIndex = cursor.getColumnIndex("orginal_url");
        int orientationIndex = cursor.getColumnIndex("orientation");
        int captionIndex = cursor.getColumnIndex("caption");
        int dateCreatedIndex = cursor.getColumnIndex("date_created");
        int titleIndex = cursor.getColumnIndex("title");
        int widthIndex = cursor.getColumnIndex("width");
        int heightIndex = cursor.getColumnIndex("height");
        int idIndex = cursor.getColumnIndex("content_id");
        int thumbIndex = cursor.getColumnIndex("thumbnail_url");

        photo.setContent(cursor.getString(orginalIndex));
        photo.setCaption(cursor.getString(captionIndex));
        photo.setOrientation(cursor.getInt(orientationIndex));
        photo.setThumbnail(cursor.getString(thumbIndex));
        String date = cursor.getString(dateCreatedIndex);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = dateFormat.parse(date);
            photo.setTakenDate(String.valueOf(d.getTime()));
        } catch (ParseException e) {
            CommonUtils.logError(TAG, "[convertCursorToPhoto] Parse date time error!");
        }
        photo.setWidth(cursor.getInt(widthIndex));
        photo.setHeight(cursor.getInt(heightIndex));
        photo.setTitle(cursor.getString(titleIndex));
        photo.setId(cursor.getString(idIndex));

        return photo;
    }

    /**
     * True only when the stored allowed-template string is non-empty and contains templateId as a
     * substring. The stored string is not split here, so matching is by plain text containment.
     */
    public static boolean isAllowedTemplate(Context context, String templateId) {
        String allowedTemplates = PreferenceUtils.getAllowedTemplates(context);
        if (!TextUtils.isEmpty(allowedTemplates) && allowedTemplates.contains(templateId)) {
            return true;
        }
        return false;
    }

    /**
     * Rejects null, empty and three fixed marker strings. Any other string passes, and the file
     * itself is not checked.
     */
    public static boolean isValidLocalPath(String photoPath) {
        if (TextUtils.isEmpty(photoPath) ||
                TextUtils.equals("PHOTO_NO_NETWORK_CONNECT", photoPath) ||
                TextUtils.equals("photo is deleted", photoPath) ||
                TextUtils.equals("PHOTO_PATH_REQUEST_TIME_OUT", photoPath)
            ) {
            return false;
        }
        return true;
    }

    /**
     * Formats the yyyy-MM-dd start of strSetDay with DateUtils, using one flag set for each mode
     * from 0 to 4, so the text follows the device's own locale rules. Any other mode returns null.
     */
    public static String convertToSettingDateFormat(String strSetDay, int iMode) {
        Log.e("MyTag", "strSetDay2 " + strSetDay);
        DateFormat mDataFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        Calendar mCalendar = mDataFormat.getCalendar();
        if (iMode == 3) {
            mCalendar.set(Integer.parseInt(strSetDay.substring(0, 4)), Integer.parseInt(strSetDay.substring(5, 7)) + 1,
                    Integer.parseInt(strSetDay.substring(8, 10)));
        } else {
            mCalendar.set(Integer.parseInt(strSetDay.substring(0, 4)), Integer.parseInt(strSetDay.substring(5, 7)) - 1,
                    Integer.parseInt(strSetDay.substring(8, 10)));
        }

        int[] DATE_FLAGS = {
                DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_SHOW_YEAR,

                DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_NO_YEAR,

                DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_NO_MONTH_DAY |
                        DateUtils.FORMAT_SHOW_YEAR,

                DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_NO_MONTH_DAY |
                        DateUtils.FORMAT_NO_YEAR,

                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_YEAR,

                DateUtils.FORMAT_UTC
        };
        String mDate = null;
        switch (iMode) {
        case 0:
            mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[0]);
            break;
        case 1:
            mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[1]);
            break;
        case 2:
            mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[2]);
            break;
        case 3:
            mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[3]);
            break;
        case 4:
            mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[4]);
            break;
        default:
            break;
        }
        return mDate;
    }

    /**
     * Order matters: "en" with country US is tested before plain "en", so US English is mode 1 and
     * every other English locale is mode 4. Japanese is 0, French 2 and German 3, and any other
     * language falls back to 1.
     */
    public static int getContryMode(Context mContext) {
        int iMode = 1;
        String languageCode = mContext.getResources().getConfiguration().locale.getLanguage();
        String countryCode = mContext.getResources().getConfiguration().locale.getCountry();
        if ("ja".equals(languageCode)) {
            iMode = 0;
        } else if ("en".equals(languageCode) && "US".equals(countryCode)) {
            iMode = 1;
        } else if ("fr".equals(languageCode)) {
            iMode = 2;
        } else if ("de".equals(languageCode)) {
            iMode = 3;
        } else if ("en".equals(languageCode)) {
            iMode = 4;
        } else {
            iMode = 1;
        }
        return iMode;
    }

    /**
     * Builds a label for a date range from two values whose first 10 characters are yyyy-MM-dd.
     * Both must be Strings or the cast fails, and substring throws if either is shorter than ten
     * characters. The start uses isMin true or false depending on mode and on whether the months
     * match, and the end always uses isMin false. The end is appended after a dash only when the
     * days differ and, for typeGroup 2, only when the months differ too.
     */
    public static String getFilterName(Context mContext, Object minValue,Object maxValue, int typeGroup) {

        String strMinDay = ((String)minValue).substring(0, 10);
        String strMaxDay = ((String)maxValue).substring(0, 10);

        String mstrMinDay;
        String mstrMaxDay;

        int iMode = getContryMode(mContext);
        Log.e(
                "MyTag",
                "countryCode iMode "
                        + iMode);

        // When both ends fall on the same day outside mode 0, the label is only the start in its
        // isMin false form, which carries the full date. For example, mode 3 with typeGroup 0
        // gives "d.M.yyyy" rather than just "d.".
        if (strMinDay.equals(strMaxDay) && iMode != 0) {
            mstrMinDay = convertToSettingDateFormat(strMinDay, iMode, typeGroup, false);
        } else {
            String minMonth = strMinDay.substring(5, 7);
            String mxnMonth = strMaxDay.substring(5, 7);

            // In modes 2 and 3 with typeGroup 2 and the same month at both ends, the start uses
            // the isMin false form. Since the end is not appended below in that case, the label is
            // the month text plus the year.
            if (iMode == 2 || iMode == 3) {
                if (minMonth.equals(mxnMonth)) {
                    if (typeGroup == 2) {
                        mstrMinDay = convertToSettingDateFormat(strMinDay, iMode, typeGroup, false);
                    } else {
                        mstrMinDay = convertToSettingDateFormat(strMinDay, iMode, typeGroup, true);
                    }

                } else {
                    mstrMinDay = convertToSettingDateFormat(strMinDay, iMode, typeGroup, true);
                }
            } else {
                mstrMinDay = convertToSettingDateFormat(strMinDay, iMode, typeGroup, true);
            }

        }


        mstrMaxDay = convertToSettingDateFormat(strMaxDay, iMode, typeGroup, false);

        StringBuffer strName = new StringBuffer(mstrMinDay);

        // For example, mode 4 with typeGroup 0 over different days formats both ends as
        // "dd/MM/yyyy", which gives "dd/MM/yyyy-dd/MM/yyyy".
        if (!strMinDay.equals(strMaxDay)) {

            if (typeGroup == 2) {
                String minMonth = strMinDay.substring(5, 7);
                String maxMonth = strMaxDay.substring(5, 7);
                if (!minMonth.equals(maxMonth)) {
                    if (iMode == 1) {
                        strName.append("-");
                    } else {
                        strName.append("-");
                    }
                    strName.append(mstrMaxDay);
                }
            } else {
                if (iMode == 1) {
                    strName.append("-");
                } else {
                    strName.append("-");
                }
                strName.append(mstrMaxDay);
            }


        }
        Log.e("MyTag", "Final result " + strName.toString());
        return strName.toString();
    }

    /**
     * Lays out year, month and day by hand for each mode. isMin selects the shorter start-of-range
     * text, and typeGroup 0, typeGroup 1 and any other value each get their own layout. Modes
     * outside 0 to 4 return null.
     */
    public static String convertToSettingDateFormat(String strSetDay, int iMode, int typeGroup, boolean isMin) {
        Log.d("convertToSettingDateFormat", "strSetDay " + strSetDay);
        Log.d("convertToSettingDateFormat", "isMin " + isMin);
        Log.d("convertToSettingDateFormat", "iMode " + iMode);

        DateFormat mDataFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        Calendar mCalendar = mDataFormat.getCalendar();
        if (iMode == 0 || iMode == 1) {

            mCalendar.set(Integer.parseInt(strSetDay.substring(0, 4)), Integer.parseInt(strSetDay.substring(5, 7)) + 1,
                    Integer.parseInt(strSetDay.substring(8, 10)));
        } else {

            mCalendar.set(Integer.parseInt(strSetDay.substring(0, 4)), Integer.parseInt(strSetDay.substring(5, 7)) - 1,
                    Integer.parseInt(strSetDay.substring(8, 10)));
        }


        // These substrings keep leading zeros. Wherever the code below passes them through
        // Integer.parseInt the zeros vanish, so "05" prints as 5.
        String year = strSetDay.substring(0, 4);
        String month = strSetDay.substring(5, 7);
        String day = strSetDay.substring(8, 10);

        int[] DATE_FLAGS = {
                DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_SHOW_YEAR,
                DateUtils.FORMAT_NUMERIC_DATE,
                DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_NO_MONTH_DAY |
                        DateUtils.FORMAT_SHOW_YEAR,
                DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_NO_MONTH_DAY |
                        DateUtils.FORMAT_NO_YEAR,
                DateUtils.FORMAT_NUMERIC_DATE,
                DateUtils.FORMAT_UTC
        };
        String mDate = null;
        switch (iMode) {
        // Mode 0 layouts are start and end pairs: typeGroup 0 gives "yyyy/M/d" and "d", typeGroup
        // 1 gives "yyyy/M/d" and "M/d", and any other value gives "yyyy/MM" and "M".
        case 0:

            DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[1]);
            if (typeGroup == 0) {
                if (isMin) {
                    mDate = year + "/" + Integer.parseInt(month) + "/" + Integer.parseInt(day);
                } else {
                    mDate = Integer.parseInt(day) + "";
                }
            } else if (typeGroup == 1) {
                if (isMin) {
                    mDate = year + "/" + Integer.parseInt(month) + "/" + Integer.parseInt(day);
                } else {
                    mDate = Integer.parseInt(month) + "/" + Integer.parseInt(day);
                }
            } else {
                if (isMin) {
                    mDate = year + "/" + month;
                } else {
                    mDate = Integer.parseInt(month) + "";
                }
            }

            break;
        // In mode 1, typeGroup 0 and 1 give "d/M" for a start and "d/M/yyyy" for an end. Other
        // typeGroups ignore isMin and give "M/yyyy".
        case 1:

            DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[1]);
            if (typeGroup == 0 || typeGroup == 1) {
                if (isMin) {
                    mDate = Integer.parseInt(day) + "/" + Integer.parseInt(month);
                } else {
                    mDate = Integer.parseInt(day) + "/" + Integer.parseInt(month) + "/" + year;
                }
            } else {
                mDate = Integer.parseInt(month) + "/" + year;
            }
            break;
        case 2:
            // The DateUtils text survives only in the month-level case below, which takes its
            // first three characters; the other cases overwrite it. That text must be at least
            // three characters long or substring throws.
            mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[3]);
            Log.e("MyTag", "mDate " + mDate);
            if (typeGroup == 0) {
                if (isMin) {
                    mDate = day;

                } else {
                    // Mode 2 keeps leading zeros, so an end value here reads "dd/MM yyyy".
                    mDate = day + "/" + month + " " + year;
                }
            } else if (typeGroup == 1) {

                if (isMin) {
                    mDate = day + "/" + month;
                } else {
                    mDate = day + "/" + month + " " + year;
                }
            } else {

                if (isMin) {
                    mDate = mDate.substring(0, 3);
                } else {
                    mDate = mDate.substring(0, 3) + " " + year;
                }
            }
            break;
        case 3:

            // Mode 3 writes dotted numbers without leading zeros: "d." or "d.M." for a start and
            // "d.M.yyyy" for an end. The month-level case takes the first three characters of the
            // DateUtils text, as mode 2 does.
            mDate = DateUtils.formatDateTime(null, mCalendar.getTimeInMillis(), DATE_FLAGS[3]);
            if (typeGroup == 0) {
                if (isMin) {
                    mDate = Integer.parseInt(day) + ".";
                } else {
                    mDate = Integer.parseInt(day) + "." + Integer.parseInt(month) + "." + year;
                }
            } else if (typeGroup == 1) {
                if (isMin) {
                    mDate = Integer.parseInt(day) + "." + Integer.parseInt(month) + ".";
                } else {
                    mDate = Integer.parseInt(day) + "." + Integer.parseInt(month) + "." + year;
                }
            } else {
                if (isMin) {
                    mDate = mDate.substring(0, 3);
                } else {
                    mDate = mDate.substring(0, 3) + " " + year;
                }
            }
            break;
        case 4:
            // Mode 4 ignores isMin and keeps zeros: "dd/MM/yyyy" for typeGroup 0 and 1, and
            // "MM/yyyy" otherwise.
            if (typeGroup == 0 || typeGroup == 1) {
                mDate = day + "/" + month + "/" + year;
            } else {
                mDate = month + "/" + year;
            }
            break;
        default:
            break;
        }
        Log.d("convertToSettingDateFormat", "mDate " + mDate);
        return mDate;
    }

    /**
    @return true if the music is from phone, otherwise return false.
    */
    public static boolean isMusicFromPhone(Music music) {
    // Null music gives false. Otherwise only type 0 counts, the same number getMusicType assigns
    // to media-store URIs.
    if (music != null) {
        int type = music.getType();
        if (type == 0) {
            return true;
        }
    }
     return false;
   }

    /**
     * @return true if the template language equals the device language, otherwise return false.
     */
    public static boolean isSameLangueTempateAndDevice(String templateLang, String deviceLang) {
        // TextUtils.equals treats two nulls as equal, so a null template language matches a null
        // device language.
        return TextUtils.equals(templateLang, deviceLang);
    }

    /**
     * Picks one language's value from text made of entries laid out as prefix, language code,
     * colon and value, with a semicolon ending each entry. If the device language has no entry,
     * "en" is used instead, and if that is missing too the result is an empty string. Null or
     * empty input is returned unchanged.
     */
    public static String parseBGMInfoByLocale(String bgmInfo, String devLang) {
        String parsedValue = "";
        if (!TextUtils.isEmpty(bgmInfo)) {
            String keyString = Constants.LANGUAGE_PARCING_PREFIX + devLang + ":";
            String defaultLang = "en";
            if (!bgmInfo.contains(keyString)) {
                devLang = defaultLang;
            }
            keyString = Constants.LANGUAGE_PARCING_PREFIX + devLang + ":";
            int i = bgmInfo.indexOf(keyString);
            if (i < 0) {
                CommonUtils.logDebug(TAG, "Index is out of bound at: " + bgmInfo);
            } else {
                parsedValue = bgmInfo.substring(i);
            }
            // With a prefix P that holds no colon, "Pen:Hello;Pfr:Salut" and devLang "fr" cut down
            // to "Pfr:Salut". That has no semicolon, so everything after the first colon, "Salut",
            // is returned. With "en" the cut stops at the first semicolon and gives "Hello".
            if (parsedValue.contains(";")) {
                parsedValue = parsedValue.substring(parsedValue.indexOf(":") + 1,
                    parsedValue.indexOf(";"));
            } else {
                parsedValue = parsedValue.substring(parsedValue.indexOf(":") + 1);
            }
            bgmInfo = parsedValue;
        }
        return bgmInfo;
    }

    /**
     * Returns the pixel bounds of the button text as drawn with the button's own Paint, or null
     * when the button is null or its text is empty.
     */
    public static Rect getButtonBoundByTextContent(PMCButton button) {
        Rect bounds = new Rect();
        if (button == null || TextUtils.isEmpty(button.getText())) {
            bounds = null;
        } else {
            Paint textPaint = button.getPaint();
            textPaint.getTextBounds(button.getText().toString(), 0,
                button.getText().length(), bounds);
        }
        return bounds;
    }

    public static int getButtonWidthByTextContent(PMCButton button) {
        Rect bounds = getButtonBoundByTextContent(button);
        // Adds a fixed 45 pixels (3.0 times 15.0) to the text width, so a 100-pixel text gives
        // 145. A null bounds gives 0.
        return bounds != null ? bounds.width() + (int)(3.0f * 15.0f) : 0;
    }

    /**
     * The free version picks from the comma-separated allowed-template list in preferences, and
     * other versions pick from every entry in the PCTX assets folder. An IOException while listing
     * the assets leaves the list null. The chosen entry is prefixed with "PCTX/" to form the file
     * name.
     */
    public static Template randomTemplate(Context context) {
        // Create new template
        Template template = new Template();
        String[] list = null;
        if (PreferenceUtils.isFreeVersion(context)) {
            String allowTemplates = PreferenceUtils.getAllowedTemplates(context);
            if (!TextUtils.isEmpty(allowTemplates)) {
                list = allowTemplates.split(",");
            }
        } else {
            try {
                list = context.getAssets().list("PCTX");
            } catch (IOException e) {

            }
        }

        // With no candidates the template has no file name.
        if (list == null || list.length == 0) {
            return template;
        }
        Random random = new Random();
        // nextInt returns 0 to length-1, so every candidate is equally likely and the index is
        // always in range.
        int randomSelect = random.nextInt(list.length);
        String templateName = "PCTX" + "/" + list[randomSelect];
        template.setFileName(templateName);
        return template;
    }

    /**
     * When the marker text occurs, returns only what follows its first occurrence. Otherwise,
     * including for null or empty input, the string comes back unchanged.
     */
    public static String removeSecretKey(String thumb) {
        if (!TextUtils.isEmpty(thumb) && thumb.contains("*?*?*?***")) {
            return thumb.substring(thumb.indexOf("*?*?*?***") +
            "*?*?*?***".length());
        }
        return thumb;
    }
}
