/*
 * Lists the music table so the user can choose the movie's background music. onCreate loads the
 * rows into mMusics, which the click handler reads and the adapter also reads through MusicData,
 * so flag changes appear after notifyDataSetChanged. Header rows have negative types and can never
 * be chosen. One MediaPlayer plays the preview, and it is released whenever the choice changes,
 * the play state toggles or the screen pauses. Done writes to the table only after the user has
 * picked a row.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.adapter.BGMAdapter;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Chooses the movie's BGM from the music table: the templates' BGM (type 1) under one header and
 * the phone's music (type 0) under another. A chosen row can be previewed. Done marks the choice
 * selected in the table and returns "isChangeMovieBGMExtra" and "bgm_title". The extra "bgm_url"
 * names the BGM in use, shown as chosen while no row of the table is selected.
 */
public class EditBGMActivity extends BaseActivity implements BGMAdapter.BGMListener {

    private static final String TAG = "EditBGMActivity";

    /**
     * Whether the list holds music of the phone, so that its header row is shown.
     */
    private static boolean sExistingBGMStatus = false;

    private DatabaseConnection mDatabase;

    /**
     * One list that MusicData also reads. Its order is header -1, the templates' BGM, then header
     * -2 and the phone's music when there is any.
     */
    private ArrayList<Music> mMusics = new ArrayList<Music>();

    private BGMAdapter mAdapter;

    /**
     * Holds at most one preview player; it is null while nothing plays.
     */
    private MediaPlayer mPreview;

    /**
     * Set by the first click on a different row and never cleared, even if the user later clicks
     * back to the first choice.
     */
    private boolean mIsChanged = false;

    /**
     * Static, so it reflects the most recent load by any instance of this screen.
     */
    public static boolean getExistingBGMStattus() {
        return sExistingBGMStatus;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerActivity.mIsFromEditMode = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_bgm);

        // Must be set before loadMusics, because loadMusics queries through it.
        mDatabase = PhotoMovieApplication.mPiCsService.getDatabaseConnection();
        // The list is filled before the adapter is built, so MusicData wraps rows that are already
        // loaded.
        loadMusics(getIntent().getStringExtra("bgm_url"));

