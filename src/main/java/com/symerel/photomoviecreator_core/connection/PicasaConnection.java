/*
 * Talks to Picasa Web Albums over plain HTTP calls. login posts the account's credentials to the
 * ClientLogin URL and keeps only the Auth line of the text reply. getAlbums and getPhotos both
 * fetch an Atom feed through readFeed, which flattens each entry into a map from element name to
 * text; the two methods then copy the map values into Album or Photo models. The Auth token must
 * already be stored on the Account, because readFeed sends it in every request header. XML errors
 * become UnexpectedException and stream errors become ConnectException.
 */
package com.symerel.photomoviecreator_core.connection;

import android.text.TextUtils;

import com.symerel.photomoviecreator_core.dto.LoginInfo;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.sco.LoginCondition;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.utils.ServerConnectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The object to connect to Picasa Web Albums: the Google ClientLogin sign-in and the album and
 * photo feeds (Atom) of a user. The other calls keep the base's defaults.
 */
public class PicasaConnection extends PiCsServerConnection {
    private static final String TAG = "PicasaConnection";

    /**
     * Signs in with the e-mail and password, and the captcha answer when the condition has a
     * captcha token.
     *
     * @return the login info holding the Auth token, or null when the server refuses the login
     */
    @Override
    public final LoginInfo login(final LoginCondition condition) throws UnexpectedException, ConnectException {
        HashMap<String, String> params = new HashMap<String, String>();
        // These are the form fields of a ClientLogin request. service picks the service the token
        // is issued for, and source names the calling app by its package name.
        params.put("accountType", "GOOGLE");
        params.put("Email", condition.getEmail());
        params.put("Passwd", condition.getPassword());
        params.put("service", "lh2");
        params.put("source", mContext.getPackageName());
        // The captcha answer from getCaptcha is sent only together with a non-empty captcha token.
        // A plain first attempt sends neither field.
        if (!TextUtils.isEmpty(condition.getCaptchaToken())) {
            params.put("logintoken", condition.getCaptchaToken());
            params.put("logincaptcha", condition.getCaptcha());
        }
        InputStream is = ServerConnectionUtils.performPost("application/x-www-form-urlencoded",
                PreferenceUtils.getGoogleLoginUrl(mContext), null, null, null, params);

        // A granted login answers "SID=...", "LSID=..." and "Auth=..." lines; a refused one
        // answers "Error=..." lines.
        LoginInfo info = null;
        // Every line is checked. With several Auth lines the last one wins, and with none info
        // stays null. Example: "SID=a\nLSID=b\nAuth=c\n" gives the token "c".
        for (String line : CommonUtils.convertStreamToString(is).split("\n")) {
            if (line.startsWith("Auth=")) {
                info = new LoginInfo();
                // trim removes a trailing carriage return if the reply uses CRLF line endings.
                info.setToken(line.substring("Auth=".length()).trim());
            }
        }
        return info;
    }

    /**
     * Lists the albums of the condition's account.
     */
    @Override
    public final ArrayList<Album> getAlbums(final ContentSearchCondition searchCondition)
            throws UnexpectedException, ConnectException {
        ArrayList<Album> albums = new ArrayList<Album>();
        // readFeed already returns plain strings. Only published is converted, through
        // CommonUtils.parserDateToSqlDate; updated and the photo count stay as the feed wrote
        // them.
        for (HashMap<String, String> entry : readFeed(searchCondition.getAccount(), "?kind=album")) {
            Album album = new Album();
            album.setId(entry.get("gphoto:id"));
            album.setTitle(entry.get("title"));
            album.setPublishDate(CommonUtils.parserDateToSqlDate(entry.get("published")));
            album.setUpdateDate(entry.get("updated"));
            album.setNumberPhoto(entry.get("gphoto:numphotos"));
            // An album entry without its own gphoto:access gets the feed-level value, or null,
            // from readFeed.
            album.setPublicLevel(entry.get("gphoto:access"));
            albums.add(album);
        }
        return albums;
    }

