/*
 * Shows Katamary groups in a grid. Each cell holds up to three angled thumbnails taken from a
 * KatamaryBitmap cache, the group name on one or two lines, and a photo count. When reserve is on,
 * getCount adds blank mask cells after the real groups so the end of the grid is padded; the
 * number added depends on screen orientation, which getCount reads from the Activity's display.
 * getCount stores the padded total in mCount and the orientation in mIsHorizontal. getView then
 * uses both to decide which positions are padding and how tall they are, so it reads the values
 * from the latest getCount call. isEnabled keeps the padding cells from being clicked.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.downloader.KatamaryBitmap;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Katamary;

import java.util.ArrayList;

public class KatamaryAdapter extends BaseAdapter {
    private final static String TAG = "KatamaryAdapter";

    /**
     * With MAX_HORIZONTAL_ROW, a landscape grid holds 5 cells before any padding is added.
     */
    private final static int MAX_HORIZONTAL_COLUMN = 5;

    private final static int MAX_HORIZONTAL_ROW = 1;

    /**
     * The portrait grid is 3 columns by 2 rows, so padding is added only when there are more than
     * 6 groups.
     */
    private final static int MAX_VERTICAL_COLUMN = 3;

    private final static int MAX_VERTICAL_ROW = 2;

    /**
     * Cell size before scaling by Constants.PIXEL_DENSITY; for example, at 2.0 a cell is 160 px
     * tall and 116 px wide.
     */
    private final static int KATAMARY_HEIGHT = 80;

    private final static int KATAMARY_WIDTH = 58;

    /**
     * Height of the last padding cell in landscape, before density scaling; the other padding
     * cells use KATAMARY_HEIGHT.
     */
    private final static int MAX_HORIZONTAL_RESERVE_PIXEL = 37;

    /**
     * The last padding cell in portrait is 80 - 20 = 60 high, shorter than a full cell.
     */
    private final static int MAX_VERTICAL_RESERVE_PIXEL = KATAMARY_HEIGHT - 20;

    /**
     * These index constants serve as ImageView slots, thumbnail path indexes, split-array indexes
     * and the substring start.
     */
    private final static int KATAMARY_FIRST_THUMB_INDEX = 0;

    private final static int KATAMARY_SECOND_THUMB_INDEX = 1;

    private final static int KATAMARY_THIRD_THUMB_INDEX = 2;

    /**
     * These are the only thumbnail counts getView handles; with any other count the image slots
     * keep whatever the recycled cell showed.
     */
    private final static int KATAMARY_HAS_THREE_THUMB = 3;

    private final static int KATAMARY_HAS_TWO_THUMB = 2;

    private final static int KATAMARY_HAS_ONE_THUMB = 1;

    /*
     * @Member mKatamaries :set Array.
     * @Member mKatamaryBitmap :set Bitmap Cache.
     * @Member mCount :set Count Katamary data;
     * @Member mLayoutInflater :set Layout Inflater
     * @Member mContext :set Context
     * @Member mIsHorizontal :set true if platform landscape.
     * @Member mIsReserve :set Reserve status (default is false)
     */

    private ArrayList<Katamary> mKatamaries;

    /**
     * Bitmaps are looked up through getBitmapFromCache with a key built in setBitmapView.
     */
    private KatamaryBitmap mKatamaryBitmap;

    /**
     * Padded total from the last getCount call; getView treats positions from mKatamaries.size()
     * up to mCount - 1 as padding.
     */
    private int mCount = 0;

    private LayoutInflater mLayoutInflater;

    private final Context mContext;

    /**
     * getCount sets this from the display's width and height, and only while reserve is on.
     */
    private boolean mIsHorizontal = false;

    /**
     * Padding is added only when this is true.
     */
    private boolean mIsReserve = false;

    /**
     * Holds the views of one cell, looked up once at inflation and stored as the view's tag;
     * imageViews always has three slots.
     */
    public static class ViewHolder {
        public ImageView[] imageViews;
        public TextView tvKatamaryName;
        public TextView tvKatamarySplitName;
        public TextView tvKatamaryNumPhotos;
        public View contentView;
        public View maskView;

        public ViewHolder() {

        }

        /**
         * contentView and maskView stay null here; getView uses the empty constructor and fills
         * every field itself.
         */
        public ViewHolder(final ImageView[] imageViews,
                final TextView katamaryNameTextView,
                final TextView katamarySplitNameTextView,
                final TextView numPhotosTextView) {
            this.imageViews = imageViews;
            this.tvKatamaryName = katamaryNameTextView;
            this.tvKatamarySplitName = katamarySplitNameTextView;
            this.tvKatamaryNumPhotos = numPhotosTextView;
        }
    }

    /**
     * @param context
     * @param katamaries
     * @param katamaryBitmap
     */
    public KatamaryAdapter(final Context context, final ArrayList<Katamary> katamaries,
            final KatamaryBitmap katamaryBitmap) {
        this.mContext = context;
        this.mKatamaries = katamaries;
        this.mKatamaryBitmap = katamaryBitmap;
        // The inflater is made once and reused for every new cell.
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        int count = 0;
        if (mKatamaries != null) {
            count = mKatamaries.size();
        }

        // The display lookup casts the context to Activity, so reserve needs an Activity context.
        if (mIsReserve) {
            // check if device is portrait or landscape
            final Display display = ((Activity) this.mContext).getWindow()
                    .getWindowManager().getDefaultDisplay();
            final int width = display.getWidth();
            final int height = display.getHeight();
            // A square display counts as portrait.
            mIsHorizontal = width > height;

            int maxColumn;
            int maxRow;
            if (mIsHorizontal) {
                maxColumn = MAX_HORIZONTAL_COLUMN;
                maxRow = MAX_HORIZONTAL_ROW;
            } else {
                maxColumn = MAX_VERTICAL_COLUMN;
                maxRow = MAX_VERTICAL_ROW;
            }

            int addReserve = 0;
            // Example in portrait with 8 groups: 8 > 6, remaining = 8 % 3 = 2, addReserve = 3 - 2
            // + 1 = 2, giving 10 cells. That fills the third row and adds one cell on a fourth
            // row. With 9 groups, remaining is 0 and addReserve is 1; with 6 or fewer, nothing is
            // added.
            if (count > maxRow * maxColumn) {
                final int remaining = count % maxColumn;

                // fill the last row and add one more reserve grid
                if (remaining == 0) {
                    addReserve = 1;
                } else {
                    addReserve = maxColumn - remaining + 1;
                }
            }
            // getView reads this stored value instead of recomputing it.
            mCount = count + addReserve;
        } else {
            mCount = count;
        }
        return mCount;
    }

    /***
     * 
     * get collection items' count 
     * for KatamaryAdapter
     */
    public final int getItemsCount() {
        // Real number of groups, without the padding cells that getCount may add.
        int itemsCount = 0;
        if (mKatamaries != null) {
            itemsCount = mKatamaries.size();
        }
        return itemsCount;
    }

    /***
     * 
     * Set boolean reserve
     */
    public final void setReserve(final boolean reserve) {
        // Takes effect the next time getCount runs.
        this.mIsReserve = reserve;
    }

    /**
     *
     * @Override getItem()
     * @param{@code int position}
     * @return Katamary object from arraylist
     */
    @Override
    public final Object getItem(final int position) {
        //check if position is valid
        return (mKatamaries != null && mKatamaries.size() > position && position >= 0) ? mKatamaries
                .get(position) : null;
    }

    /**
     *
     * @Override getItemId()
     * @param{@code int position}
     * @return positon
     */
    @Override
    public final long getItemId(final int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {

        // Padding positions are not clickable. If the list is null, BaseAdapter's default decides.
        if (null != mKatamaries && position >= mKatamaries.size()) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public final View getView(final int position, View convertView,
            final ViewGroup parent) {
        // Uses mCount from the last getCount call.
        if (position < mCount) {
    
            final ViewHolder viewHolder;
            if (convertView == null) {
                // Inflated with no parent, so the cell's layout params are set here to the fixed
                // cell size; later binds change their height in place.
                convertView = mLayoutInflater.inflate(R.layout.photo_group_item,
                        null);
                final AbsListView.LayoutParams params;
                params = new AbsListView.LayoutParams((int) (KATAMARY_WIDTH * Constants.PIXEL_DENSITY),
                        (int) (KATAMARY_HEIGHT * Constants.PIXEL_DENSITY));
                convertView.setLayoutParams(params);
                // Init new ViewHolder
                viewHolder = new ViewHolder();
                viewHolder.imageViews = new ImageView[3];
                viewHolder.imageViews[0] = (ImageView) convertView
                        .findViewById(R.id.iv_1);
                viewHolder.imageViews[1] = (ImageView) convertView
                        .findViewById(R.id.iv_2);
                viewHolder.imageViews[2] = (ImageView) convertView
                        .findViewById(R.id.iv_3);
                viewHolder.tvKatamaryName = (TextView) convertView
                        .findViewById(R.id.tv_katamary_name);
                viewHolder.tvKatamarySplitName = (TextView) convertView
                        .findViewById(R.id.tv_katamary_sub_name);
                viewHolder.tvKatamaryNumPhotos = (TextView) convertView
                        .findViewById(R.id.tv_katamary_num_photo);

                viewHolder.contentView = convertView.findViewById(R.id.content);
                viewHolder.maskView = convertView.findViewById(R.id.mask);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A padding cell shows the mask and hides the content. Only the final padding cell
            // gets the shorter reserve height.
            if (position >= mKatamaries.size()) {
                viewHolder.maskView.setVisibility(View.VISIBLE);
                viewHolder.contentView.setVisibility(View.GONE);

                int reservePixel;
                if (mIsHorizontal) {
                    if (position == mCount - 1) {
                        reservePixel = MAX_HORIZONTAL_RESERVE_PIXEL;
                    } else {
                        reservePixel = KATAMARY_HEIGHT;
                    }

                } else {
                    if (position == mCount - 1) {
                        reservePixel = MAX_VERTICAL_RESERVE_PIXEL;
                    } else {
                        reservePixel = KATAMARY_HEIGHT;
                    }
                }
                // Example: the last padding cell in portrait at density 2.0 is 60 × 2 = 120 px
                // tall.
                convertView.getLayoutParams().height = (int) (reservePixel * Constants.PIXEL_DENSITY);
            } else {
                viewHolder.maskView.setVisibility(View.GONE);
                viewHolder.contentView.setVisibility(View.VISIBLE);

                // Full height is restored because a recycled view may have been a shorter padding
                // cell.
                convertView.getLayoutParams().height = (int) (KATAMARY_HEIGHT * Constants.PIXEL_DENSITY);

                // The list is read by position here, since position is below mKatamaries.size() in
                // this branch.
                final Katamary katamary = mKatamaries.get(position);
    
                if (katamary != null) {

                    // With null thumbnails, nothing in the cell is updated, including the name and
                    // the count.
                    final String[] pathNames = katamary.getThumbnails();

                    if (pathNames != null) {
                        // The count picks the layout. One path goes to slot 2 at angle 0. Two
                        // paths are placed in reverse: slot 0 gets the second path at -5 and slot
                        // 1 the first at 5. Three paths are also reversed, into slot 0 at -5, slot
                        // 1 at 5 and slot 2 at 0.
                        final int numThumb = pathNames.length;
        
                        // set bitmap
                        if (numThumb == KATAMARY_HAS_ONE_THUMB) {

                            // Slots 0 and 1 are cleared so a recycled cell shows no old thumbnails
                            // beside the single one.
                            viewHolder.imageViews[KATAMARY_FIRST_THUMB_INDEX]
                                    .setImageBitmap(null);
                            viewHolder.imageViews[KATAMARY_SECOND_THUMB_INDEX]
                                    .setImageBitmap(null);

                            // set angle=0
                            setBitmapView(viewHolder.imageViews[KATAMARY_THIRD_THUMB_INDEX],
                                    position, pathNames[KATAMARY_FIRST_THUMB_INDEX], 0f);

                        } else if (numThumb == KATAMARY_HAS_TWO_THUMB) {
                            // set angle=-5
                            setBitmapView(viewHolder.imageViews[KATAMARY_FIRST_THUMB_INDEX],
                                    position, pathNames[KATAMARY_SECOND_THUMB_INDEX], -5);

                            // set angle=5
                            setBitmapView(viewHolder.imageViews[KATAMARY_SECOND_THUMB_INDEX],
                                    position, pathNames[KATAMARY_FIRST_THUMB_INDEX], 5);

                            // With two thumbnails, the third slot is cleared for the same reason.
                            viewHolder.imageViews[KATAMARY_THIRD_THUMB_INDEX]
                                    .setImageBitmap(null);
                        } else if (numThumb == KATAMARY_HAS_THREE_THUMB) {
                            // set angle=-5
                            setBitmapView(viewHolder.imageViews[KATAMARY_FIRST_THUMB_INDEX],
                                    position, pathNames[KATAMARY_THIRD_THUMB_INDEX], -5);

                            // set angle=5
                            setBitmapView(viewHolder.imageViews[KATAMARY_SECOND_THUMB_INDEX],
                                    position, pathNames[KATAMARY_SECOND_THUMB_INDEX], 5);

                            // set angle=0
                            setBitmapView(viewHolder.imageViews[KATAMARY_THIRD_THUMB_INDEX],
                                    position, pathNames[KATAMARY_FIRST_THUMB_INDEX], 0);
                        }

                        final String katamaryName = katamary.getName();

                        // Names over 14 characters are split over two lines. A name with exactly
                        // one hyphen (else one en dash), such as "ABCDEFGHIJ-KLMNO", shows
                        // "ABCDEFGHIJ" and "-KLMNO".
                        // Otherwise a name ending in ')', such as "ABCDEFGHIJ (123)", shows
                        // "ABCDEFGHIJ" and " (123)". Any other name stays on one line, and the
                        // second line is made invisible, which still keeps its space.
                        if (katamaryName.length() > 14) {
                            // The split drops trailing empty strings, so a name ending in one
                            // hyphen, such as "ABCDEFGHIJKLMNO-", gives one part and goes on to
                            // the en dash check.
                            final String[] splitArray = katamaryName.split("-");

                            // The hyphen removed by the split is added back at the start of the
                            // second line.
                            if (splitArray.length == 2) {
                                viewHolder.tvKatamaryName
                                        .setText(splitArray[KATAMARY_FIRST_THUMB_INDEX]);
                                viewHolder.tvKatamarySplitName
                                        .setVisibility(View.VISIBLE);
                                viewHolder.tvKatamarySplitName
                                        .setText("-" + splitArray[KATAMARY_SECOND_THUMB_INDEX]);
                            } else {
                                final String[] splitArrayEnDash = katamaryName
                                        .split("–");

                                if (splitArrayEnDash.length == 2) {
                                    viewHolder.tvKatamaryName
                                            .setText(splitArrayEnDash[KATAMARY_FIRST_THUMB_INDEX]);
                                    viewHolder.tvKatamarySplitName
                                            .setVisibility(View.VISIBLE);
                                    viewHolder.tvKatamarySplitName.
                                        setText("–" + splitArrayEnDash[KATAMARY_SECOND_THUMB_INDEX]);

                                } else {
                                    // names ending with ')' move their last 6 characters to the second line
                                    if (katamaryName.endsWith(")"))
                                    {
                                        // The cut is always 6 characters from the end, wherever
                                        // the '(' is. "ABCDEFGHIJ (12345)" (length 18) shows
                                        // "ABCDEFGHIJ (" and "12345)". The length check above
                                        // keeps length() - 6 positive.
                                        viewHolder.tvKatamaryName
                                            .setText(katamaryName.substring(
                                                    KATAMARY_FIRST_THUMB_INDEX, katamaryName.length() - 6)
                                                        );
                                        viewHolder.tvKatamarySplitName
                                        .setVisibility(View.VISIBLE);
                                        viewHolder.tvKatamarySplitName
                                                    .setText(katamaryName.
                                                            substring(katamaryName.length() - 6, katamaryName.length()));

                                    } else {
                                        // INVISIBLE rather than GONE, so cells with one-line names
                                        // keep the same height as two-line ones.
                                        viewHolder.tvKatamarySplitName.
                                            setVisibility(View.INVISIBLE);
                                        viewHolder.tvKatamaryName.
                                            setText(katamary.getName());
                                    }

                                }
                            }

                        } else {
                            viewHolder.tvKatamarySplitName.
                                setVisibility(View.INVISIBLE);
                            viewHolder.tvKatamaryName.setText(katamary.getName());
                        }

                        // The text is the number, a space, then string_204 when the count is above
                        // 1. Otherwise, including 0, string_15 is used.
                        final int numPhotos = katamary.getNumsPhoto();
                        final StringBuffer strNumPhotos = new StringBuffer();
                        strNumPhotos.append(numPhotos + " ");
                        if (numPhotos > 1) {
                            strNumPhotos.append(mContext
                                    .getString(R.string.string_204));
                        } else {
                            strNumPhotos.append(mContext
                                    .getString(R.string.string_15));
                        }

                        viewHolder.tvKatamaryNumPhotos.setText(strNumPhotos
                                .toString());
                    }
                }
            }
        }
        return convertView;
    }
    /***
     * Set Bitmap for ImageView
     * @param imageView
     * @param pos
     * @param path
     * @param angle
     */
    public void setBitmapView(final ImageView imageView, final int pos,
            final String path, final float angle) {
        // The key carries position, path and angle; getBitmapFromCache decides what matches.
        final KatamaryBitmap.BitmapKey bitmapKey = new KatamaryBitmap.BitmapKey();
        bitmapKey.postion = pos;
        bitmapKey.path = path;
        bitmapKey.angle = angle;
        final Bitmap bitmap = mKatamaryBitmap.getBitmapFromCache(bitmapKey);

        // A null result is still set, which clears the slot. A recycled bitmap is not set, so the
        // ImageView keeps its previous image.
        if (bitmap == null || !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
