/*
 * Holds application-wide constants and a few mutable statics. The folder paths are built once,
 * when the class loads, from the external storage directory. Each is an absolute path that ends in
 * a separator, ready to have a file name appended without adding one. The non-final static fields
 * are plain globals with no locking that activities read and write while the application runs. The
 * server URLs are only defaults, so code that sends requests should read the URLs in use through
 * PreferenceUtils.
 */
package com.symerel.photomoviecreator_core.models;

import android.os.Environment;

import java.io.File;

/**
 * Constants shared by the whole application: folders on the external storage (each ends with a
 * separator), Intent extra keys, the servers' default base URLs, the trial length and a few
 * values kept while the application runs.
 */
public class Constants {

    /**
     * The application folder on the external storage.
     */
    public static final String PICS_SDCARD_PATH = Environment.getExternalStorageDirectory()
            .getPath() + File.separator + "PhotoMovie" + File.separator;

    /**
     * Copies of the bundled BGM assets.
     */
    public static final String MUSIC_SDCARD_FOLDER = PICS_SDCARD_PATH + "BGM" + File.separator;

    /**
     * Temporary photo files of an upload; made with mkdir, so it lies directly under
     * PICS_SDCARD_PATH.
     */
    public static final String UPLOAD_TEMP_PATH = PICS_SDCARD_PATH + "temp" + File.separator;

    /**
     * Default base URLs of the servers; PreferenceUtils reads the URLs in use.
     */
    public static final String MOVIE_SERVER_URL = "http://movies.example/";
    public static final String FACEBOOK_GRAPH_URL = "https://graph.facebook.com/";
    public static final String MIXI_API_URL = "https://api.mixi-platform.com/";
    public static final String PICASA_URL = "https://picasaweb.google.com/";
    /**
     * Unlike the base URLs above, this one has no trailing '/', so it works as a complete endpoint
     * rather than a prefix for paths.
     */
    public static final String GOOGLE_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";

    /**
     * Length of the free version's trial, counted from the first start.
     */
    public static final int TRIAL_DAYS = 30;

    /**
     * AMoAd ad sid.
     */
    public static final String AMOAD_PUBLIC_KEY = "YOUR_AMOAD_SID";

    /**
     * Intent extras: the movie title, "opened from the movie list" and "friend's movie".
     */
    public static final String KATAMARY_NAME = "katamary_name";
    /**
     * Senders and receivers of an Intent must use the same key constant; the string values carry
     * no meaning of their own.
     */
    public static final String FROM_UI_LIST_01 = "from_ui_list_01";
    public static final String IS_FRIEND_MOVIE = "is_friend_movie";

    /**
     * Marker in front of a language code in multi-language BGM texts ("x;LANG_en:text"); it must
     * hold neither ':' nor ';'.
     */
    public static final String LANGUAGE_PARCING_PREFIX = "LANG_";

    /**
     * Display density; cell sizes are multiplied by it.
     */
    public static float PIXEL_DENSITY = 1.0f;

    /**
     * Time of MainActivity's last resume, in milliseconds.
     */
    public static long APPLICATION_STARTED_TIME = 0;

    /**
     * Set by ShareActivity after saving; MainActivity shows the saved title once and clears it.
     */
    public static boolean FLAG_IS_RETURN_FROM_SHARE_ACTIVITY = false;
    /**
     * The title matters only while FLAG_IS_RETURN_FROM_SHARE_ACTIVITY is true, and the two should
     * be set and cleared together.
     */
    public static String RETURN_FROM_SHARE_ACTIVITY_MOVIE_TITLE = "";
}
