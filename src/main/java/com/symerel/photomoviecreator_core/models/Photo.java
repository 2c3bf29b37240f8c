/*
 * Carries one photo between the database, the movie engine and the upload code. On top of the
 * Content fields it holds the image source and local file, caption, selection and order,
 * orientation and size, taken date, place, album, and Facebook upload details. It only stores
 * values: PiCsService.storeChosenPhotos turns them into movie photo rows, and
 * updateFacebookInfoOfPhoto writes the Facebook ones back.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * A photo of an album or of a movie. getPosition is "latitude longitude"; the position column is
 * getOrderNumber.
 */
public class Photo extends Content {
    /**
     * The image source, either a URL or a local path; PiCsService tells the two apart with
     * CommonUtils.isValidURL.
     */
    private String mContent;
    /**
     * The local file of a remote photo; storeChosenPhotos uses it only when mContent is a URL.
     */
    private String mLocalContent;
    private String mCaption;
    /**
     * 1 when chosen for the movie and 0 otherwise, as in the selected column.
     */
    private int mSelected;
    private int mOrderNumber;
    private int mOrientation;
    private int mWidth;
    private int mHeight;
    /**
     * storeChosenPhotos treats an all-digit value as milliseconds; any other text is ignored there
     * in favour of the photos row's date.
     */
    private String mTakenDate;
    private String mPosition;
    private String mAlbumId;
    /**
     * Set after an upload and written by PiCsService.updateFacebookInfoOfPhoto to the rows whose
     * content or orginal_url matches mContent.
     */
    private String mFacebookId;
    private String mFacebookUrl;
    private String mFacebookAlbumId;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public String getLocalContent() {
        return mLocalContent;
    }

    public void setLocalContent(String localContent) {
        this.mLocalContent = localContent;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        this.mCaption = caption;
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int selected) {
        this.mSelected = selected;
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.mOrderNumber = orderNumber;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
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

    public String getTakenDate() {
        return mTakenDate;
    }

    public void setTakenDate(String takenDate) {
        this.mTakenDate = takenDate;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        this.mPosition = position;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        this.mAlbumId = albumId;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public void setFacebookId(String facebookId) {
        this.mFacebookId = facebookId;
    }

    public String getFacebookUrl() {
        return mFacebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.mFacebookUrl = facebookUrl;
    }

    public String getFacebookAlbumId() {
        return mFacebookAlbumId;
    }

    public void setFacebookAlbumId(String facebookAlbumId) {
        this.mFacebookAlbumId = facebookAlbumId;
    }
}
