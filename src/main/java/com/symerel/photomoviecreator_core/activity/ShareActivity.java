/*
 * Shows a finished movie's thumbnail and title and lets the user send it to Facebook, mixi or a
 * server, or return to the main screen with its title (Save). Each share action may first ask for
 * confirmation when the music type is 0, then either starts a login activity or goes straight to
 * checkCurrentUploading. When a login activity for result returns OK, onActivityResult maps its
 * request code back to the same save/share type. checkCurrentUploading hands that type to the
 * shared MovieUploader singleton, starting it or asking to replace a running upload;
 * startUploading then resets progress and returns to MainActivity. State also passes through
 * static fields on PlayerActivity, Constants and UploadFrameView.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.UploadFrameView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Movie share screen.
 */
@SuppressWarnings("deprecation")
public class ShareActivity extends BaseActivity {

    /**
     * Facebook login request code.
     */
    private static final int FACEBOOK_LOGIN_REQUEST = 10;
    /**
     * Facebook login request code for server upload.
     */
    private static final int FACEBOOK_LOGIN_SERVER_REQUEST = 11;
    /**
     * Mixi login request code.
     */
    private static final int MIXI_LOGIN_REQUEST = 12;

    /**
     * Tag for logging.
     */
    private static final String TAG = "ShareActivity";

    /**
     * Timeline thumbnail.
     */
    private ImageView mIvThumbnail;
    /**
     * Movie name.
     */
    private TextView mTvMovieName;
    /**
     * Login info of facebook user.
     */
    private Account mFacebookAccount;
    /**
     * Login info of mixi user.
     */
    private Account mMixiAccount;
    /**
     * Music type of the movie.
     */
    private int mMusicType;
    
    /**
     * Spinner shown while the thumbnail loads; the thumbnail callback hides it whether or not the
     * load failed.
     */
    private ProgressBar mWaitingView = null;
    
    /**
     * Snapshot taken once in initialize; onClickServer reads it to decide whether a Facebook token
     * is required before a server upload.
     */
    private boolean mHasLocalPhoto;

