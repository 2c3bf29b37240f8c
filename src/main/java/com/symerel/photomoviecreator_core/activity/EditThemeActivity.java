/*
 * Builds one flat list of rows from the templates that ListTemplateParser reads for the UI
 * language, with category names in sorted order, each followed by its templates. The activity
 * swaps between the list layout and a detail layout; mShownTemplate tells which one is up, and
 * Back leaves the detail before leaving the screen. From the detail, the user can change the music
 * through EditBGMActivity, whose result sets mIsChangeBGM and mBGMTitle. That flag travels with
 * whichever result this screen returns.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.xmlparser.ListTemplateParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Changes the movie's theme: the shipped templates by category (edit_theme_01), then the details of
 * one (edit_theme_02) with its music, chosen through EditBGMActivity. Choosing a template returns
 * "template", "save current timeline" and "isChangeMovieBGMExtra"; going back after only changing
 * the music returns result 123 with "isChangeMovieBGMExtra". The engine passes "template_id" (the
 * theme in use) and "bgm_url" (the music in use).
 */
public class EditThemeActivity extends BaseActivity {

    private static final String TAG = "EditThemeActivity";

    /**
     * Request code for EditBGMActivity, checked in onActivityResult.
     */
    private static final int BGM_REQUEST = 0;

    /**
     * Result code that only reports a change of the music.
     */
    private static final int RESULT_BGM_CHANGED = 123;

    /**
     * The list rows: a category name (String) followed by its templates.
     */
    private ArrayList<Object> mRows = new ArrayList<Object>();

    /**
     * The template whose details are shown, null while the list is shown.
     */
    private Template mShownTemplate;

    /**
     * Becomes true only when EditBGMActivity reports a change and is never reset, so it is
     * included in any later result.
     */
    private boolean mIsChangeBGM = false;