        mAdapter = new BGMAdapter(this, new MusicData(mMusics), this);
        ListView lvBgms = (ListView) findViewById(R.id.lv_bgms);
        lvBgms.setAdapter(mAdapter);
        lvBgms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Music music = mMusics.get(position);
                // Header rows (type -1 or -2) and the row already chosen ignore clicks, so
                // clicking the chosen row neither stops its preview nor counts as a change.
                if (music.getType() < 0 || music.getSelected() == 1) {
                    return;
                }
                // Every row's selected and play flags are cleared, so only the clicked row stays
                // selected and no row shows as playing.
                for (Music m : mMusics) {
                    m.setSelected(0);
                    m.setPlay(false);
                }
                music.setSelected(1);
                mIsChanged = true;
                // The running preview belonged to the previous choice, so it is released.
                stopPreview();
                mAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.btn_Done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                Music selected = getSelected();
                // Without a click, the table is left untouched and the result carries only
                // isChangeMovieBGMExtra set to false, with no bgm_title.
                if (mIsChanged && selected != null) {
                    mDatabase.unselectedAllMusic();
                    mDatabase.updateSelectedMusicByUrl(selected.getUrl());
                    data.putExtra("bgm_title", getDisplayTitle(selected));
                }
                data.putExtra("isChangeMovieBGMExtra", mIsChanged);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Fills the list: a header, the templates' BGM, then a header and the phone's music if any.
     */
    private void loadMusics(String currentUrl) {
        ArrayList<Music> phoneMusics = new ArrayList<Music>();
        mMusics.add(header(-1));
        boolean hasSelected = false;
        Cursor cursor = DatabaseConnection.MUSIC_SCHEMA.query(mDatabase.getDatabase(), null, "title");
        // A null cursor leaves only the first header in the list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Music music = new Music();
                music.setId(cursor.getString(cursor.getColumnIndex("content_id")));
                music.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                music.setArtist(cursor.getString(cursor.getColumnIndex("artist_name")));
                music.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                music.setType(cursor.getInt(cursor.getColumnIndex("type")));
                music.setSelected(cursor.getInt(cursor.getColumnIndex("selected")));
                // Records whether the table already has a chosen row. If it does, the currentUrl
                // fallback below is skipped.
                hasSelected |= music.getSelected() == 1;
                (music.getType() == 0 ? phoneMusics : mMusics).add(music);
            }
            cursor.close();
        }
        // The second header and the phone's music are added only when at least one type 0 row
        // exists.
        sExistingBGMStatus = !phoneMusics.isEmpty();
        if (sExistingBGMStatus) {
            mMusics.add(header(-2));
            mMusics.addAll(phoneMusics);
        }
        // Fallback used when no stored row is selected: the first row whose url equals currentUrl
        // gets selected. For example, a match on the third row marks it and ends the loop, because
        // hasSelected becomes true. A null or empty currentUrl selects nothing, and header rows
        // never match because their url is unset.
        for (int i = 0; !hasSelected && i < mMusics.size(); i++) {
            if (!TextUtils.isEmpty(currentUrl) && currentUrl.equals(mMusics.get(i).getUrl())) {
                mMusics.get(i).setSelected(1);
                hasSelected = true;
            }
        }
    }

    /**
     * A header is a Music that carries only the given negative type, with no title or url.
     */
    private static Music header(int type) {
        Music music = new Music();
        music.setType(type);
        return music;
    }

    /**
     * Returns the first row with selected == 1. If the loaded table marks more than one row, the
     * earliest in list order wins.
     */
    private Music getSelected() {
        for (Music m : mMusics) {
            if (m.getSelected() == 1) {
                return m;
            }
        }
        return null;
    }

    /**
     * For template BGM (type 1), the stored title and the UI language are passed to
     * CommonUtils.parseBGMInfoByLocale. Titles of the phone's music are returned as stored.
     */
    private String getDisplayTitle(Music music) {
        if (music.getType() == 1) {
            String language = getResources().getConfiguration().locale.getLanguage();
            return CommonUtils.parseBGMInfoByLocale(music.getTitle(), language);
        }
        return music.getTitle();
    }

    /**
     * Called by the adapter when the chosen row's play button is toggled: previews it or stops.
     */
    @Override
    public void changeState() {
        // Playback always stops first, so toggling off just stops and toggling on starts a fresh
        // player.
        stopPreview();
        Music music = getSelected();
        // Plays only when the chosen row's play flag is set. A null player from getMusic plays
        // nothing, and an UnexpectedException is logged and leaves no preview.
        if (music != null && music.isPlay()) {
            try {
                mPreview = CommonUtils.getMusic(this, music.getUrl(), music.getType());
                if (mPreview != null) {
                    mPreview.start();
                }
            } catch (UnexpectedException e) {
                CommonUtils.logError(TAG, "Can't play " + music.getUrl());
            }
        }
    }

    private void stopPreview() {
        if (mPreview != null) {
            mPreview.release();
            mPreview = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the preview, so no playback continues while the screen is
        // paused.
        stopPreview();
    }

    @Override
    void releaseMemory() {
    }

    /**
     * The music rows as the ListData BGMAdapter reads: items, titles and artists by position.
     */
    private static class MusicData extends DatabaseMoviePhotoData {
        /**
         * The same list object as mMusics, so the adapter sees the activity's flag changes.
         */
        private final ArrayList<Music> mList;

        MusicData(ArrayList<Music> list) {
            mList = list;
        }

        @Override
        public int getNumberItems() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public String getTitle(int position) {
            return mList.get(position).getTitle();
        }

        @Override
        public String getArtist(int position) {
            return mList.get(position).getArtist();
        }
    }
}
