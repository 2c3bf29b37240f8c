/*
 * Adds the photo count to Content. PicasaConnection stores gphoto:numphotos here unparsed, for
 * example "12".
 */
package com.symerel.photomoviecreator_core.models;

/**
 * An album of a service or of the phone; the number of photos is kept as text.
 */
public class Album extends Content {
    private String mNumberPhoto;

    public String getNumberPhoto() {
        return mNumberPhoto;
    }

    public void setNumberPhoto(String numberPhoto) {
        this.mNumberPhoto = numberPhoto;
    }
}
