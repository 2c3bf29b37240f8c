/*
 * Adapts a Cursor of movie photo rows to the ListData interface. The list's size is the cursor's
 * row count, and each getter reads one named column of the row at the given position, so every
 * read moves the shared cursor to that row. setContent hands the cursor in and releaseMemory
 * closes it; in between, getItem gathers one row's columns into a Photo. Every mutator throws
 * UnsupportedOperationException, so changes must go through the database itself.
 */
package com.symerel.photomoviecreator_core.models;

import android.database.Cursor;
import android.text.TextUtils;

/**
 * Database of photo movie: the photos of a movie (rows of moviephoto or autoMoviephoto) read from a
 * Cursor by position. Values come from the row's columns, or null when the cursor has no such
 * column. Rows can not be added, removed or changed here.
 */
public class DatabaseMoviePhotoData implements ListData {
    /**
     * Set only through setContent, and owned from then on, since releaseMemory closes it. A null
     * or closed cursor makes the list empty.
     */
    private Cursor mCursor;

    /**
     * Closes the cursor.
     */
    @Override
    public void releaseMemory() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }

    @Override
    public int getNumberItems() {
        // A released or closed cursor counts as zero items, so a caller looping up to this bound
        // never reads a closed cursor.
        return (mCursor == null || mCursor.isClosed()) ? 0 : mCursor.getCount();
    }

    @Override
    public void add(final Object item) {
        throw new UnsupportedOperationException("Movie photos come from the database");
    }

    @Override
    public void remove(final Object item) {
        throw new UnsupportedOperationException("Movie photos come from the database");
    }

    @Override
    public void remove(final int position) {
        throw new UnsupportedOperationException("Movie photos come from the database");
    }

    @Override
    public Object getContent() {
        // Returns the live cursor; closing it elsewhere makes every getter here return null and
        // the count drop to 0.
        return mCursor;
    }

    /**
     * @param content the Cursor of the movie photos
     */
    @Override
    public void setContent(final Object content) {
        // The cast throws ClassCastException for anything but a Cursor, and null empties the list.
        // The cursor held before is not closed here, so releaseMemory has to run first to close
        // it.
        mCursor = (Cursor) content;
    }

    /**
     * @return the row at position as a Photo
     */
    @Override
    public Object getItem(final int position) {
        // Builds a new Photo on each call. Each getter below looks up its column and moves the
        // cursor to position again, so the cursor ends on that row. A missing row or column leaves
        // strings null and ints 0; for example, a cursor without a width column gives width 0.
        Photo photo = new Photo();
        photo.setId(getId(position));
        photo.setTitle(getTitle(position));
        photo.setContent(getOriginalUrl(position));
        photo.setLocalContent(getLocalContent(position));
        photo.setThumbnail(getThumbUrl(position));
        photo.setCaption(getCaption(position));
        photo.setPublicLevel(getPublicLevel(position));
        photo.setOrientation(getOrientation(position));
        photo.setSelected(getInt(position, "selected"));
        photo.setOrderNumber(getInt(position, "position"));
        photo.setWidth(getInt(position, "width"));
        photo.setHeight(getInt(position, "height"));
        return photo;
    }

    @Override
    public void setItem(final Object item, final int position) {
        throw new UnsupportedOperationException("Movie photos come from the database");
    }

    /**
     * @return the value of column at position, or null without a cursor or such a column
     */
    private String getString(final int position, final String column) {
        if (mCursor == null || mCursor.isClosed()) {
            return null;
        }
        // The column is looked up before the move, so a cursor lacking the column is not moved. A
        // position outside 0..count-1 makes moveToPosition fail and gives null.
        int index = mCursor.getColumnIndex(column);
        if (index < 0 || !mCursor.moveToPosition(position)) {
            return null;
        }
        // A SQL NULL in the column comes back as null as well.
        return mCursor.getString(index);
    }

    private int getInt(final int position, final String column) {
        String value = getString(position, column);
        // Null or empty text reads as 0, and "90" gives 90. Any text that is not a decimal int
        // throws NumberFormatException.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    private String orEmpty(final String value, final String emptyValue) {
        // Serves the emptyValue overloads: both null and "" give emptyValue, and anything else is
        // returned unchanged.
        return TextUtils.isEmpty(value) ? emptyValue : value;
    }

    @Override
    public String getId(final int position) {
        return getString(position, "content_id");
    }

    @Override
    public String getTitle(final int position) {
        return getString(position, "title");
    }

    @Override
    public String getTitle(final int position, final String emptyValue) {
        return orEmpty(getTitle(position), emptyValue);
    }

    @Override
    public String getDescription(final int position) {
        return getString(position, "description");
    }

    @Override
    public String getDescription(final int position, final String emptyValue) {
        return orEmpty(getDescription(position), emptyValue);
    }

    @Override
    public String getArtist(final int position) {
        return getString(position, "artist_name");
    }

    /**
     * Movie photo rows carry no album name.
     */
    @Override
    public String getAlbumName(final int position) {
        return null;
    }

    @Override
    public String getAlbumName(final int position, final String emptyValue) {
        // getAlbumName is always null here, so this always returns emptyValue.
        return orEmpty(getAlbumName(position), emptyValue);
    }

    @Override
    public String getThumbUrl(final int position) {
        return getString(position, "thumbnail_url");
    }

    @Override
    public void setThumbUrl(final int position, final String url) {
        throw new UnsupportedOperationException("Movie photos come from the database");
    }

    @Override
    public String getTitleJp(final int position) {
        return getString(position, "title_jp");
    }

    @Override
    public String getArtistJp(final int position) {
        return getString(position, "artist_name_jp");
    }

    @Override
    public String getOriginalUrl(final int position) {
        // Reads orginal_url, the column PiCsService writes a movie photo's content to.
        return getString(position, "orginal_url");
    }

    @Override
    public int getOrientation(final int position) {
        // Parsed like the other int columns, so a missing column or empty value gives 0.
        return getInt(position, "orientation");
    }

    @Override
    public String getIsFriend(final int position) {
        return getString(position, "friend");
    }

    @Override
    public String getIsUploaded(final int position) {
        return getString(position, "uploaded");
    }

    @Override
    public String getDateCreated(final int position) {
        return getString(position, "date_created");
    }

    @Override
    public String getDateModify(final int position) {
        return getString(position, "date_modify");
    }

    @Override
    public String getDateLastViewed(final int position) {
        return getString(position, "date_last_viewed");
    }

    @Override
    public String getDateLastUpdated(final int position) {
        return getString(position, "date_last_updated");
    }

    @Override
    public String getPublicLevel(final int position) {
        return getString(position, "public_level");
    }

    @Override
    public String getUserId(final int position) {
        return getString(position, "user_id");
    }

    @Override
    public void setCaption(final String caption, final int position) {
        throw new UnsupportedOperationException("Movie photos come from the database");
    }

    @Override
    public String getCaption(final int position) {
        return getString(position, "caption");
    }

    /**
     * Movie photo rows carry no status.
     */
    @Override
    public int getStatus(final int position) {
        return 0;
    }

    @Override
    public void setStatus(final int position, final int status) {
        throw new UnsupportedOperationException("Movie photos come from the database");
    }

    @Override
    public String getLocalContent(final int position) {
        return getString(position, "local_content");
    }

    /**
     * Movie photo rows carry no local thumbnail.
     */
    @Override
    public String getLocalThumb(final int position) {
        return null;
    }

    @Override
    public String getTemplateThumbFrame(final int position) {
        // template_thumb_frame_path is the column PiCsService.insertMovie fills from the template
        // frame; a cursor without it gives null.
        return getString(position, "template_thumb_frame_path");
    }
}
