/*
 * Turns Graph API JSON answers into Album, Account and Photo models. Each method reads the whole
 * stream to text, parses it with CommonUtils.parseJson and copies fields out. getString turns a
 * missing required field into UnexpectedException.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the Graph JSON of the user (me), of an album and of a photo. The list and movie calls keep
 * the base's defaults.
 */
public class FaceBookParser extends PiCsParser {

    /**
     * An error answer or "false" (a missing or deleted album) gives null.
     */
    @Override
    public Album parseAlbum(InputStream is) throws UnexpectedException {
        String response = CommonUtils.convertStreamToString(is);
        JSONObject json;
        try {
            json = CommonUtils.parseJson(response);
        } catch (UnexpectedException e) {
            return null;
        }

        Album album = new Album();
        // Only id is required. optString gives an empty string and optInt gives 0 when the key is
        // missing, so an album without count reports "0".
        album.setId(getString(json, "id"));
        album.setTitle(json.optString("name"));
        // count is the number of photos in the album.
        album.setNumberPhoto(String.valueOf(json.optInt("count")));
        return album;
    }

    /**
     * Fills the id and the user name from "id" and "name".
     */
    @Override
    public Account parseAccount(InputStream is) throws UnexpectedException {
        // Unlike in parseAlbum, a parse failure here is not caught and leaves as
        // UnexpectedException.
        JSONObject json = CommonUtils.parseJson(CommonUtils.convertStreamToString(is));
        Account account = new Account();
        account.setId(getString(json, "id"));
        account.setUser(getString(json, "name"));
        return account;
    }

    /**
     * "source" (the full-size image) becomes the content and "picture" the thumbnail.
     */
    @Override
    public Photo parsePhoto(InputStream is) throws UnexpectedException {
        JSONObject json = CommonUtils.parseJson(CommonUtils.convertStreamToString(is));
        Photo photo = new Photo();
        photo.setId(getString(json, "id"));
        photo.setContent(getString(json, "source"));
        photo.setThumbnail(getString(json, "picture"));
        return photo;
    }

    /**
     * @return the value of the key
     * @throws UnexpectedException the key is missing
     */
    private static String getString(JSONObject json, String key) throws UnexpectedException {
        try {
            return json.getString(key);
        } catch (JSONException je) {
            // The JSONException's message and cause are not carried into the new exception.
            throw new UnexpectedException();
        }
    }
}
