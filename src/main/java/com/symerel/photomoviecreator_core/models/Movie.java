package com.symerel.photomoviecreator_core.models;

import com.symerel.photomoviecreator_core.engine.animation.Animation;

import java.util.ArrayList;

/**
 * Movie data held on top of Content. Setters store the given reference as is, and getters return
 * that same object.
 */
public class Movie extends Content {
    private String mEditId;
    private boolean mIsUploaded = false;
    private ArrayList<Animation> mAnimations;
    /**
     * Starts as a new Template, so getTemplate returns non-null until setTemplate(null) is called.
     * mAnimations, mTrackIds and the String fields start null.
     */
    private Template mTemplate = new Template();
    private ArrayList<String> mTrackIds;
    /**
     * Duration is kept as text; no parsing or unit is applied here.
     */
    private String mDuration;
    private String mTimeLineContent;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean mIsFromMovieList = false;
    private boolean mIsFriendMovie = false;

    /**
     * Get mEditId.
     * @return mEditId
     */
    public String getEditId() {
        return mEditId;
    }

    /**
     * Set mEditId.
     * @param editId mEditId
     */
    public void setEditId(String editId) {
        this.mEditId = editId;
    }

    /**
     * Check file uploaded or not.
     * @return mIsUploaded
     */
    public boolean isUploaded() {
        return mIsUploaded;
    }

    /**
     * Set upload status.
     * @param isUploaded
     */
    public void setIsUploaded(boolean isUploaded) {
        this.mIsUploaded = isUploaded;
    }

    /**
     * Get mAnimations.
     * @return mAnimations.
     */
    public ArrayList<Animation> getAnimations() {
        // Returns the stored list itself, not a copy, so a caller's changes show up in this movie;
        // null if never set.
        return mAnimations;
    }

    /**
     * Set mAnimations.
     * @param animations
     */
    public void setAnimations(ArrayList<Animation> animations) {
        this.mAnimations = animations;
    }

    /**
     * get mTemplate.
     * @return mTemplate
     */
    public Template getTemplate() {
        return mTemplate;
    }

    /**
     * Set mTemplate.
     * @param template
     */
    public void setTemplate(Template template) {
        this.mTemplate = template;
    }

    /**
     * Get mTrackIds.
     * @return mTrackIds.
     */
    public ArrayList<String> getTrackIds() {
        return this.mTrackIds;
    }

    /**
     * Set mTrackIds.
     * @param trackIds
     */
    public void setTrackIds(ArrayList<String> trackIds) {
        this.mTrackIds = trackIds;
    }

    /**
     * Get mDuration.
     * @return mDuration
     */
    public String getDuration() {
        return mDuration;
    }

    /**
     * set mDuration.
     * @param duration
     */
    public void setDuration(String duration) {
        this.mDuration = duration;
    }

    /**
     * Get mTimeLineContent.
     * @return mTimeLineContent
     */
    public String getTimeLineContent() {
        return mTimeLineContent;
    }

    /**
     * Set mTimeLineContent.
     * @param timeLineContent
     */
    public void setTimeLineContent(String timeLineContent) {
        this.mTimeLineContent = timeLineContent;
    }

    /**
     * Get mIsFromMovieList.
     * @return mIsFromMovieList
     */
    public boolean isIsFromMovieList() {
        return mIsFromMovieList;
    }

    /**
     * Set mIsFromMovieList.
     * @param isFromMovieList : isFromMovieList
     */
    public void setIsFromMovieList(boolean isFromMovieList) {
        this.mIsFromMovieList = isFromMovieList;
    }

    /**
     * Get mIsFriendMovie.
     * @return mIsFriendMovie
     */
    public boolean isIsFriendMovie() {
        return mIsFriendMovie;
    }

    /**
     * Set mIsFriendMovie.
     * @param isFriendMovie : isFriendMovie
     */
    public void setIsFriendMovie(boolean isFriendMovie) {
        this.mIsFriendMovie = isFriendMovie;
    }
}
