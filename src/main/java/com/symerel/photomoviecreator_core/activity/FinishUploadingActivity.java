/*
 * Marks the shared MovieUploader's upload as ended, then looks up the movie it reports in the
 * movies table to show that movie's title and thumbnail. When the row is found, the service
 * fetches the thumbnail asynchronously and Share is shown, passing the row's fields to
 * NotifyScreenActivity. When it is not found, the title stays empty and only OK is left. Both
 * buttons finish with RESULT_OK.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;

/**
 * Shown when an upload to the movie server has finished. It ends the upload and shows the
 * uploaded movie; Share opens NotifyScreenActivity with it, OK returns RESULT_OK.
 */
public class FinishUploadingActivity extends BaseActivity {

    /**
     * Movie id reported by the uploader; readMovie uses it to look up the row by content_id.
     */
    private String mMovieId;
    private String mTitle;
    private String mThumbnail;
    /**
     * May be null or empty, in which case the thumbnail request uses "public".
     */
    private String mPublicLevel;
    private String mTemplateThumbFrame;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share06);

        MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());
        // The upload is marked ended every time this screen opens, whether or not the movie row is
        // found.
        uploader.setEnd();
        mMovieId = uploader.getMovieId();
        // readMovie fills the four fields below; when it returns false they stay null.
        boolean found = readMovie();

        ((TextView) findViewById(R.id.sh_tv_movie_title)).setText(mTitle);
        final ImageView ivThumb = (ImageView) findViewById(R.id.sh_iv_movie_thumb);
        if (found) {
            // Asks for a 100 by 100 thumbnail.
            ImageOptions options = new ImageOptions();
            options.setThumb(true);
            options.setWidth(100);
            options.setHeight(100);
            options.setPulicLevel(TextUtils.isEmpty(mPublicLevel) ? "public" : mPublicLevel);
            PhotoMovieApplication.mPiCsService.getMovieThumbnailBitmap(mThumbnail, null, options,
                    new AsyncTaskListener() {

                        @Override
                        public void onNotify(Result result) {
                            // The callback's result is cast to Bitmap and set on the image view
                            // captured above.
                            ivThumb.setImageBitmap((Bitmap) result.getResult());
                        }
                    });
        }

        View btShare = findViewById(R.id.sh_btn_share);
        // Share needs the row's fields, so it is hidden when no row was found.
        btShare.setVisibility(found ? View.VISIBLE : View.GONE);
        btShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FinishUploadingActivity.this, NotifyScreenActivity.class);
                intent.putExtra("share_thumbnail", mThumbnail);
                intent.putExtra("share_name", mTitle);
                intent.putExtra("public", mPublicLevel);
                intent.putExtra("movie_id", mMovieId);
                intent.putExtra("TemplateThumbnailFrame", mTemplateThumbFrame);
                intent.putExtra(Constants.IS_FRIEND_MOVIE, false);
                startActivity(intent);
                // Share and OK both set RESULT_OK, so the caller sees the same result whichever
                // button was used.
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.sh_btn_OK).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Reads the uploaded movie's row, which carries the server's movie id as its content id.
     * 
     * @return whether the row was found
     */
    private boolean readMovie() {
        // A null or empty id skips the query and returns false.
        if (TextUtils.isEmpty(mMovieId)) {
            return false;
        }
        // The movie id is passed as a bound argument to the "content_id = ?" selection.
        Cursor cursor = PhotoMovieApplication.mPiCsService.getDatabaseConnection().getDatabase().query(DatabaseConnection.MOVIES_SCHEMA.getTableName(),
                null, "content_id = ?", new String[] { mMovieId }, null, null, null);
        // Only the first matching row is read.
        boolean found = cursor.moveToFirst();
        if (found) {
            mTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            mThumbnail = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url"));
            mPublicLevel = cursor.getString(cursor.getColumnIndexOrThrow("public_level"));
            mTemplateThumbFrame = cursor.getString(cursor.getColumnIndexOrThrow("template_thumb_frame_path"));
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
        return found;
    }

    @Override
    void releaseMemory() {
    }
}
