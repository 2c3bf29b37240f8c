/*
 * Lists the saved movies from the movies table, leaving out the auto movie, and reloads them on
 * every resume so that new saves and deletions show up. loadMovies keeps the query's cursor inside
 * mMovies. The adapter reports positions, and these are row indexes of that same cursor, so
 * getColumn, onItemClick and deleteMovie all read the current result by position. A delete removes
 * the row and the files, then queries again, which replaces the cursor. The previous cursor is
 * released before each new query, and the last one is released in onDestroy.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.adapter.ListMoviesAdapter;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The saved movies, newest first. A tap plays the movie; the delete button removes the movie and
 * its timeline file. A MOVIE_ACTION_VIEW link is handed on to PlayerActivity.
 */
public class ListMoviesActivity extends BaseActivity implements ListMoviesAdapter.ListMoviesListener {
    private static final String TAG = "ListMoviesActivity";
    /**
     * PlayerActivity receives this same action string when a link is handed on.
     */
    private static final String MOVIE_ACTION_VIEW = "com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW";
    /** Title of the main screen's auto movie, which is not listed. */
    private static final String AUTO_MOVIE_NAME = "abddfagasdwq5yh378aafjkf";

    /**
     * Holds the cursor of the latest query. It is replaced on each loadMovies, and the adapter
     * reads from it too.
     */
    private DatabaseMoviePhotoData mMovies = new DatabaseMoviePhotoData();
    private ListView mLvMovies;
    private TextView mTvEmpty;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.listmovies);

        mLvMovies = (ListView) findViewById(R.id.list_movies);
        mTvEmpty = (TextView) findViewById(R.id.listmovies_empty);

        // The link's data goes to the player unchanged. This screen stays beneath the player, so
        // leaving the player shows the list, which onResume loads.
        if (MOVIE_ACTION_VIEW.equals(getIntent().getAction())) {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.setAction(MOVIE_ACTION_VIEW);
            intent.setData(getIntent().getData());
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is loaded here rather than in onCreate, so returning from the player or from
        // another screen always shows the current rows.
        loadMovies();
    }

    /**
     * Queries the movies table and binds it to the list.
     */
    private void loadMovies() {
        // The auto movie's title is bound as an argument, not written into the SQL. Under SQL
        // comparison rules, a row whose title is NULL also fails "title <> ?" and is not listed.
        Cursor cursor = getDatabase().query(
                DatabaseConnection.MOVIES_SCHEMA.getTableName(), null, "title <> ?",
                new String[] { AUTO_MOVIE_NAME }, null, null, "date_created desc");
        // The old content is released before the new cursor is set, so repeated resumes do not
        // pile up open results.
        mMovies.releaseMemory();
        mMovies.setContent(cursor);

        int count = mMovies.getNumberItems();
        // Three parallel lists are indexed by row. indexes is simply 0..count-1. uploadStatus is
        // true only when the column is exactly "1", so null, "0" or any other value counts as not
        // uploaded.
        ArrayList<String> thumbs = new ArrayList<String>();
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        ArrayList<Boolean> uploadStatus = new ArrayList<Boolean>();
        for (int i = 0; i < count; i++) {
            thumbs.add(CommonUtils.removeSecretKey(mMovies.getThumbUrl(i)));
            indexes.add(i);
            uploadStatus.add("1".equals(mMovies.getIsUploaded(i)));
        }
        mLvMovies.setAdapter(new ListMoviesAdapter(this, mMovies, thumbs, indexes, uploadStatus, this));
        // The empty label appears only when the query returns no rows, so a list that holds only
        // the auto movie still shows it.
        mTvEmpty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    private SQLiteDatabase getDatabase() {
        // Queries and deletes go through the one database that the service's connection holds.
        return PhotoMovieApplication.mPiCsService.getDatabaseConnection().getDatabase();
    }

    /**
     * Moves the shared cursor to the row, then reads the column as text, the _id column included.
     * A column missing from the table makes getColumnIndexOrThrow throw IllegalArgumentException.
     * Any code that relies on the cursor's position must move it again after this call.
     */
    private String getColumn(int position, String column) {
        Cursor cursor = (Cursor) mMovies.getContent();
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Plays the movie from its timeline file.
     */
    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // An empty title is sent when the row has none. The timeline path and edit id come
        // straight from their columns.
        intent.putExtra(Constants.KATAMARY_NAME, mMovies.getTitle(position, ""));
        intent.putExtra("time_line_path", getColumn(position, "file_path"));
        intent.putExtra("movie_uploaded", "1".equals(mMovies.getIsUploaded(position)));
        intent.putExtra("owner_name", mMovies.getUserId(position));
        intent.putExtra("description", mMovies.getDescription(position));
        intent.putExtra("movie_id", mMovies.getId(position));
        intent.putExtra("timelineThumb", mMovies.getThumbUrl(position));
        intent.putExtra("editID", getColumn(position, "edit_id"));
        intent.putExtra(Constants.FROM_UI_LIST_01, true);
        startActivity(intent);
    }

    /**
     * Asks before deleting the movie.
     */
    @Override
    public void onDeleteItem(final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_delete_timeline);
        ((TextView) dialog.findViewById(R.id.confirm_delete_movie_bold)).setText(mMovies.getTitle(position, ""));
        // Only this button deletes. The position was captured when the dialog opened, and the list
        // cannot change while the dialog is up.
        dialog.findViewById(R.id.confirm_delete_movie_onlylocal).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteMovie(position);
            }
        });
        dialog.findViewById(R.id.confirm_save_timeline_buttoncancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Deletes the movie's row, its timeline file and the file's copy under PICS_SDCARD_PATH.
     */
    private void deleteMovie(int position) {
        // The path and the id are read before the row is deleted, because the cursor is replaced
        // by the reload at the end.
        String timeLinePath = getColumn(position, "file_path");
        // The id is read as text and parsed, so a null or non-numeric _id would throw
        // NumberFormatException.
        long id = Long.parseLong(getColumn(position, "_id"));
        DatabaseConnection.MOVIES_SCHEMA.deleteById(getDatabase(), id);
        // A null or empty path skips the file step, so only the row goes.
        if (!TextUtils.isEmpty(timeLinePath)) {
            // The result of delete is ignored, so a file that is already gone is not an error.
            new File(timeLinePath).delete();
            String filesDir = getFilesDir().getAbsolutePath();
            // Only a path inside the app's files directory has a copy. For example, with filesDir
            // "/d/files" and the path "/d/files/t/a.xml", the substring after "/d/files/" is
            // "t/a.xml", which is appended to PICS_SDCARD_PATH. The separator in the test keeps a
            // sibling such as "/d/files2/a.xml" from matching.
            if (timeLinePath.startsWith(filesDir + File.separator)) {
                new File(Constants.PICS_SDCARD_PATH + timeLinePath.substring(filesDir.length() + 1)).delete();
            }
        }
        CommonUtils.logDebug(TAG, "Deleted movie " + id + " and " + timeLinePath);
        // The list is reloaded so the deleted row and the shifted positions are dropped from the
        // adapter.
        loadMovies();
    }

    @Override
    protected void onDestroy() {
        // The cursor is released before the base teardown runs.
        mMovies.releaseMemory();
        super.onDestroy();
    }

    @Override
    void releaseMemory() {
    }
}
