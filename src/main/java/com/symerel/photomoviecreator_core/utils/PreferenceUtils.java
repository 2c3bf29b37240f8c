/*
 * Wraps one private SharedPreferences file behind static getters and setters, each opening it
 * through getPreferences. Keys passed in by callers, such as sync tags, filter keys and account
 * kinds, are joined to fixed prefixes so they can't collide. Every setter commits on the calling
 * thread. The trial check depends on firstStartTime, which records the first start the first time
 * it is asked and then only reads it back. The server getters return a stored override or the
 * Constants default.
 */
package com.symerel.photomoviecreator_core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Constants;

import java.io.IOException;

/**
 * Settings of the application, all kept in one SharedPreferences file: sync and BGM states,
 * filters, share and ad settings, the EULA agreement, the accounts, the servers' base URLs, and
 * the record of the first start on which the free version's trial is counted.
 */
public class PreferenceUtils {
    private static final String TAG = "PreferenceUtils";

    /**
     * One file, opened in private mode, holds every key in this class, so the prefixes below are
     * what keep caller-supplied keys apart.
     */
    static final String PREFERENCES_NAME = "photomovie_preferences";
    /**
     * Time of the first start in milliseconds. Written once by firstStartTime and by nothing
     * else; the keys of the other setters carry prefixes, so they can not reach it.
     */
    static final String KEY_FIRST_START = "first_start_time";

    /**
     * The full version's package; every other package is the free version.
     */
    private static final String FULL_VERSION_PACKAGE = "com.symerel.photomoviecreator";
    /**
     * The long literal makes TRIAL_DAYS * DAY_MILLIS a long product, so a long trial can't
     * overflow int arithmetic.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Public so callers can pass them to setServerUrl; each getter below falls back to its
     * Constants value when the key is not stored.
     */
    public static final String KEY_MOVIE_SERVER_URL = "movie_server_url";
    public static final String KEY_FACEBOOK_GRAPH_URL = "facebook_graph_url";
    public static final String KEY_MIXI_URL = "mixi_url";
    public static final String KEY_PICASA_URL = "picasa_url";
    public static final String KEY_GOOGLE_LOGIN_URL = "google_login_url";

    /**
     * Each prefix is joined to a caller's tag or key, so the same tag used for sync and for BGM
     * lands on two different keys.
     */
    private static final String PREFIX_SYNC = "sync_status.";
    private static final String PREFIX_BGM = "bgm_status.";
    private static final String PREFIX_UNIT = "filter_unit.";
    private static final String PREFIX_FACEBOOK = "account_facebook.";
    private static final String PREFIX_MIXI = "account_mixi.";
    private static final String PREFIX_PICASA = "account_picasa.";

    private static final String KEY_FILTER_TYPE = "filter_type";
    private static final String KEY_AGREE_EULA = "agree_eula";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_FACEBOOK_SETTING = "facebook_setting";
    private static final String KEY_MIXI_SETTING = "mixi_setting";
    private static final String KEY_MAIL_SETTING = "mail_setting";
    private static final String KEY_ALLOWED_ADMOB = "allowed_admob";
    private static final String KEY_LANGUAGES_ADMOB = "allowed_languages_admob";
    private static final String KEY_ALLOWED_AMOAD = "allowed_amoad";
    private static final String KEY_LANGUAGES_AMOAD = "allowed_languages_amoad";
    private static final String KEY_ALLOWED_TEMPLATES = "allowed_templates";

