/*
 * Bundles the settings of one image load into a single object: a thumbnail flag, a target width
 * and height, and the public level. Every field keeps its default (false, 0, null) until set.
 * PiCsService passes the width and height to decoding, and the whole object to caching.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * How an image is fetched and cached: thumbnail or not, size, and the photo's public level
 * ("public" or "private").
 */
public class ImageOptions {
    private boolean mThumb;
    private int mWidth;
    private int mHeight;
    private String mPulicLevel;

    public boolean isThumb() {
        return mThumb;
    }

    public void setThumb(boolean thumb) {
        this.mThumb = thumb;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public String getPulicLevel() {
        return mPulicLevel;
    }

    public void setPulicLevel(String pulicLevel) {
        this.mPulicLevel = pulicLevel;
    }
}
