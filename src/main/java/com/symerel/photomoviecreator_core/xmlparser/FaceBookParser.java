package com.symerel.photomoviecreator_core.xmlparser;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the Graph JSON of the user (me), of an album and of a photo. The list and movie overrides
 * return null.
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
        try {
            album.setId(json.getString("id"));
            album.setTitle(json.optString("name"));
            // count is the number of photos in the album.
            album.setNumberPhoto(String.valueOf(json.optInt("count")));
        } catch (JSONException je) {
            throw new UnexpectedException();
        }
        return album;
    }

    /**
     * Fills the id and the user name from "id" and "name".
     */
    @Override
    public Account parseAccount(InputStream is) throws UnexpectedException {
        JSONObject json = CommonUtils.parseJson(CommonUtils.convertStreamToString(is));
        Account account = new Account();
        try {
            account.setId(json.getString("id"));
            account.setUser(json.getString("name"));
        } catch (JSONException je) {
            throw new UnexpectedException();
        }
        return account;
    }

    @Override
    public Object parseMovie(InputStream is) {
        return null;
    }

    @Override
    public ArrayList<?> parseMovies(InputStream is) {
        return null;
    }

    @Override
    public ArrayList<Album> parseAlbums(InputStream is) {
        return null;
    }

    @Override
    public ArrayList<Photo> parsePhotos(InputStream is) {
        return null;
    }

    /**
     * "source" (the full-size image) becomes the content and "picture" the thumbnail.
     */
    @Override
    public Photo parsePhoto(InputStream is) throws UnexpectedException {
        JSONObject json = CommonUtils.parseJson(CommonUtils.convertStreamToString(is));
        Photo photo = new Photo();
        try {
            photo.setId(json.getString("id"));
            photo.setContent(json.getString("source"));
            photo.setThumbnail(json.getString("picture"));
        } catch (JSONException je) {
            throw new UnexpectedException();
        }
        return photo;
    }
}
