/*
 * Reads JSON responses into the app's Account and Photo models as a PiCsParser subclass. Only
 * parseAccount and parsePhoto produce data; the album, movie and list methods return null. Both
 * read the whole stream into a string first and turn any JSONException into UnexpectedException.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.graphics.Movie;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixiParser extends PiCsParser {
    @Override
    public Album parseAlbum(InputStream is) throws UnexpectedException {
        return null;
    }

    @Override
    public final Account parseAccount(InputStream is) throws UnexpectedException {
        // Expects a top-level "entry" object with displayName and id; a missing key throws
        // JSONException, which is reported as UnexpectedException.
        Account account = new Account();

        try {
            String response = CommonUtils.convertStreamToString(is);
            JSONObject json = new JSONObject(response);

            account.setUser(json.getJSONObject("entry").getString("displayName"));
            account.setId(json.getJSONObject("entry").getString("id"));

        } catch (JSONException je) {
            throw new UnexpectedException();
        }
        return account;
    }

    @Override
    public final Movie parseMovie(InputStream is) {
        return null;
    }

    @Override
    public final ArrayList<Movie> parseMovies(InputStream is) {
        return null;
    }

    @Override
    public final ArrayList<Album> parseAlbums(InputStream is) {
        return null;
    }

    @Override
    public final ArrayList<Photo> parsePhotos(InputStream is) {
        return null;
    }

    /**
     * @throws UnexpectedException
     * @see com.symerel.photomoviecreator_core.xmlparser.PiCsParser#parsePhoto(java.io.InputStream)
     */
    @Override
    public final Photo parsePhoto(InputStream is) throws UnexpectedException {
        // A null stream yields null instead of an exception.
        Photo photo = null;

        try {
            if (is != null) {
                photo = new Photo();
                String response = CommonUtils.convertStreamToString(is);

                JSONObject json = new JSONObject(response);
                // Here "entry" is found by scanning the top-level names. It is read as an array,
                // and only its first object is used. A response without it is unexpected.
                JSONArray names = json.names();
                // toJSONArray returns the values in the same order as names, so position i in
                // values matches the name at i. For an empty object, names is null and the loop is
                // skipped, which leads to the exception below.
                JSONArray values = json.toJSONArray(names);
                JSONObject entry = null;
                for (int i = 0; names != null && i < names.length(); i++) {
                    if (TextUtils.equals(names.getString(i), "entry")) {
                        // If "entry" is not an array of objects, this throws JSONException, which
                        // becomes UnexpectedException.
                        entry = values.getJSONArray(i).getJSONObject(0);
                        break;
                    }
                }
                if (entry == null) {
                    throw new UnexpectedException();
                }

                // All three fields are required; a missing one throws JSONException, which becomes
                // UnexpectedException.
                photo.setId(entry.getString("id"));
                photo.setContent(entry.getString("url"));
                photo.setThumbnail(entry.getString("thumbnailUrl"));
            }
        } catch (JSONException je) {
            throw new UnexpectedException();
        }

        return photo;
    }

}
