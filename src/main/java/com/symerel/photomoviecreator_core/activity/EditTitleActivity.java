/*
 * Builds one edit_title_item row for each text of the template, pairing each name with its current
 * value, plus a description field, the timeline thumbnail and the template's frame. mEdTitleValues
 * keeps the fields in the order of the given names, so the values returned by Done line up with
 * "title_names". Done compares the edited values with the originals to set the change flag, and
 * sets the static isFromEditTitle on every Done, whether or not anything changed.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Edits the texts of the movie (one row per text of its template) and its description. The engine
 * starts it with the extras "title_names", "title_values", "title_description",
 * "TemplateThumbnailFrame" and "timelineThumb"; Done returns "title_values", "title_description"
 * and "isChangeMovieTitleExtra".
 */
public class EditTitleActivity extends BaseActivity {

    private static final String TAG = "EditTitleActivity";

    /**
     * Set when this screen returns RESULT_OK; PlayerActivity reads and clears it.
     */
    public static boolean isFromEditTitle = false;

    /**
     * The value fields, in the order of the titles given.
     */
    private ArrayList<EditText> mEdTitleValues = new ArrayList<EditText>();

    private EditText mEdDescription;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerActivity.mIsFromEditMode = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_title);

        final Intent intent = getIntent();
        final ArrayList<String> names = intent.getStringArrayListExtra("title_names");
        final ArrayList<String> values = intent.getStringArrayListExtra("title_values");
        final String description = intent.getStringExtra("title_description");

        LinearLayout llTitles = (LinearLayout) findViewById(R.id.tt_ll_titles);
        LayoutInflater inflater = getLayoutInflater();
        // With no "title_names", no rows are built. "title_values" must hold a value at every
        // index of the names.
        for (int i = 0; names != null && i < names.size(); i++) {
            View row = inflater.inflate(R.layout.edit_title_item, llTitles, false);
            ((TextView) row.findViewById(R.id.tt_tv_title_name)).setText(names.get(i));
            EditText edValue = (EditText) row.findViewById(R.id.tt_ed_title_value);
            edValue.setText(values.get(i));
            // Fields are added in the order of the names, so index i of the returned list is the
            // value of name i.
            mEdTitleValues.add(edValue);
            llTitles.addView(row);
        }
        mEdDescription = (EditText) findViewById(R.id.tt_ed_description);
        mEdDescription.setText(description);

        String thumb = intent.getStringExtra("timelineThumb");
        // Without a thumbnail path, the image view keeps whatever its layout sets.
        if (!TextUtils.isEmpty(thumb)) {
            ImageView ivThumbnail = (ImageView) findViewById(R.id.tt_iv_timeline_thumbnail);
            ivThumbnail.setImageBitmap(BitmapFactory.decodeFile(thumb));
        }
        try {
            // The frame is read from the assets folder ThumbnailFrame; if reading fails, the error
            // is logged and the frame image stays unset.
            Drawable frame = Drawable.createFromStream(getAssets().open(
                    "ThumbnailFrame/" + intent.getStringExtra("TemplateThumbnailFrame")), "");
            ((ImageView) findViewById(R.id.iv_templateThumb)).setImageDrawable(frame);
        } catch (IOException e) {
            CommonUtils.logError(TAG, "Can't get template thumbnail frame in Asset folder");
        }

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> newValues = new ArrayList<String>();
                for (EditText ed : mEdTitleValues) {
                    newValues.add(ed.getText().toString());
                }
                String newDescription = mEdDescription.getText().toString();
                // Only a real change of a text or of the description marks the movie modified.
                boolean isChanged = !newValues.equals(values)
                        || !TextUtils.equals(newDescription, description == null ? "" : description);
                // Example: with a null description, the field starts empty, and an unedited empty
                // field equals the "" used in place of null, so no change is reported.
                Intent data = new Intent();
                data.putStringArrayListExtra("title_values", newValues);
                data.putExtra("title_description", newDescription);
                data.putExtra("isChangeMovieTitleExtra", isChanged);
                // Set on every Done, even when isChanged is false.
                isFromEditTitle = true;
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    void releaseMemory() {
    }
}
