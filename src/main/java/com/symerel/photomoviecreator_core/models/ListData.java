/*
 * Contract for a position-indexed collection of media entries that hands out each entry's fields,
 * such as ids, titles, dates, URLs, local file paths, orientation and status, as strings or ints,
 * so callers never touch the backing object directly. The whole backing object is swapped through
 * getContent and setContent, single entries through getItem and setItem, while add and remove
 * change the count that getNumberItems reports.
 */
package com.symerel.photomoviecreator_core.models;

public interface ListData {
    public void releaseMemory();
    public int getNumberItems();
    public void add(final Object item);
    public void remove(final Object item);
    /**
     * Java picks the overload by static type: an int literal or variable calls this positional
     * form, but a boxed Integer binds to remove(Object), so removing by index needs a primitive
     * argument.
     */
    public void remove(final int position);
    public Object getContent();
    public void setContent(final Object content);
    public Object getItem(final int position);
    public void setItem(final Object item, final int position);
    public String getId(final int position);
    public String getTitle(final int position);
    public String getTitle(final int position, final String emptyValue);
    public String getDescription(final int position);
    public String getDescription(final int position, final String emptyValue);
    public String getArtist(final int position);
    public String getAlbumName(final int position);
    public String getAlbumName(final int position, final String emptyValue);
    public String getThumbUrl(final int position);
    public void setThumbUrl(final int position, final String url);
    public String getTitleJp(final int position);
    public String getArtistJp(final int position);
    public String getOriginalUrl(final int position);
    public int getOrientation(int position);
    public String getIsFriend(final int position);
    public String getIsUploaded(final int position);
    public String getDateCreated(final int position);
    public String getDateModify(final int position);
    public String getDateLastViewed(final int position);
    public String getDateLastUpdated(final int position);
    public String getPublicLevel(final int position);
    public String getUserId(final int position);
    public void setCaption(final String caption, final int position);
    public String getCaption(final int position);
    public int getStatus(final int position);
    public void setStatus(final int position, final int status);
    public String getLocalContent(final int position);
    public String getLocalThumb(final int position);
    public String getTemplateThumbFrame(final int position);
}
