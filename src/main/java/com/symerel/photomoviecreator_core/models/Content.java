/*
 * Plain bean base class of the models. It holds the fields common to all content as strings, with
 * dates and the public level kept unparsed. The Japanese title, the local thumbnail and the
 * last-viewed date have only setters here.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * Fields shared by every item of the database (album, photo, movie, music, user): the columns of
 * DatabaseTables.ContentColumns plus owner, description and dates.
 */
public class Content {
    private String mId;
    private String mTitle;
    private String mTitleJp;
    private String mDescription;
    private String mThumbnail;
    private String mLocalThumbnail;
    /**
     * The owner is the only field that is not a string. It stays null until something sets it.
     */
    private User mOwner;
    /**
     * Dates are kept in whatever text form their source gave. PicasaConnection stores a converted
     * published date but the feed's raw updated text.
     */
    private String mPublishDate;
    private String mUpdateDate;
    private String mLastViewedDate;
    /**
     * Holds the service's access value as given, such as Picasa's gphoto:access.
     */
    private String mPublicLevel;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setTitleJp(String titleJp) {
        this.mTitleJp = titleJp;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.mThumbnail = thumbnail;
    }

    public void setLocalThumbnail(String localThumbnail) {
        this.mLocalThumbnail = localThumbnail;
    }

    public User getOwner() {
        return mOwner;
    }

    public void setOwner(User owner) {
        this.mOwner = owner;
    }

    public String getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(String publishDate) {
        this.mPublishDate = publishDate;
    }

    public String getUpdateDate() {
        return mUpdateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.mUpdateDate = updateDate;
    }

    public void setLastViewedDate(String lastViewedDate) {
        this.mLastViewedDate = lastViewedDate;
    }

    public String getPublicLevel() {
        return mPublicLevel;
    }

    public void setPublicLevel(String publicLevel) {
        this.mPublicLevel = publicLevel;
    }
}
