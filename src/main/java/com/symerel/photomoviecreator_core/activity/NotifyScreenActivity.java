/*
 * Shows a share screen for a finished movie. onCreate hides share rows based on saved preferences
 * and the friend-movie flag, and connects each row and its icon to a click handler. initialize()
 * then reads the movie's title, id, thumbnail path and privacy level from the launching intent. It
 * loads the thumbnail frame from the assets folder and requests the movie thumbnail asynchronously
 * through the application's mPiCsService. The mail action lists the installed message/rfc822 send
 * handlers without the Bluetooth ones, then launches the only one directly or lets the user pick
 * one in a dialog backed by MailerAdapter.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class NotifyScreenActivity extends BaseActivity {

    private ImageView mIvThumbnail;
    private TextView mTvMovieName, mTvMovieLink;
    /**
     * Taken from the "share_thumbnail" extra and passed to the thumbnail request in initialize().
     */
    private String mThumbnailPath;
    /**
     * Taken from the "movie_id" extra; onClickMail does nothing while it is empty, and startEmail
     * appends it to the link sent in the mail body.
     */
    private String mMovieId;

    /**
     * Spinner shown while the thumbnail loads; the thumbnail callback hides it whether or not an
     * error came back.
     */
    private ProgressBar mWaitingView = null;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set Share08 content view
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share08);

        // Set is from edit mode flag
        PlayerActivity.mIsFromEditMode = true;

        // Init view
        mIvThumbnail = (ImageView) findViewById(R.id.sh_iv_timeline_thumbnail);
        mTvMovieName = (TextView) findViewById(R.id.sh_tv_movie_name);
        mTvMovieLink = (TextView) findViewById(R.id.sh_tv_movie_link);
        final LinearLayout llTwitter = (LinearLayout) findViewById(R.id.sh_ll_twitter);
        final LinearLayout llFacebook = (LinearLayout) findViewById(R.id.sh_ll_facebook);
        final LinearLayout llMixi = (LinearLayout) findViewById(R.id.sh_ll_mixi);
        final LinearLayout llMail = (LinearLayout) findViewById(R.id.sh_ll_mail);

        // Init image view
        final ImageView ivTwitter = (ImageView) findViewById(R.id.sh_iv_twitter);
        final ImageView ivFacebook = (ImageView) findViewById(R.id.sh_iv_facebook);
        final ImageView ivMixi = (ImageView) findViewById(R.id.sh_iv_mixi);
        final ImageView ivMail = (ImageView) findViewById(R.id.sh_iv_mail);

        // Init text view
        final TextView vTwitter_Facebook = (TextView) findViewById(R.id.v_twitter_facebook);
        final TextView vFacebook_mixiVoice = (TextView) findViewById(R.id.v_facebook_mixivoice);
        final TextView vMixiVoice_Mail = (TextView) findViewById(R.id.v_mixiVoice_mail);
        
        mWaitingView = (ProgressBar) findViewById(R.id.notify_waitingView);

		// Check whether the share setting is enabled
		if (!PreferenceUtils.getFaceBookSetting(this).equalsIgnoreCase(
				"true")) {
			// Any preference value other than "true" (case-insensitive) hides the row together
			// with the separator view next to it.
			llFacebook.setVisibility(View.GONE);
			vTwitter_Facebook.setVisibility(View.GONE);

		}

		if (!PreferenceUtils.getMixiSetting(this).equalsIgnoreCase("true")) {
			llMixi.setVisibility(View.GONE);
			vFacebook_mixiVoice.setVisibility(View.GONE);

		}

		if (!PreferenceUtils.getMailSetting(this).equalsIgnoreCase("true")) {
			llMail.setVisibility(View.GONE);
			vMixiVoice_Mail.setVisibility(View.GONE);

		}
		// These four views are hidden after the preference checks, so the Twitter and Facebook
		// rows stay hidden whatever the settings say, and both separators before mixi and mail are
		// hidden too.
		llTwitter.setVisibility(View.GONE);
		llFacebook.setVisibility(View.GONE);
		vMixiVoice_Mail.setVisibility(View.GONE);
		vFacebook_mixiVoice.setVisibility(View.GONE);

		/*
		 * Hide the social share options for a friend's movie
		 */
		boolean isFriendMovie = getIntent().getBooleanExtra(
				Constants.IS_FRIEND_MOVIE, false);

		// A friend's movie hides Facebook, mixi and Twitter; the mail row is left as its
		// preference set it.
		if (isFriendMovie) {

			llFacebook.setVisibility(View.GONE);
			vTwitter_Facebook.setVisibility(View.GONE);

			llMixi.setVisibility(View.GONE);
			vFacebook_mixiVoice.setVisibility(View.GONE);

			llTwitter.setVisibility(View.GONE);
		}

        // Init onClick event
        llTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTwitter();
            }

        });
        // The row and its icon call the same handler, so a tap on either does the same thing.
        ivTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTwitter();
            }

        });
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
        llMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMail();
            }

        });
        ivMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMail();
            }

        });

        // Initialize share screen data
        initialize();
    }

    /**
     * Initialize share screen data
     */
    private void initialize() {
        // Without extras nothing is loaded: the name, link and thumbnail stay as the layout set
        // them, and the progress bar keeps showing because no thumbnail request is made.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Get thumbnail path
            mThumbnailPath = extras.getString("share_thumbnail");

            /**
             * Extract information of the movie
             */

            String movieTitle = extras.getString("share_name");
            String publicLevel = extras.getString("public");
            mMovieId = extras.getString("movie_id");
            mTvMovieName.setText(movieTitle);
            // The shown link is the fixed base address followed by the raw id; an id of 42 ends it
            // with id=42, and a missing id appends the text null; startEmail builds the same
            // string.
            String movieLink = "http://movies.example/?id=" + mMovieId;
            mTvMovieLink.setText(movieLink);

            // Set the template frame
            String templateThumbFrame = getIntent().getStringExtra(
                    "TemplateThumbnailFrame");

            ImageView templateThumbIv = null;

            try {
                // The frame file name comes from the "TemplateThumbnailFrame" extra and is looked
                // up under ThumbnailFrame/ in the assets; a missing file lands in the catch, which
                // shows MSGC_002 and leaves the frame background unset.
                InputStream templateThumbFrameStream = getAssets().open(
                        "ThumbnailFrame/" + templateThumbFrame);
                Drawable templateThumbFrameDrawable = Drawable.createFromStream(
                        templateThumbFrameStream, "");
                templateThumbFrameStream.close();

                templateThumbIv = (ImageView) findViewById(R.id.iv_share08_templateThumb);
                templateThumbIv
                        .setBackgroundDrawable(templateThumbFrameDrawable);

            } catch (IOException e) {
                showToastMessage(R.string.MSGC_002);
                CommonUtils.logError("EditTitleActivity",
                        "Can't get template thumbnail frame in Asset folder");
            }

            // Set image options
            ImageOptions options = new ImageOptions();
            options.setThumb(true);
            options.setWidth(100);
            options.setHeight(100);

            // An empty or missing "public" extra falls back to the "public" level, so either
            // branch gives the request a privacy level.
            if (TextUtils.isEmpty(publicLevel)) {
                options.setPulicLevel("public");

            } else {
                options.setPulicLevel(publicLevel);
            }

            // Get original image
            String originalImage = getIntent().getStringExtra("ORIGINAL_IMAGE");

            // Get movie thumbnail
            PhotoMovieApplication.mPiCsService.getMovieThumbnailBitmap(
                    mThumbnailPath, originalImage, options, new AsyncTaskListener() {

                        @Override
                        public void onNotify(Result result) {
                        	// Hidden first, so the spinner goes away on both success and error.
                        	mWaitingView.setVisibility(View.GONE);
                            // Check if the result has error or not
                            if (result.getError() != null) {
                                // After an error toast the code still casts the result and sets it
                                // on the image view.
                                showToastMessage(result.getError().getMessage());
                            }

                            Bitmap bitmap = (Bitmap) result.getResult();
                            mIvThumbnail.setImageBitmap(bitmap);
                        }
                    });
        }
    }

    private void onClickTwitter() {
    }

    private void onClickFacebook() {
    }

    private void onClickMixi() {
    }

    private void onClickMail() {

        // Nothing happens without a movie id, because the mail body is built from it.
        if (!TextUtils.isEmpty(mMovieId)) {

            final Intent intentSendmail = new Intent(Intent.ACTION_SEND);
            intentSendmail.setType("message/rfc822");
            final PackageManager pm = getPackageManager();
            // Finds activities that handle ACTION_SEND for message/rfc822 and support the default
            // category.
            final List emailers = pm.queryIntentActivities(intentSendmail, PackageManager.MATCH_DEFAULT_ONLY);
            if (emailers != null) {
                // Drops entries whose activity class name contains "Bluetooth"; i steps back after
                // each removal so the element shifted into slot i is checked too. With [A,
                // Bluetooth1, Bluetooth2, B], removing index 1 moves Bluetooth2 to index 1, and
                // i-- makes the next pass check it.
                for (int i = 0; i < emailers.size(); i++) {
                    ResolveInfo removeResolveInfo = (ResolveInfo) emailers.get(i);
                    if (removeResolveInfo.activityInfo.name.contains("Bluetooth")) {
                        emailers.remove(i);
                        i--;
                    }
                }
            }

            // There are no emailers
            if (emailers.size() == 0) {
                // No handler is left, so MSG_012 is shown and nothing opens.
                showToastMessage(getText(R.string.MSG_012));

            } else if (emailers.size() == 1) {
            	// Exactly one handler: launch it at once without a chooser.
            	startEmail(intentSendmail,
            			((ResolveInfo) emailers.get(0)).activityInfo.packageName,
            			((ResolveInfo) emailers.get(0)).activityInfo.name);
            	
            } else {
                // Create pop up dialog
                String[] emailerNames = new String[emailers.size()];
                // Each label is the handler's application label, filled in list order, so dialog
                // row i matches emailers index i; the item click relies on this.
                for (int i = 0; i < emailers.size(); i++) {
                    emailerNames[i] = ((ResolveInfo) emailers.get(i)).activityInfo.applicationInfo.loadLabel(pm).toString();
                }

                final Dialog dialog = new Dialog(this);
                dialog.setTitle("Send mail...");

                dialog.setContentView(R.layout.mail_chooser);
                final ListView listView = (ListView) dialog.findViewById(R.id.list_email);

                // The adapter inflates its rows from the base context, while the dialog itself is
                // built on the activity.
                listView.setAdapter(new MailerAdapter(emailerNames, getBaseContext()));
                listView.setDividerHeight(0);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                        // pos indexes emailers directly because emailerNames was filled in the
                        // same order.
                        ResolveInfo removesolveInfo = (ResolveInfo) emailers.get(pos);
                        startEmail(intentSendmail,
                                removesolveInfo.activityInfo.packageName, removesolveInfo.activityInfo.name);
                        // Dismisses the chooser once the mail app has been started.
                        dialog.cancel();
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                });

                // The layout's cancel button only dismisses the chooser without sending.
                Button btCacel = (Button) dialog.findViewById(R.id.mail_chooser_buttoncancel);
                btCacel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        }
    }

    private void startEmail(Intent intentSendmail, String packageName, String name) {

        // The same link shown on screen, rebuilt from mMovieId.
        String movieLink = "http://movies.example/?id=" + mMovieId;

        // Set the mail source
        intentSendmail.putExtra(Intent.EXTRA_TEXT, movieLink);
        intentSendmail.putExtra(Intent.EXTRA_SUBJECT, "");

        // setFlags replaces any flags on the intent used for the query, and the LAUNCHER category
        // is added to it; setComponent then pins it to the chosen handler's package and activity
        // class.
        intentSendmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentSendmail.addCategory(Intent.CATEGORY_LAUNCHER);

        // Set the component of the mail
        intentSendmail.setComponent(new ComponentName(packageName, name));

        // Any exception while starting is logged and reported with the same MSG_012 toast used
        // when no handler exists.
        try {
            startActivity(intentSendmail);
        } catch (Exception e) {
            CommonUtils.logError("NotifyScreenActivity", "There is an error happens when start mail...");
            showToastMessage(getText(R.string.MSG_012));
        }
    }

	/**
	 * Adapter over the handler labels for the chooser list; getItem returns null, so the item
	 * click looks up the handler by position instead.
	 */
	class MailerAdapter extends BaseAdapter {

		LayoutInflater inflater;
		Context mContext;
		String[] mEmailerNames;

		public MailerAdapter(final String[] emailerNames, final Context context) {
			mContext = context;
			mEmailerNames = emailerNames;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Holds a row's views in the view tag, so a recycled row does not have to look them up
		 * again.
		 */
		class ViewHolder {
			TextView mtvEmailName;
			View mDivider;
		}

		@Override
		public int getCount() {
			return mEmailerNames.length;
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			ViewHolder viewHolder;
			View view = convertView;
			// A recycled row already carries the ViewHolder that the else branch stored in its
			// tag.
			if (view != null) {
				viewHolder = (ViewHolder) view.getTag();
			} else {
				viewHolder = new ViewHolder();
				view = inflater.inflate(R.layout.mail_chooser_item, null);
				viewHolder.mtvEmailName = (TextView) view
						.findViewById(R.id.mail_chooser_item_name);
				viewHolder.mDivider = view
						.findViewById(R.id.mail_chooser_item_devider);
				view.setTag(viewHolder);
			}

			viewHolder.mtvEmailName.setText(mEmailerNames[position]);
			// The last row hides its divider, and every other row sets it visible again because a
			// recycled view may still have it hidden. With 3 names, position 2 hides it and
			// positions 0 and 1 show it.
			if (position == getCount() - 1) {
				viewHolder.mDivider.setVisibility(View.GONE);
			} else {
				viewHolder.mDivider.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

    @Override
    void releaseMemory() {
    }

}