    private static SharedPreferences getPreferences(Context context) {
        // Android returns the same SharedPreferences object for a name within one process, so
        // opening it on each access doesn't re-read the file.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------ sync and BGM states

    /**
     * False until the sync with this tag has finished once.
     */
    public static boolean getSyncStatus(Context context, String tag) {
        return getPreferences(context).getBoolean(PREFIX_SYNC + tag, false);
    }

    public static void setSyncStatus(Context context, String tag, boolean isFinished) {
        // commit writes on the calling thread and blocks until done; its boolean result is not
        // checked by any setter here.
        getPreferences(context).edit().putBoolean(PREFIX_SYNC + tag, isFinished).commit();
    }

    public static boolean getBGMSavingStatus(Context context, String key) {
        return getPreferences(context).getBoolean(PREFIX_BGM + key, false);
    }

    public static void setBGMSavingStatus(Context context, String key, boolean status) {
        getPreferences(context).edit().putBoolean(PREFIX_BGM + key, status).commit();
    }

    // ------------------------------------------------------------------ photo-group filter

    /**
     * The shown group view: 0 term (default), 1 event, 2 location.
     */
    public static int getFilterType(Context context) {
        // setFilterType stores any int as given; only the default 0 is chosen here.
        return getPreferences(context).getInt(KEY_FILTER_TYPE, 0);
    }

    public static void setFilterType(Context context, int viewIndex) {
        getPreferences(context).edit().putInt(KEY_FILTER_TYPE, viewIndex).commit();
    }

    /**
     * The units stored under the three keys, in argument order; 0 when not stored.
     */
    public static int[] getFilterUnits(Context context, String key1, String key2, String key3) {
        SharedPreferences preferences = getPreferences(context);
        // Each key is read on its own, e.g. with only key2 stored as 3 the result is {0, 3, 0}.
        return new int[] {
                preferences.getInt(PREFIX_UNIT + key1, 0),
                preferences.getInt(PREFIX_UNIT + key2, 0),
                preferences.getInt(PREFIX_UNIT + key3, 0)
        };
    }

    public static void setFilterUnits(Context context, String key, int unit) {
        getPreferences(context).edit().putInt(PREFIX_UNIT + key, unit).commit();
    }

    // ------------------------------------------------------------------ settings

    public static String getAutoPlaySetting(Context context) {
        // These settings are kept as strings and read as "true" when unset, so callers compare
        // text rather than a boolean.
        return getPreferences(context).getString(KEY_AUTO_PLAY, "true");
    }

    public static String getFaceBookSetting(Context context) {
        return getPreferences(context).getString(KEY_FACEBOOK_SETTING, "true");
    }

    public static String getMixiSetting(Context context) {
        return getPreferences(context).getString(KEY_MIXI_SETTING, "true");
    }

    public static String getMailSetting(Context context) {
        return getPreferences(context).getString(KEY_MAIL_SETTING, "true");
    }

    public static String getAllowedAdMob(Context context) {
        return getPreferences(context).getString(KEY_ALLOWED_ADMOB, "true");
    }

    /**
     * Comma-separated language codes that show AdMob; empty means every language.
     */
    public static String getAllowedLanguageListAdMob(Context context) {
        // Empty is also the default, so a fresh install shows AdMob in every language by this
        // rule.
        return getPreferences(context).getString(KEY_LANGUAGES_ADMOB, "");
    }

    public static String getAllowedAMoAd(Context context) {
        return getPreferences(context).getString(KEY_ALLOWED_AMOAD, "true");
    }

    public static String getAllowedLanguageListAMoAd(Context context) {
        return getPreferences(context).getString(KEY_LANGUAGES_AMOAD, "");
    }

    /**
     * Comma-separated file names of the templates the free version may use; by default every
     * template shipped in the PCTX asset folder.
     */
    public static String getAllowedTemplates(Context context) {
        // A null default tells "never stored" apart from a stored empty string: only the first
        // falls back to the asset list, and a stored "" stays empty.
        String templates = getPreferences(context).getString(KEY_ALLOWED_TEMPLATES, null);
        if (templates == null) {
            try {
                // The asset file names are joined with commas, e.g. files a and b give "a,b".
                templates = TextUtils.join(",", context.getAssets().list("PCTX"));
            } catch (IOException e) {
                CommonUtils.logError(TAG, "Can't list the templates: " + e.getMessage());
                // An unreadable asset folder gives an empty list instead of failing the caller.
                templates = "";
            }
        }
        return templates;
    }

    // ------------------------------------------------------------------ EULA, version, trial

    public static boolean getStatusAgree(Context context) {
        // False until setStatusAgree stores true, so a fresh install starts out not agreed.
        return getPreferences(context).getBoolean(KEY_AGREE_EULA, false);
    }

    public static void setStatusAgree(Context context, boolean agree) {
        getPreferences(context).edit().putBoolean(KEY_AGREE_EULA, agree).commit();
    }

    /**
     * True unless the application's package is the full version's.
     */
    public static boolean isFreeVersion(Context context) {
        // Exact match: any other package name, even one that only extends the full version's,
        // counts as free.
        return !FULL_VERSION_PACKAGE.equals(context.getPackageName());
    }

    /**
     * True once Constants.TRIAL_DAYS have passed since the first start, and while the clock
     * stands before the first start.
     */
    public static boolean didExpired(Context context) {
        long firstStart = firstStartTime(context);
        long now = System.currentTimeMillis();
        // Example with a 30-day trial: a first start at time T is still in the trial at T plus 29
        // days and is expired from T plus exactly 30 days.
        return now < firstStart || now - firstStart >= Constants.TRIAL_DAYS * DAY_MILLIS;
    }

    /**
     * The recorded first start; the first call records the current time, later calls never
     * change it.
     */
    private static synchronized long firstStartTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Being synchronized on the class stops two threads in this process from both finding the
        // key missing and recording different times.
        if (!preferences.contains(KEY_FIRST_START)) {
            preferences.edit().putLong(KEY_FIRST_START, System.currentTimeMillis()).commit();
        }
        return preferences.getLong(KEY_FIRST_START, 0);
    }