    /**
     * Title returned by EditBGMActivity. While it is empty, the label shows the default string
     * instead.
     */
    private String mBGMTitle;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerActivity.mIsFromEditMode = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ArrayList<Template> templates = new ArrayList<Template>();
        try {
            String language = getResources().getConfiguration().locale.getLanguage();
            // The parser fills templates and returns a map from each category name to a
            // comma-separated list of indexes into templates.
            HashMap<String, String> categories = ListTemplateParser.getListTemplates(this, "PCTX",
                    templates, language);
            // Without a PCTX folder the categories are null and the list stays empty.
            if (categories != null) {
                // The TreeMap sorts categories by their String keys. For example, keys "B" and "A"
                // give the rows A, A's templates, B, B's templates.
                TreeMap<String, String> sorted = new TreeMap<String, String>(categories);
                for (Map.Entry<String, String> category : sorted.entrySet()) {
                    mRows.add(category.getKey());
                    // An index list such as "0,3" adds templates.get(0) and then templates.get(3),
                    // in that order. A template may appear under more than one category.
                    for (String position : category.getValue().split(",")) {
                        mRows.add(templates.get(Integer.parseInt(position)));
                    }
                }
            }
        } catch (UnexpectedException e) {
            CommonUtils.logError(TAG, "Can't read the templates");
        }
        // The list is shown even when reading failed, in which case it is empty.
        showList();
    }

    private void showList() {
        // Cleared before the layout is swapped, so that onBackPressed and onActivityResult know
        // the list is showing.
        mShownTemplate = null;
        setContentView(R.layout.edit_theme_01);
        ListView list = (ListView) findViewById(R.id.edittheme_list);
        // setContentView replaced the ListView, so a new adapter is made every time, re-reading
        // template_id from the intent.
        list.setAdapter(new TemplateAdapter(getIntent().getStringExtra("template_id")));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Category rows are Strings and ignore clicks.
                if (mRows.get(position) instanceof Template) {
                    showDetail((Template) mRows.get(position));
                }
            }
        });
    }

    private void showDetail(final Template template) {
        // setContentView replaces the whole view tree, so every view below must be looked up
        // again.
        mShownTemplate = template;
        setContentView(R.layout.edit_theme_02);
        ((TextView) findViewById(R.id.edit_theme02_templatetitle)).setText(template.getTitle());
        ((ImageView) findViewById(R.id.edit_theme02_thumb)).setImageDrawable(loadFrame(template));
        ((TextView) findViewById(R.id.edit_theme02_templatedescription)).setText(template.getDescription());
        ((TextView) findViewById(R.id.edit_theme02_duration)).setText(
                CommonUtils.formatTime(template.getDuration()));
        ((TextView) findViewById(R.id.edit_theme02_photos_number)).setText(template.getNumberPhotos() + " "
                + getText(R.string.string_204));
        // Shows a title chosen earlier, so it survives going back to the list and opening another
        // template.
        showBGMTitle();
        findViewById(R.id.edit_theme02_fr_BGMtitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditThemeActivity.this, EditBGMActivity.class);
                // Passes the engine's original bgm_url. EditBGMActivity shows a row already
                // selected in the table instead, so a choice made earlier still appears as chosen.
                intent.putExtra("bgm_url", getIntent().getStringExtra("bgm_url"));
                startActivityForResult(intent, BGM_REQUEST);
            }
        });

        View select = findViewById(R.id.edit_theme02_buttonselect);
        // The free version may use only its allowed templates; the others lead to the full version.
        if (PreferenceUtils.isFreeVersion(this) && !CommonUtils.isAllowedTemplate(this, template.getId())) {
            // The button is disabled and the early return below skips its listener, so a template
            // that is not allowed can never be returned.
            select.setEnabled(false);
            View link = findViewById(R.id.edit_theme02_to_full_version_link);
            link.setVisibility(View.VISIBLE);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.symerel.photomoviecreator")));
                }
            });
            return;
        }
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both answers return the template. The positive button passes true for "save
                // current timeline" and the negative button passes false.
                AlertDialog.Builder builder = new AlertDialog.Builder(EditThemeActivity.this);
                builder.setMessage(R.string.string_223);
                builder.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnTemplate(template, true);
                    }
                });
                builder.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnTemplate(template, false);
                    }
                });
                builder.show();
            }
        });
    }

    private void showBGMTitle() {
        ((TextView) findViewById(R.id.edit_theme02_tv_BGMtitle)).setText(TextUtils.isEmpty(mBGMTitle)
                ? getText(R.string.string_209) : mBGMTitle);
    }

    /**
     * Always returns RESULT_OK and includes mIsChangeBGM, so a music change made before the
     * template was chosen is still reported.
     */
    private void returnTemplate(Template template, boolean isSaveCurrent) {
        Intent data = new Intent();
        data.putExtra("template", template);
        data.putExtra("save current timeline", isSaveCurrent);
        data.putExtra("isChangeMovieBGMExtra", mIsChangeBGM);
        setResult(RESULT_OK, data);
        finish();
    }

    private Drawable loadFrame(Template template) {
        try {
            // The frame is read by the template's frame file name from the assets folder
            // ThumbnailFrame. A missing file returns null, leaving the image empty.
            return Drawable.createFromStream(getAssets().open("ThumbnailFrame/" + template.getFrame()), "");
        } catch (IOException e) {
            CommonUtils.logError(TAG, "Can't get template thumbnail frame in Asset folder");
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only after RESULT_OK with the change flag set; a cancelled or unchanged
        // choice leaves the state as it was.
        if (requestCode == BGM_REQUEST && resultCode == RESULT_OK
                && data.getBooleanExtra("isChangeMovieBGMExtra", false)) {
            mIsChangeBGM = true;
            mBGMTitle = data.getStringExtra("bgm_title");
            // The label is updated only while the detail layout is up; otherwise showDetail shows
            // the title when it next runs.
            if (mShownTemplate != null) {
                showBGMTitle();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From the detail, Back goes back to the list instead of closing the screen.
        if (mShownTemplate != null) {
            showList();
            return;
        }
        // Leaving after only a music change returns 123. With no change, no result is set, so the
        // caller receives RESULT_CANCELED, the Activity default.
        if (mIsChangeBGM) {
            Intent data = new Intent();
            data.putExtra("isChangeMovieBGMExtra", true);
            setResult(RESULT_BGM_CHANGED, data);
        }
        finish();
    }

    @Override
    void releaseMemory() {
    }

    /**
     * The rows of edit_theme_01: a category header or a template with its frame, title and
     * description, checked when it is the theme in use.
     */
    private class TemplateAdapter extends BaseAdapter {
        /**
         * Id of the theme in use from "template_id". When it is null, no row gets checked.
         */
        private final String mCurrentId;

        TemplateAdapter(String currentId) {
            mCurrentId = currentId;
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows hold both the category part and the template part, so both
            // visibilities are set on every call to undo the state of the row's previous use.
            View v = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.edit_theme_item, parent, false);
            Object row = mRows.get(position);
            boolean isCategory = row instanceof String;
            v.findViewById(R.id.edit_theme_item_category).setVisibility(isCategory ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.edit_theme_item_temaplate).setVisibility(isCategory ? View.GONE : View.VISIBLE);
            if (isCategory) {
                ((TextView) v.findViewById(R.id.edit_theme_item_tv_category_name)).setText((String) row);
            } else {
                Template template = (Template) row;
                ((ImageView) v.findViewById(R.id.edit_theme_thumb)).setImageDrawable(loadFrame(template));
                ((TextView) v.findViewById(R.id.edit_theme_item_title)).setText(template.getTitle());
                ((TextView) v.findViewById(R.id.edit_theme_item_description)).setText(template.getDescription());
                ((CheckBox) v.findViewById(R.id.edit_theme_checkbox)).setChecked(
                        TextUtils.equals(mCurrentId, template.getId()));
            }
            return v;
        }
    }
}
