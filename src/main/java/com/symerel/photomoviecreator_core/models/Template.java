/*
 * Holds one movie template's settings as a Serializable value object; it only stores what a parser
 * or caller sets. PiCsService.openTemplate opens getFileName and falls back to PCTX/<id>.xml built
 * from getId. insertMovie copies getId and getFrame onto the movies row.
 */
package com.symerel.photomoviecreator_core.models;

import java.io.Serializable;

/**
 * A movie template (assets/PCTX/<name>.xml): its id, category, frame, bundled BGM, title font
 * colour, duration, localized title and description, and the number of photo slots.
 */
public class Template implements Serializable {
    /**
     * Fixed at 1; changing it makes Templates serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String mId;
    /**
     * An asset path relative to the assets root, or an absolute file path starting with
     * File.separator, as PiCsService.openTemplate tells them apart.
     */
    private String mFileName;
    private String mCategoryId;
    /**
     * Stored as template_thumb_frame_path of the movie's row.
     */
    private String mFrame;
    private String mBGMEmbededPath;
    private String mFontColor;
    private int mDuration;
    private String mTitle;
    private String mDescription;
    private int mNumberPhotos;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(String categoryId) {
        this.mCategoryId = categoryId;
    }

    public String getFrame() {
        return mFrame;
    }

    public void setFrame(String frame) {
        this.mFrame = frame;
    }

    public String getBGMEmbededPath() {
        return mBGMEmbededPath;
    }

    public void setBGMEmbededPath(String bgmEmbededPath) {
        this.mBGMEmbededPath = bgmEmbededPath;
    }

    public String getFontColor() {
        return mFontColor;
    }

    public void setFontColor(String fontColor) {
        this.mFontColor = fontColor;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public int getNumberPhotos() {
        return mNumberPhotos;
    }

    public void setNumberPhotos(int numberPhotos) {
        this.mNumberPhotos = numberPhotos;
    }
}
