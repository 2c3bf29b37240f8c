/*
 * Abstract base that every service parser extends. A caller hands each answer stream to the method
 * matching what it asked for. Album, account and photo parsing must be implemented by each parser.
 * The movie and list methods have default bodies that return null, so a null from them also means
 * the parser does not override that method.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Base of the parsers of the photo services' answers (Facebook, mixi). Each parser reads one
 * answer stream into the app's models. The movie methods return plain types because MixiParser
 * declares them with android.graphics.Movie; they and the list methods return null unless a parser
 * overrides them.
 */
public abstract class PiCsParser {

    /**
     * Parses one album.
     *
     * @param is the answer stream
     * @return the album, or null when there is none
     * @throws UnexpectedException the answer cannot be read
     */
    public abstract Album parseAlbum(InputStream is) throws UnexpectedException;

    /**
     * Parses the account of the signed-in user.
     *
     * @param is the answer stream
     * @return the account, never null
     * @throws UnexpectedException the answer cannot be read or is an error
     */
    public abstract Account parseAccount(InputStream is) throws UnexpectedException;

    /**
     * Object as the return type lets a subclass narrow it to its own movie type through a
     * covariant override.
     */
    public Object parseMovie(InputStream is) {
        return null;
    }

    /**
     * The wildcard lets an override return a list of any element type; the base returns null.
     */
    public ArrayList<?> parseMovies(InputStream is) {
        return null;
    }

    public ArrayList<Album> parseAlbums(InputStream is) {
        return null;
    }

    public ArrayList<Photo> parsePhotos(InputStream is) {
        return null;
    }

    /**
     * Parses one photo.
     *
     * @param is the answer stream
     * @return the photo
     * @throws UnexpectedException the answer cannot be read or is an error
     */
    public abstract Photo parsePhoto(InputStream is) throws UnexpectedException;
}