    /**
     * On Create function for Activity.
     * 
     * @param savedInstanceState : Bundle
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.logError(TAG, "[onCreate] starts...");
        // Static flag set on PlayerActivity before any view work; it stays set after this screen
        // is gone.
        PlayerActivity.mIsFromEditMode = true;        
        // requestFeature
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set Content View
        setContentView(R.layout.share01);
        // add controls
        mIvThumbnail = (ImageView) findViewById(R.id.sh_iv_timeline_thumbnail);
        mTvMovieName = (TextView) findViewById(R.id.sh_tv_movie_name);
        // get controls
        LinearLayout llFacebook = (LinearLayout) findViewById(R.id.sh_ll_facebook);
        LinearLayout llMixi = (LinearLayout) findViewById(R.id.sh_ll_mixi);
        LinearLayout llServer = (LinearLayout) findViewById(R.id.sh_ll_server);
        LinearLayout llSave = (LinearLayout) findViewById(R.id.sh_ll_save);

        ImageView ivFacebook = (ImageView) findViewById(R.id.sh_iv_facebook);
        ImageView ivMixi = (ImageView) findViewById(R.id.sh_iv_mixi);
        ImageView ivServer = (ImageView) findViewById(R.id.sh_iv_server);
        ImageView ivSave = (ImageView) findViewById(R.id.sh_iv_save);
        mWaitingView = (ProgressBar) findViewById(R.id.waitingView);
        View vFacebook_Mixi = findViewById(R.id.v_share_01_facebook_mixi);
        View vMixi_LocalSave = findViewById(R.id.v_share_01_mixi_localsave);
        // check for hidding facebook :
        if (!PreferenceUtils.getFaceBookSetting(this).equalsIgnoreCase("true")) {
            llFacebook.setVisibility(View.GONE);
            vFacebook_Mixi.setVisibility(View.GONE);
        }
        // Same rule for mixi: the row and the divider after it are hidden as a pair.
        if (!PreferenceUtils.getMixiSetting(this).equalsIgnoreCase("true")) {
            llMixi.setVisibility(View.GONE);
            vMixi_LocalSave.setVisibility(View.GONE);
        }
        // A friend's movie hides both social rows whatever the settings say; the server and save
        // rows stay visible.
        boolean isFriendMovie = getIntent().getBooleanExtra(Constants.IS_FRIEND_MOVIE, false);
        if (isFriendMovie) {
            llFacebook.setVisibility(View.GONE);
            vFacebook_Mixi.setVisibility(View.GONE);
            llMixi.setVisibility(View.GONE);
            vMixi_LocalSave.setVisibility(View.GONE);
        }
        // add event listeners
        llFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFacebook();
            }
        });

        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFacebook();
            }
        });

        llMixi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMixi();
            }
        });

        ivMixi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMixi();
            }
        });

        llServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickServer();
            }
        });

        ivServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickServer();
            }
        });

        llSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });

        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSave();
            }
        });
        // Must run after the findViewById calls above, because initialize writes to mTvMovieName,
        // mIvThumbnail and mWaitingView.
        initialize();

    }

    /**
     * initialize the view for the first time.
     * 
     * @return : void
     */
    private void initialize() {
    	mHasLocalPhoto = PhotoMovieApplication.mPiCsService.hasPicasaPhotos();
    	
        // Defaults to 1 when the extra is absent; only the value 0 makes the share handlers show
        // the confirmation dialog first.
        int musicType = getIntent().getIntExtra("Movie_music_type", 1);
        
        String movieThumb = getIntent().getStringExtra("share_thumbnail");
        
        String publicLevel = getIntent().getStringExtra("public");
        String movieTitle = getIntent().getStringExtra("share_name");
        
        // Get thumbnail template image
        String templateThumbFrame = getIntent().getStringExtra("TemplateThumbnailFrame");
        Drawable templateThumbFrameDrawable;
        try {
            // The frame image is read from the ThumbnailFrame asset folder by the name passed in
            // the intent; an IOException skips the frame, shows a toast and lets the rest of
            // initialize carry on.
            InputStream templateThumbFrameStream = this.getAssets()
                    .open("ThumbnailFrame/" + templateThumbFrame);
            templateThumbFrameDrawable = Drawable.createFromStream(templateThumbFrameStream, "");
            // The stream is closed only on the success path; a failure inside the try jumps to the
            // catch.
            templateThumbFrameStream.close();
            
            ImageView templateThumbIv = (ImageView)findViewById(R.id.iv_share_templateThumb);
            
            templateThumbIv.setBackgroundDrawable(templateThumbFrameDrawable);
        } catch (IOException e) {
            showToastMessage(R.string.MSGC_002);
            CommonUtils.logError("EditTitleActivity", "Can't get template thumbnail frame in Asset folder");
        }
        
        mTvMovieName.setText(movieTitle);
        mMusicType = musicType;
        // Both accounts are read once here; the click handlers treat a null account or an empty
        // token as logged out and open a login screen.
        mFacebookAccount = PreferenceUtils.getFacebookAccount(this);
        mMixiAccount = PreferenceUtils.getMixiAccount(getBaseContext());
        ImageOptions options = new ImageOptions();
        options.setThumb(true);
        options.setWidth(100);
        options.setHeight(100);
        // An empty or missing "public" extra falls back to "public" (for example, null gives
        // "public", "friends" stays "friends").
        if (!TextUtils.isEmpty(publicLevel)) {
            options.setPulicLevel(publicLevel);
        } else {
            options.setPulicLevel("public");
        }
        String originalImage = this.getIntent().getStringExtra("ORIGINAL_IMAGE");
        // Loads asynchronously; the listener runs later, so the spinner and thumbnail are updated
        // after initialize has returned.
        PhotoMovieApplication.mPiCsService.getMovieThumbnailBitmap(movieThumb, 
        		originalImage, options, new AsyncTaskListener() {
            @Override
            public void onNotify(final Result result) {
                mWaitingView.setVisibility(View.GONE);
                // On error the message is toasted, but the result is still cast and set, so a null
                // bitmap clears the thumbnail view.
                if (result.getError() != null) {
                    showToastMessage(result.getError().getMessage());
                }
                Bitmap bitmap = (Bitmap) result.getResult();
                mIvThumbnail.setImageBitmap(bitmap);
            }
        });
        
        // Don't support mixi and facebook for free version
        if(PreferenceUtils.isFreeVersion(this)){
            FrameLayout introFrame = (FrameLayout) (findViewById(R.id.edit_theme02_fr_Introduction));
            introFrame.setVisibility(View.VISIBLE);
            
            ImageView ivwToFullVersionLink = (ImageView) findViewById(R.id.share01_to_full_version_link);
            ivwToFullVersionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open URL intro full version in market
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.symerel.photomoviecreator"));
                    // Opens the store page for the full version through an ACTION_VIEW intent.
                    startActivity(browserIntent);
                }
            });
            
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootLinearLayout);
            rootLayout.setVisibility(View.GONE);
        }

    }

    /**
     * onClickFacebook.
     * 
     * @return : void
     */
    private void onClickFacebook() {
    	// Check internet connection
    	if(!isNetworkConnected()) {
    		// Without a connection the tap does nothing more here; no login screen opens and no
    		// upload starts.
    		return;
    	}
    	
    	// Music type 0 asks for confirmation first; the positive button then runs the same
    	// login-or-upload choice as the else branch below.
    	if(mMusicType == 0) {
    	    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setMessage(R.string.UI_MSG_02_4);
            confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {					
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No account or a blank token means Facebook login first; a RESULT_OK under
                    // FACEBOOK_LOGIN_REQUEST later continues in onActivityResult as type 1.
                    if (mFacebookAccount == null || TextUtils.isEmpty(mFacebookAccount.getToken())) {
                        Intent intent = new Intent(ShareActivity.this, FaceBookLoginActivity.class);
                        intent.putExtra("URL", "https://graph.facebook.com/oauth/authorize?"
                            + "type=user_agent&display=touch"
                            + "&scope=offline_access,user_photos,user_about_me,publish_stream,read_stream"
                            + "&client_id=" 
                            + "YOUR_FACEBOOK_APP_ID"
                            + "&redirect_uri=fbconnect://success");
                        startActivityForResult(intent, FACEBOOK_LOGIN_REQUEST);
                    } else {
                        // Already logged in: go straight to the upload check with type 1
                        // (Facebook).
                        checkCurrentUploading(1);
                    }
                }});
            confirmDialog.show(); 
    	} else {
    	    if (mFacebookAccount == null || TextUtils.isEmpty(mFacebookAccount.getToken())) {
                Intent intent = new Intent(ShareActivity.this, FaceBookLoginActivity.class);
                intent.putExtra("URL", "https://graph.facebook.com/oauth/authorize?"
                    + "type=user_agent&display=touch"
                    + "&scope=offline_access,user_photos,user_about_me,publish_stream,read_stream"
                    + "&client_id=" 
                    + "YOUR_FACEBOOK_APP_ID"
                    + "&redirect_uri=fbconnect://success");
                ShareActivity.this.startActivityForResult(intent, FACEBOOK_LOGIN_REQUEST);
            } else {
                checkCurrentUploading(1);
            }
    	}
    }

    /**
     * onClickMixi.
     * 
     * @return : void
     */
    private void onClickMixi() {
         // Mixi follows the same pattern as Facebook, using type 2 and MIXI_LOGIN_REQUEST.
         if(mMusicType == 0) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setMessage(R.string.UI_MSG_02_4);
            confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {               
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // In the confirmed path the uploader's background music is reset to its
                    // default before the login or upload goes ahead.
                    MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());
                    uploader.resetToDefaultBGM();
                    if (mMixiAccount == null || TextUtils.isEmpty(mMixiAccount.getToken())) {
                        Intent intent = new Intent(ShareActivity.this, MixiLoginActivity.class);
                        ShareActivity.this.startActivityForResult(intent, MIXI_LOGIN_REQUEST);
                    } else {
                        checkCurrentUploading(2);
                    }
                }});
            confirmDialog.show(); 
        } else {
            if (mMixiAccount == null || TextUtils.isEmpty(mMixiAccount.getToken())) {
                Intent intent = new Intent(ShareActivity.this, MixiLoginActivity.class);
                ShareActivity.this.startActivityForResult(intent, MIXI_LOGIN_REQUEST);
            } else {
                checkCurrentUploading(2);
            }
        }
    }

    /**
     * onClickServer.
     * 
     * @return : void
     */
    private void onClickServer() {
        // Server upload uses type 0; the Facebook login it may need is tagged
        // FACEBOOK_LOGIN_SERVER_REQUEST so the result resumes as a server upload, not a Facebook
        // one.
        if(mMusicType == 0) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setMessage(R.string.UI_MSG_02_4);
            confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {               
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without local photos the server upload starts at once; with them, a valid
                    // Facebook token is required first.
                    if (!mHasLocalPhoto) {
                        checkCurrentUploading(0);                 
                    } else if (mFacebookAccount == null || TextUtils.isEmpty(mFacebookAccount.getToken())) {
                        Intent intent = new Intent(ShareActivity.this, FaceBookLoginActivity.class);
                        intent.putExtra("URL",
                            "https://graph.facebook.com/oauth/authorize?"
                            + "type=user_agent&display=touch"
                            + "&scope=offline_access,user_photos,user_about_me,publish_stream,read_stream"
                            + "&client_id="
                            + "YOUR_FACEBOOK_APP_ID"
                            + "&redirect_uri=fbconnect://success");
                        startActivityForResult(intent, FACEBOOK_LOGIN_SERVER_REQUEST);
                    } else {
                        checkCurrentUploading(0);                 
                    }            
                }});
            confirmDialog.show(); 
        } else {
            if (!mHasLocalPhoto)
                checkCurrentUploading(0);                        
            else if (mFacebookAccount == null || TextUtils.isEmpty(mFacebookAccount.getToken())) {
                Intent intent = new Intent(ShareActivity.this, FaceBookLoginActivity.class);
                intent.putExtra(
                        "URL",
                        "https://graph.facebook.com/oauth/authorize?"
                        + "type=user_agent&display=touch"
                        + "&scope=offline_access,user_photos,user_about_me,publish_stream,read_stream"
                        + "&client_id=" + "YOUR_FACEBOOK_APP_ID"
                        + "&redirect_uri=fbconnect://success");
                startActivityForResult(intent, FACEBOOK_LOGIN_SERVER_REQUEST);
            } else {
                checkCurrentUploading(0);                 
            }

        }
    	
    }

    /**
     * onClickSave.
     * 
     * @return : void
     */
    private void onClickSave() {
        // Save does not use the uploader: it sets the two static Constants fields so MainActivity
        // can see that the user came from here and with which title.
        String movieTitle = getIntent().getStringExtra("share_name");
        
        Constants.FLAG_IS_RETURN_FROM_SHARE_ACTIVITY = true;
        Constants.RETURN_FROM_SHARE_ACTIVITY_MOVIE_TITLE = movieTitle;
        Intent intent = new Intent(ShareActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity and
        // reuses that instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * on Activity Result.
     * 
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     * @return void
     */
    @Override
    protected final void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Check which request we're responding to
        if (resultCode == RESULT_OK) {
            // Only RESULT_OK continues; a cancelled or failed login leaves everything as it was
            // and uploads nothing. Each login request code maps to its type: Facebook 1, server 0,
            // mixi 2.
            if (requestCode == FACEBOOK_LOGIN_REQUEST) {
                checkCurrentUploading(1);
            } else if (requestCode == FACEBOOK_LOGIN_SERVER_REQUEST) {
                checkCurrentUploading(0);
            } else if (requestCode == MIXI_LOGIN_REQUEST) {
                checkCurrentUploading(2);
            }
        }
    }
    
    /**
     * The type is 0 for server, 1 for Facebook and 2 for mixi. If the singleton uploader is idle
     * or cancelled it gets the type and is started here; otherwise the user is asked whether to
     * replace the running upload.
     */
    private void checkCurrentUploading(final int saveShareType) {
        final MovieUploader uploader = MovieUploader.getInstance(
                getApplicationContext());
        if (!uploader.isRunning() || uploader.isCanceled()) {
            uploader.setSaveShareType(saveShareType);
            uploader.start();
            startUploading(uploader);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog title comes from the movie the uploader is currently holding, so the user
            // sees which upload would be replaced.
            builder.setTitle(uploader.getMovie().getTitle());
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(R.string.string_167);
            builder.setPositiveButton(R.string.string_21,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                            // On confirm the new type is set before stop(true), and startUploading
                            // follows without a call to start() on this path.
                            uploader.setSaveShareType(saveShareType);
                            uploader.stop(true);
                            startUploading(uploader);
                        }
                    }
            );
            // Cancel closes the dialog and leaves the running upload untouched; this screen stays
            // open.
            builder.setNegativeButton(R.string.string_22, 
                    new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog,
                        final int whichButton) {
                    // User clicked Cancel button.
                }
            });
            builder.show();
        }
    }
    
    private void startUploading(final MovieUploader uploader) {
        // -1 resets the shared progress value on UploadFrameView before the new upload reports
        // anything.
        UploadFrameView.mUploadPercent = -1;
        // A registered listener is told about the new upload at once with 0, 10L and true, so it
        // can update before the first real progress report.
        if (uploader.mUploadListener != null) {
            // Registered a listener
            uploader.mUploadListener.onItemPostUpload(
                    0,
                    10L, 
                    true);
        }

        // The toast is shown before leaving, and MainActivity is brought back with the same flags
        // as in onClickSave.
        Toast.makeText(this,
                R.string.string_151, Toast.LENGTH_LONG).show();
        // Go back to the main screen
        Intent intent = new Intent(ShareActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

	/**
	 * override onKeyDown.
	 * 
	 * @param keyCode keyCode
	 * @param event KeyEvent
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    // Back clears the uploader's saved timeline data before normal back handling; other keys
	    // pass straight to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        MovieUploader.getInstance(getApplicationContext())
	            .clearSavedTimelineData();
	    }
	    return super.onKeyDown(keyCode, event);
	}
    /**
     * Nothing is held here that needs releasing, so the override is empty.
     */
    @Override
    void releaseMemory() {
    }
}