    /**
     * Lists the photos of the condition's album (its remote id).
     */
    @Override
    public final ArrayList<Photo> getPhotos(final ContentSearchCondition searchCondition)
            throws UnexpectedException, ConnectException {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        // The album id goes into the path as it is, without encoding, so it must be a plain remote
        // id.
        for (HashMap<String, String> entry : readFeed(searchCondition.getAccount(),
                "/albumid/" + searchCondition.getAlbumId() + "?kind=photo")) {
            Photo photo = new Photo();
            photo.setId(entry.get("gphoto:id"));
            photo.setAlbumId(entry.get("gphoto:albumid"));
            photo.setTitle(entry.get("title"));
            photo.setContent(entry.get("content"));
            photo.setThumbnail(entry.get("media:thumbnail"));
            photo.setUpdateDate(entry.get("updated"));
            // gphoto:timestamp is the taken date in epoch milliseconds.
            photo.setTakenDate(entry.get("gphoto:timestamp"));
            // toInt turns a missing size into 0. A non-numeric value throws NumberFormatException
            // out of this method.
            photo.setWidth(toInt(entry.get("gphoto:width")));
            photo.setHeight(toInt(entry.get("gphoto:height")));
            // gml:pos is "latitude longitude".
            photo.setPosition(entry.get("gml:pos"));
            photo.setPublicLevel(entry.get("gphoto:access"));
            photos.add(photo);
        }
        return photos;
    }

    /**
     * Reads a feed of the account's user and returns each entry's values by element name
     * ("title", "gphoto:id", ...); "content" and "media:thumbnail" hold their URL. The feed's own
     * gphoto:access (an album's access, in a photo feed) is given to entries without one.
     */
    private ArrayList<HashMap<String, String>> readFeed(Account account, String path)
            throws UnexpectedException, ConnectException {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Every feed request is authorized with the account's ClientLogin token, so the account
        // needs a token from login first. GData-Version asks for version 2 of the feed.
        headers.put("Authorization", "GoogleLogin auth=" + account.getToken());
        headers.put("GData-Version", "2");
        // Only the user name is URL-encoded. path is appended as given, so it must bring its own
        // leading '?' or '/'.
        InputStream is = ServerConnectionUtils.performGet(PreferenceUtils.getPicasaUrl(mContext)
                + "data/feed/api/user/" + URLEncoder.encode(account.getUser()) + path, null, null, headers);
        // A null stream is reported as a bad answer, not as a connection failure.
        if (is == null) {
            throw new UnexpectedException();
        }

        ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new InputStreamReader(is, "UTF-8"));
            // feedAccess holds the last gphoto:access seen outside any entry. entry is non-null
            // only between an entry's start and end tags, and that is what separates feed elements
            // from entry elements.
            String feedAccess = null;
            HashMap<String, String> entry = null;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                String name = parser.getName();
                if (type == XmlPullParser.END_TAG && "entry".equals(name)) {
                    // Example: in a photo feed whose header says "public", a photo entry without
                    // its own access gets "public". If no feed-level access has appeared yet, the
                    // key is stored with null.
                    if (!entry.containsKey("gphoto:access")) {
                        entry.put("gphoto:access", feedAccess);
                    }
                    entries.add(entry);
                    entry = null;
                } else if (type != XmlPullParser.START_TAG) {
                    continue;
                } else if ("entry".equals(name)) {
                    entry = new HashMap<String, String>();
                } else if (entry == null) {
                    if ("gphoto:access".equals(name)) {
                        feedAccess = parser.nextText();
                    }
                } else if ("content".equals(name)) {
                    // content carries the photo URL in its src attribute, not as text; a missing
                    // attribute stores null.
                    entry.put(name, parser.getAttributeValue(null, "src"));
                } else if ("media:thumbnail".equals(name)) {
                    // The first thumbnail is the smallest.
                    if (!entry.containsKey(name)) {
                        entry.put(name, parser.getAttributeValue(null, "url"));
                    }
                } else if ("title".equals(name) || "published".equals(name) || "updated".equals(name)
                        || name.startsWith("gphoto:") || "gml:pos".equals(name)) {
                    // nextText moves the parser to the element's end tag and needs text-only
                    // content. An element with child tags makes it throw, which ends as
                    // UnexpectedException. Every gphoto: element is kept, including ones the
                    // models never read.
                    entry.put(name, parser.nextText().trim());
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML is logged and then reported the same way as a null reply.
            CommonUtils.logError(TAG, "Can not parse feed: " + e.getMessage());
            throw new UnexpectedException();
        } catch (IOException e) {
            // A read failure partway through the stream counts as a connection error and keeps its
            // cause.
            throw new ConnectException(e.getMessage(), e);
        } finally {
            // The stream is closed on every path, including after an exception. A close failure is
            // only logged, so it cannot replace the result or the first exception.
            try {
                is.close();
            } catch (IOException e) {
                CommonUtils.logError(TAG, "Can't close stream");
            }
        }
        return entries;
    }

    private static int toInt(String value) {
        // null or "" gives 0, as for an entry without gphoto:width; "640" gives 640.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }
}
