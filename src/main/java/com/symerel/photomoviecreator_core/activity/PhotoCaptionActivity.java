/*
 * Edits the captions and the order of a movie's photos. The rows are loaded once into mItems and
 * their captions are copied into mCaptions by row. The order shown lives in a separate
 * permutation, mOrder. Sorting and shuffling only rearrange mOrder and rebuild the views. Each
 * caption field writes back by row, so edits survive any reordering. On finishing, saveAndFinish
 * turns the permutation into order numbers and writes to the database only when an order or a
 * caption differs from what was loaded.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.models.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Edits the captions and the order of the movie's photos (the selected rows PiCsService.getMoviePhoto
 * gives): order by date taken, shuffle, or type a caption. Done writes captions and positions with
 * DatabaseConnection.updateMoviePhoto and returns "edit_caption", true when anything changed.
 */
public class PhotoCaptionActivity extends BaseActivity {

    /**
     * The photo rows, in the order getMoviePhoto(false) returned them. Row indexes into this
     * object never change while the screen is open.
     */
    private DatabaseMoviePhotoData mItems = new DatabaseMoviePhotoData();

    /**
     * Rows of mItems in the order shown.
     */
    private ArrayList<Integer> mOrder = new ArrayList<Integer>();

    /**
     * Captions by row of mItems.
     */
    private String[] mCaptions;

    /**
     * The container that showPhotos empties and refills.
     */
    private LinearLayout mLlPhotos;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A static flag on PlayerActivity, set as soon as this screen opens.
        PlayerActivity.mIsFromEditMode = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_caption);

        mItems.setContent(PhotoMovieApplication.mPiCsService.getMoviePhoto(false));
        int count = mItems.getNumberItems();
        // mOrder starts as the identity, 0..count-1. Null or empty captions become "", so
        // mCaptions never holds null and its equals test at save time cannot fail on null.
        mCaptions = new String[count];
        for (int i = 0; i < count; i++) {
            mOrder.add(i);
            mCaptions[i] = TextUtils.isEmpty(mItems.getCaption(i)) ? "" : mItems.getCaption(i);
        }
        mLlPhotos = (LinearLayout) findViewById(R.id.lv_photos);
        showPhotos();

        findViewById(R.id.cap_btn_order_by_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // date_created is "yyyy-MM-dd HH:mm:ss", so its text sorts by date.
                Collections.sort(mOrder, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        // String.valueOf turns a null date into the text "null", so the comparison
                        // cannot throw. Collections.sort is stable, so photos with equal dates
                        // keep their current relative order.
                        return String.valueOf(mItems.getDateCreated(a))
                                .compareTo(String.valueOf(mItems.getDateCreated(b)));
                    }
                });
                showPhotos();
            }
        });
        findViewById(R.id.cap_btn_shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the permutation is shuffled, and captions stay attached to their rows.
                Collections.shuffle(mOrder);
                showPhotos();
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
    }

    /**
     * One photo_caption_item per photo, in the order shown.
     */
    private void showPhotos() {
        // The old item views are removed first, so every rebuild shows each photo once. Their text
        // watchers go with them.
        mLlPhotos.removeAllViews();
        for (final int row : mOrder) {
            View item = getLayoutInflater().inflate(R.layout.photo_caption_item, mLlPhotos, false);
            String thumb = mItems.getThumbUrl(row);
            if (!TextUtils.isEmpty(thumb)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 8 decodes at one eighth of the width and height. For example, a
                // 3200x2400 file becomes 400x300, 64 times fewer pixels. If the file cannot be
                // decoded, decodeFile returns null and the image stays empty.
                options.inSampleSize = 8;
                ImageView ivPhoto = (ImageView) item.findViewById(R.id.cap_iv_photo);
                ivPhoto.setImageBitmap(BitmapFactory.decodeFile(thumb, options));
            }
            ((TextView) item.findViewById(R.id.cap_tv_date_taken)).setText(mItems.getDateCreated(row));
            EditText edCaption = (EditText) item.findViewById(R.id.cap_ed_caption);
            // The text is set before the watcher is attached, so filling the field does not itself
            // write to mCaptions.
            edCaption.setText(mCaptions[row]);
            edCaption.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Written by row, not by position, so the caption follows the photo when it is
                    // moved.
                    mCaptions[row] = s.toString();
                }
            });
            mLlPhotos.addView(item);
        }
    }

    private void saveAndFinish() {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        boolean isModified = false;
        // position is the index shown. For example, mOrder [2, 0, 1] gives row 2 order 0, row 0
        // order 1 and row 1 order 2, and it counts as modified because row 2 is not at position 2.
        for (int position = 0; position < mOrder.size(); position++) {
            int row = mOrder.get(position);
            // The Photo objects from mItems are updated in place and then passed to the database.
            Photo photo = (Photo) mItems.getItem(row);
            // A null stored caption counts as "", matching the load step, so an untouched empty
            // caption is not a change.
            String oldCaption = photo.getCaption() == null ? "" : photo.getCaption();
            // A shuffle that happens to return the original order, with the captions unchanged,
            // leaves isModified false.
            isModified |= row != position || !mCaptions[row].equals(oldCaption);
            photo.setOrderNumber(position);
            photo.setCaption(mCaptions[row]);
            photos.add(photo);
        }
        // The database is written only when something changed. The result is RESULT_OK either way,
        // and the extra tells the caller whether anything did.
        if (isModified) {
            PhotoMovieApplication.mPiCsService.getDatabaseConnection().updateMoviePhoto(photos, false);
        }
        Intent data = new Intent();
        data.putExtra("edit_caption", isModified);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The photo rows are released after the base teardown.
        mItems.releaseMemory();
    }

    @Override
    void releaseMemory() {
    }
}
