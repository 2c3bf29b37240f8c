/*
 * Holds one entry of the BGM list on top of the Content fields: its type and selection as ints,
 * whether it is playing, its artist and the url it plays from.
 * PiCsService.performSaveBGMOfTemplate has TemplateBGMHandler fill the title and artist before
 * writing them to the music table.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * A BGM item: type 0 phone music, 1 template BGM, -1/-2 list headers; selected 1 or 0.
 */
public class Music extends Content {
    private int mType;
    private int mSelected;
    private boolean mPlay;
    private String mArtist;
    private String mUrl;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int selected) {
        this.mSelected = selected;
    }

    public boolean isPlay() {
        return mPlay;
    }

    public void setPlay(boolean play) {
        this.mPlay = play;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        this.mArtist = artist;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
}
