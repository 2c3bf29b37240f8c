/*
 * Lists saved movies through mIndexes, which maps each list position to an index into the
 * ListData, the local thumbnail paths and the upload-status list. Only the indexes in that map are
 * shown. A row shows an uploaded marker and a thumbnail decoded from the local path, falling back
 * to a default image decoded once at construction. It also shows a frame image read from assets,
 * the title, a date and an owner label. Taps on a row and on its delete area report the list
 * position, not the data index, to the ListMoviesListener. The public updateView(View, int)
 * refreshes one existing row through its tag holder.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ListMoviesAdapter extends PiCsAdapter {

    /**
     * Both callbacks receive the list position; callers map it through their own index list.
     */
    public interface ListMoviesListener {
        void onItemClick(int position);
        void onDeleteItem(int position);
    }

    /**
     * Replaced by the constructor argument; getCount treats a null map as an empty list.
     */
    private ArrayList<Integer> mIndexes = new ArrayList<Integer>();
    /**
     * Indexed by data index, not by list position.
     */
    private ArrayList<Boolean> mUploadStatus;
    private ListMoviesListener mCommunicator;

    public ListMoviesAdapter(final Context context,
            final ListData items, final ArrayList<String> locals,
            final ArrayList<Integer> indexes,
            final ArrayList<Boolean> uploadStatus,
            final ListMoviesListener communicator) {
        super(context, items, locals);
        // Default thumbnail, decoded once and shared by every row whose local file is missing or
        // cannot be decoded.
        mBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.unknow_photo);
        mIndexes = indexes;
        mUploadStatus = uploadStatus;
        mCommunicator = communicator;
    }

    @Override
    public final int getCount() {
        int count = 0;

        if (mIndexes != null) {
            count = mIndexes.size();
        }
        return count;
    }

    @Override
    public final void freeMemoryView(final View v) {
    }

    @Override
    public final View getView(final int position, View convertView,
            final ViewGroup parent) {
        if (position < getCount()) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated with no parent, so the layout's root layout params are not applied.
                convertView = mInflater.inflate(R.layout.list_movies_item, null);
                viewHolder.mUploaded = (ImageView) convertView
                        .findViewById(R.id.list_movies_item_imguploaded);
                viewHolder.mThumb = (ImageView) convertView
                        .findViewById(R.id.list_movies_item_imgthumb);
                viewHolder.mTitle = (TextView) convertView
                        .findViewById(R.id.list_movies_item_txttitle);
                viewHolder.mDate = (TextView) convertView
                        .findViewById(R.id.list_movies_item_txtdate);
                viewHolder.mOwner = (TextView) convertView
                        .findViewById(R.id.list_movies_item_txtowner);
                viewHolder.mDelete = (FrameLayout) convertView
                        .findViewById(R.id.list_movies_item_fldelete);
                viewHolder.mTemplateThumbFrame = (ImageView) convertView
                        .findViewById(R.id.iv_listMovie_template_frame);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The listener is reset on every bind so it carries this row's current position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCommunicator.onItemClick(position);
                }
            });

            updateView(viewHolder, position);
        }

        return convertView;
    }


    static class ViewHolder {
        protected ImageView mUploaded;
        protected ImageView mThumb;
        protected TextView mTitle;
        protected TextView mDescription;
        protected TextView mDate;
        protected TextView mOwner;
        protected FrameLayout mDelete;
        protected ImageView mTemplateThumbFrame;
    }
    /**
     * setup views of item in order to display
     * @param updatedView
     * @param position
     */
    public void updateView(View updatedView, final int position) {
        // The view must come from getView, whose tag is a ViewHolder.
        final ViewHolder viewHolder = (ViewHolder) updatedView.getTag();
        updateView(viewHolder, position);
    }

    private void updateView(ViewHolder viewHolder, final int position) {
        // Example: with mIndexes [4, 7], position 1 reads index 7 from the upload status, the
        // local paths and the ListData.
        final int index = mIndexes.get(position);
        // The Boolean is unboxed here, so each shown index needs a non-null entry.
        if (mUploadStatus.get(index)) {
            viewHolder.mUploaded.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mUploaded.setVisibility(View.GONE);
        }

        Bitmap bitmap = null;
        // A null or empty path skips decoding. A file that fails to decode gives null, and the
        // default image is used.
        if (!TextUtils.isEmpty(mLocalPaths.get(index))) {
            bitmap = BitmapFactory.decodeFile(mLocalPaths.get(index));
        }

        if (bitmap == null) {
            bitmap = mBitmap;
        }

        Drawable thumbFrameDrawable;
        try {
            // The frame image is read from assets under ThumbnailFrame/, using the name stored for
            // the movie. An I/O error clears the frame and writes a log line. On OutOfMemoryError, a
            // collection is requested and the frame is skipped.
            InputStream thumbFrameStream = mContext.getAssets().open(
                    "ThumbnailFrame/" + mItems.getTemplateThumbFrame(index));
            thumbFrameDrawable = Drawable.createFromStream(thumbFrameStream, "");
            // The stream is closed only after the drawable has been read from it.
            thumbFrameStream.close();
            viewHolder.mTemplateThumbFrame
                    .setBackgroundDrawable(thumbFrameDrawable);
        } catch (final IOException e1) {
            // IO exception occurs
            viewHolder.mTemplateThumbFrame.setBackgroundDrawable(null);
            CommonUtils.logError("ListMovieAdapter",
                    "Can't get template thumbnail frame in asset folder");
        } catch (final OutOfMemoryError e) {
            System.gc();
            Runtime.getRuntime().gc();
        }

        viewHolder.mThumb.setImageBitmap(bitmap);

        viewHolder.mTitle.setText(mItems.getTitle(index));

        // A date string
        String languageCode = mContext.getResources().getConfiguration().locale
                .getLanguage();
        // Passed to formatDateTaken so the date is formatted for Japanese when the language code
        // is "ja".
        Boolean isJapanese = false;

        // Japanese language
        if ("ja".equals(languageCode)) {
            isJapanese = true;
        }

        CommonUtils.logError("ListMovieAdapter", "[getView] mItems.getDateModify(index) = "
                + mItems.getDateModify(index));

        final String isFriendMovie = mItems.getIsFriend(index);
        // Only when getIsFriend is "1" is the last-updated date used, falling back to the modify
        // date when it is null; every other row shows the modify date.
        if (TextUtils.equals(isFriendMovie, "1")) {
            if (mItems.getDateLastUpdated(index) == null) {
                viewHolder.mDate.setText(CommonUtils.formatDateTaken(mContext,
                        mItems.getDateModify(index), isJapanese));
                CommonUtils.logError("ListMovieAdapter", "getDateModify");

            } else {
                viewHolder.mDate.setText(CommonUtils.formatDateTaken(mContext,
                        mItems.getDateLastUpdated(index), isJapanese));

                CommonUtils.logError("ListMovieAdapter", "getDateLastUpdated");
            }
        } else {
            viewHolder.mDate.setText(CommonUtils.formatDateTaken(mContext,
                    mItems.getDateModify(index), isJapanese));
            CommonUtils.logError("ListMovieAdapter", "getDateModify");
        }

        // parse owner name information
        String userName = mItems.getUserId(index);

        final String isUploaded = mItems.getIsUploaded(index);
        // The label is set only when getIsFriend or getIsUploaded is "1", and string_207 wins when
        // both are. In Japanese the label follows the name with no space; in other languages it is
        // the label, a space, then the name.
        if (TextUtils.equals(isFriendMovie, "1")
                || TextUtils.equals(isUploaded, "1")) {
             if ("ja".equals(languageCode)) {
            // Japanese
                if (TextUtils.equals(isFriendMovie, "1")) {
                    userName = userName + mContext.getText(R.string.string_207).toString();
                } else {
                    userName = userName + mContext.getText(R.string.string_135).toString();
                }
             } else {
             // other languages
                 if (TextUtils.equals(isFriendMovie, "1")) {
                    userName = mContext.getText(R.string.string_207).toString() + " "
                                + userName;
                 } else {
                     userName = mContext.getText(R.string.string_135).toString() + " "
                             + userName;
                 } //friend
             } //lang
        } else {
            // Cleared so a recycled row does not keep another movie's owner text.
            userName = "";
        }

        viewHolder.mOwner.setText(userName);

        // The delete listener is also rebound on every update so it reports the current position.
        viewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.logDebug("ListMoivesAdapter", "delete in position " + position);
                mCommunicator.onDeleteItem(position);
            }});
    }
}