    // ------------------------------------------------------------------ accounts

    public static Account getFacebookAccount(Context context) {
        // Stored under the prefix plus "id", "user" and "token", e.g. "account_facebook.token".
        return getAccount(context, PREFIX_FACEBOOK);
    }

    public static void setFacebookAccount(Context context, Account account) {
        setAccount(context, PREFIX_FACEBOOK, account);
    }

    public static void clearFacebookAccount(Context context) {
        setAccount(context, PREFIX_FACEBOOK, null);
    }

    public static Account getMixiAccount(Context context) {
        return getAccount(context, PREFIX_MIXI);
    }

    public static void setMixiAccount(Context context, Account account) {
        setAccount(context, PREFIX_MIXI, account);
    }

    public static void clearMixiAccount(Context context) {
        setAccount(context, PREFIX_MIXI, null);
    }

    public static Account getPicasaAccount(Context context) {
        return getAccount(context, PREFIX_PICASA);
    }

    public static void setPicasaAccount(Context context, Account account) {
        setAccount(context, PREFIX_PICASA, account);
    }

    public static void clearPicasaAccount(Context context) {
        setAccount(context, PREFIX_PICASA, null);
    }

    /**
     * The account stored under the prefix, or null when it has neither user nor token.
     */
    private static Account getAccount(Context context, String prefix) {
        SharedPreferences preferences = getPreferences(context);
        String user = preferences.getString(prefix + "user", null);
        String token = preferences.getString(prefix + "token", null);
        // A stored id alone doesn't count as an account; a user or a token is enough, and the id
        // may come back null.
        if (user == null && token == null) {
            return null;
        }
        Account account = new Account();
        account.setId(preferences.getString(prefix + "id", null));
        account.setUser(user);
        account.setToken(token);
        return account;
    }

    /**
     * Stores id, user and token under the prefix; a null account clears them.
     */
    private static void setAccount(Context context, String prefix, Account account) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (account == null) {
            // All three keys go in one edit, so a clear leaves no partial account.
            editor.remove(prefix + "id").remove(prefix + "user").remove(prefix + "token");
        } else {
            // Android treats putString with null as a remove, so a field the account lacks is
            // erased rather than kept from before.
            editor.putString(prefix + "id", account.getId())
                    .putString(prefix + "user", account.getUser())
                    .putString(prefix + "token", account.getToken());
        }
        editor.commit();
    }

    // ------------------------------------------------------------------ servers

    public static String getMovieServerUrl(Context context) {
        // The stored value wins over the Constants default, and nothing here checks that it is a
        // valid URL.
        return getPreferences(context).getString(KEY_MOVIE_SERVER_URL, Constants.MOVIE_SERVER_URL);
    }

    public static String getFacebookGraphUrl(Context context) {
        return getPreferences(context).getString(KEY_FACEBOOK_GRAPH_URL,
                Constants.FACEBOOK_GRAPH_URL);
    }

    public static String getMixiUrl(Context context) {
        return getPreferences(context).getString(KEY_MIXI_URL, Constants.MIXI_API_URL);
    }

    public static String getPicasaUrl(Context context) {
        return getPreferences(context).getString(KEY_PICASA_URL, Constants.PICASA_URL);
    }

    public static String getGoogleLoginUrl(Context context) {
        return getPreferences(context).getString(KEY_GOOGLE_LOGIN_URL, Constants.GOOGLE_LOGIN_URL);
    }

    /**
     * Points one server (one of the KEY_*_URL keys) at another base URL; null restores the
     * default.
     */
    public static void setServerUrl(Context context, String key, String url) {
        // The key is used as given, with no prefix added. Android treats a null url as removing
        // the key, and that removal is what lets the getters fall back to Constants.
        getPreferences(context).edit().putString(key, url).commit();
    }
}
