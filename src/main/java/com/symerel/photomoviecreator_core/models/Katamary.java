/*
 * Describes one contiguous run of rows in a photo cursor: rows beginIndex to beginIndex +
 * numsPhoto - 1. The thumbnail slots start null and are filled later through setThumbnail.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * One photo group of the group screen: its name, the cursor row of its first photo, its number of
 * photos and up to three thumbnails (an empty entry is not loaded yet).
 */
public class Katamary {
    private static final int MAX_THUMBNAILS = 3;
    private String mName;
    private int mBeginIndex;
    private int mNumsPhoto;
    private String[] mThumbnails;

    /**
     * @param name group name
     * @param beginIndex cursor row of the first photo
     * @param numsPhoto number of photos, at least 1
     */
    public Katamary(String name, int beginIndex, int numsPhoto) {
        mName = name;
        mBeginIndex = beginIndex;
        mNumsPhoto = numsPhoto;
        // Two photos give 2 slots and ten give 3. A count of 0 gives none, and a negative count
        // throws NegativeArraySizeException.
        mThumbnails = new String[Math.min(numsPhoto, MAX_THUMBNAILS)];
    }

    public String getName() {
        return mName;
    }

    public int getBeginIndex() {
        return mBeginIndex;
    }

    public int getNumsPhoto() {
        return mNumsPhoto;
    }

    /**
     * Thumbnail i is the photo at cursor row getBeginIndex() + i.
     * @return the live array, not a copy
     */
    public String[] getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnail(int index, String path) {
        // An index outside the slots throws ArrayIndexOutOfBoundsException.
        mThumbnails[index] = path;
    }
}
