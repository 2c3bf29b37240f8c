package com.symerel.photomoviecreator_core.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is to play the movie.
 */
public class PlayerActivity extends BaseActivity implements RenderingEngine.RenderingEngineListener {

	private static final String LOG_TAG = "PlayerActivity";

	/**
	 * Message code handled by mHandler. WAIT_UNLOCK_SCREEN is its delay in milliseconds.
	 */
	private static final int UNLOCK_SCREEN = 0;
	private static final int WAIT_UNLOCK_SCREEN = 700;

	/**
	 * Indicate come back from edit mode or not
	 */
	public static boolean mIsFromEditMode = true;

	/**
	 * The main FrameLayout of the player
	 */
	private FrameLayout mMainLayout;

	/**
	 * The FrameLayout contains a movie view
	 */
	private FrameLayout mMovieLayout;

	/**
	 * The LinearLayout contains a progress bar and some text message
	 */
	private LinearLayout mProgressBar;

	/**
	 * The RenderingEngine that renders and plays the movie
	 */
	private RenderingEngine mRenderingEngine;

	/**
	 * Database of photo movie
	 */
	private DatabaseMoviePhotoData mItems;

	/**
	 * Name of movie
	 */
	private String mKatamaryName;

	/**
	 * The BroadcastReceiver to receive the message that movie photos are ready
	 */
	private PlayerReceiver mReceiver;

	/**
	 * Handler to receive message and process relative to that message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UNLOCK_SCREEN:
				if (mIsWaitUnlockScreen) {
					if (!mIsConfirmResume) {
						showDialogConfirmResume();
					}
					mRenderingEngine.hideLayout(false);
					mIsWaitUnlockScreen = false;
				}
				break;
			default:
				break;
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		CommonUtils.logError(LOG_TAG, "[onCreate]");
		super.onCreate(savedInstanceState);
		// finish() does not end onCreate. The layout and all three receivers are still set up
		// below, and onDestroy unregisters them.
		if (MainActivity.isIsClickBackKeyAlsoTapOnAutoMovie()) {
			CommonUtils.logDebug(LOG_TAG, "[onCreate]: Because MainActivity is clicked back key but also tap on Auto movie then PlayerActivity will finish.");
			finish();
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.player);

		// Init parameters for activity
		mMainLayout = (FrameLayout) findViewById(R.id.player_mainlayout);
		mMovieLayout = (FrameLayout) findViewById(R.id.player_movie);
		mProgressBar = (LinearLayout) findViewById(R.id.player_progressbar);
		mTitleSlideShow = (TextView) findViewById(R.id.player_slideshowtitle);
		mOwnerSlideShow = (TextView) findViewById(R.id.player_owner);
		mFrPlayerFrame = (FrameLayout) findViewById(R.id.fr_player_frame);

		// Receive parameters from other activity
		Intent intent = getIntent();

		if ("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW".equals(intent.getAction())) {
			Uri uri = intent.getData();
			String contentID = null;
			if (uri.toString().startsWith("photomoviecreator://?id=")) {
				contentID = uri.toString().substring("photomoviecreator://?id=".length());
			}
			if (TextUtils.isEmpty(contentID)) {
				showToastMessage(getText(R.string.MSG_013));
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
				return;
			}
			final String tempContentID = contentID;
			PhotoMovieApplication.mPiCsService.getMovieFromSNS(contentID, new AsyncTaskListener() {
				public void onNotify(final Result result) {
					if (result.getResult() != null) {
						Movie movie = (Movie) result.getResult();
						mKatamaryName = movie.getTitle();
						// Titles longer than 20 characters keep only their first 20, e.g. a
						// 25-character title drops its last 5.
						if (mKatamaryName.length() > 20) {
							mKatamaryName = mKatamaryName.substring(0, 20);
						}
						mTitleSlideShow.setText(mKatamaryName);
						String ownerName = "";
						if (movie.getOwner() != null) {
							ownerName = movie.getOwner().getName();
						}
						startFromTimeLine(movie.getTimeLineContent(), movie.getDescription(), true, ownerName, tempContentID);
					} else {
						com.symerel.photomoviecreator_core.models.Error error = result.getError();
						if (error != null) {
							showToastMessage(error.getMessage());
							if (mProgressBar != null) {
								mProgressBar.setVisibility(View.GONE);
							}
						}
					}
				};
			});
		} else {
			mKatamaryName = intent.getStringExtra(Constants.KATAMARY_NAME);
			if (mKatamaryName.length() > 20) {
				mKatamaryName = mKatamaryName.substring(0, 20);
			}

			// Without a timeline path no engine is built here. PlayerReceiver builds it once
			// MOVIE_PHOTO_ACTION arrives.
			String timeLimePath = intent.getStringExtra("time_line_path");
			if (!TextUtils.isEmpty(timeLimePath)) {
				boolean isUploaded = intent.getBooleanExtra("movie_uploaded", false);
				String ownerId = intent.getStringExtra("owner_name");
				String description = intent.getStringExtra("description");
				String movieId = intent.getStringExtra("movie_id");
				final boolean isFromMovieList = intent.getBooleanExtra(Constants.FROM_UI_LIST_01, false);
				if (isFromMovieList) {
					mIsFromMovieList = true;
				}
				startFromTimeLine(timeLimePath, description, isUploaded, ownerId, movieId);
			}
		}

		mReceiver = new PlayerReceiver();
		registerReceiver(mReceiver, new IntentFilter("MOVIE_PHOTO_ACTION"));

		mLockScreenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && !mIsConfirmSaveTimeLine) {
					if (!mIsStop && (mRenderingEngine != null)) {
						CommonUtils.logDebug(LOG_TAG, "ACTION_USER_PRESENT");
						mIsWaitUnlockScreen = true;
						if (mRenderingEngine != null) {
							if (mRenderingEngine.isPlaying()) {
								// The static flag remembers whether playback was running, so the
								// resume paths can decide later whether to restart the engine.
								RenderingEngine.mIsPlaying = true;
							} else {
								RenderingEngine.mIsPlaying = false;
							}
						}
						// The unlock work runs 700 ms later and only if mIsWaitUnlockScreen is
						// still true then. onPause and a later ACTION_SCREEN_ON both clear that
						// flag, which turns the queued message into a no-op.
						mHandler.sendEmptyMessageDelayed(UNLOCK_SCREEN, WAIT_UNLOCK_SCREEN);
					}
				}
			}
		};

		mSleepScreenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && !mIsConfirmSaveTimeLine) {
					if (!mIsStop && (mRenderingEngine != null)) {
						CommonUtils.logDebug(LOG_TAG, "ACTION_SCREEN_ON");
						mIsWaitUnlockScreen = false;
						if (mRenderingEngine.isAlreadyResume()) {
							// mIsWaitUnlockScreen was cleared just above, so this test depends
							// only on RenderingEngine.mIsPlaying.
							if (!mIsWaitUnlockScreen && (RenderingEngine.mIsPlaying)) {
								mRenderingEngine.restartAfterForcePause();
							}
						} else {
							mRenderingEngine.setIsAlreadyResume(true);
						}
						mIsConfirmResume = false;
						mRenderingEngine.hideLayout(false);
					}
				}
			}
		};
		IntentFilter filterLockScreen = new IntentFilter();
		filterLockScreen.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mLockScreenReceiver, filterLockScreen);

		// The same filter object now holds both ACTION_USER_PRESENT and ACTION_SCREEN_ON, so the
		// sleep receiver gets both actions, but its handler acts only on ACTION_SCREEN_ON.
		filterLockScreen.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mSleepScreenReceiver, filterLockScreen);
	}

	/**
	 * Start playing the movie from a timeline
	 * 
	 * @param timeLinePath Path to TimeLine file.
	 * @param description Description
	 * @param isUploaded isUploaded
	 * @param ownerId Movie owner name
	 * @param movieId Movie id
	 */
	private void startFromTimeLine(String timeLinePath, String description, boolean isUploaded, String ownerId, String movieId) {
		CommonUtils.logInfo(LOG_TAG, "[startFromTimeLine]: start movie from Timeline");
		// Marks timeline playback so that PlayerReceiver will not build a second engine from the
		// database photos.
		mIsTimeLine = true;
		Cursor cursor = PhotoMovieApplication.mPiCsService.getMoviePhoto(true);
		mItems = new DatabaseMoviePhotoData();
		mItems.setContent(cursor);
		mRenderingEngine = new RenderingEngine(this, mKatamaryName, mMainLayout, mMovieLayout, mProgressBar,
				mItems, false);
		mRenderingEngine.setTimeLinePath(timeLinePath);
		String timelineThumb = getIntent().getStringExtra("timelineThumb");
		mRenderingEngine.setMovieThumbnail(timelineThumb);
		mRenderingEngine.setMovieTitle(mKatamaryName);
		mRenderingEngine.setMovieDescription(description);
		mRenderingEngine.setMovieId(movieId);
		mRenderingEngine.setMovieEditID(getIntent().getStringExtra("editID"));
		if (isUploaded) {
			mRenderingEngine.setIsUploaded(true);
		}
		mRenderingEngine.setMovieOwnerName(ownerId);
		mRenderingEngine.setIsFromMovieList(mIsFromMovieList);
		mRenderingEngine.setService(PhotoMovieApplication.mPiCsService);
		mRenderingEngine.setUiNotifier(this);
	}

	/**
	 * Handle user key press confirm save timeline & overwrite
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.string_212);

		// Back is consumed while a confirm dialog is open. setCancelable(false) forces the user to
		// pick Save or Discard.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Receive this action when user click back key on the KM in Timeline
			if (mIsFromMovieList && mIsRefreshMovieAfterChangeTemplate) {
				// While this flag is set, the screen receivers, onResume, onPause and onRestart
				// skip their automatic pause and resume handling.
				mIsConfirmSaveTimeLine = true;
				builder.setMessage(R.string.MSG_015);
				// Pause the movie if it maybe playing
				mRenderingEngine.forcePause(true);
				builder.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgressDialog(PlayerActivity.this, R.string.MSG_010);
						mRenderingEngine.saveTimeline(false);
					}
				});
				builder.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setCancelable(false);
				builder.show();
				return result;
			} else if (mIsModified && mIsFromMovieList) {
				// Receive this action when user click back key from Edit mode and this TimeLine is updated
				mIsConfirmSaveTimeLine = true;
				builder.setMessage(R.string.MSG_014);
				// Pause the movie if it maybe playing
				mRenderingEngine.forcePause(true);
				builder.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mRenderingEngine.getMovie().isUploaded()){
							ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo netInfo = cm.getActiveNetworkInfo();
							// With no active network an uploaded movie is not overwritten. The
							// activity closes without saving.
							if(netInfo == null){
								Toast.makeText(getBaseContext(), R.string.MSGC_001, Toast.LENGTH_LONG).show();
								finish();
							}else{
								// BGM type 0 asks for a second confirmation before overwriting.
								// Other types overwrite directly.
								if(mRenderingEngine.getBGM().getType() == 0){
									showProgressDialog(PlayerActivity.this, R.string.MSG_010);
									confirmOverwriteUploadedMovie();
								}else{
									showProgressDialog(PlayerActivity.this, R.string.MSG_010);
									mRenderingEngine.overwriteTimeline();
								}
							}
						}else{
							showProgressDialog(PlayerActivity.this, R.string.MSG_010);
							mRenderingEngine.overwriteTimeline();
						}
					}
				});
				builder.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setCancelable(false);
				builder.show();
				return result;
			} else if (!mIsFromMovieList) {
				// Receive this action when user click back key from player
				finish();
				return super.onKeyDown(keyCode, event);
			} else {
				// Back key on an unmodified movie from the movie list
				finish();
			}
		}

		result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Show confirm dialog before overwriting the timeline of an uploaded movie
	 */
	private void confirmOverwriteUploadedMovie(){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.UI_MSG_02_4);
		builder.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		builder.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				// Before overwriting, the BGM URL is pointed at the template's embedded BGM path.
				mRenderingEngine.getBGM().setUrl(mRenderingEngine.getMovie().getTemplate().getBGMEmbededPath());
				showProgressDialog(PlayerActivity.this, R.string.MSG_010);
				mRenderingEngine.overwriteTimeline();
			}
		});
		builder.show();
	}
	
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// This runs before onKeyDown, so the engine is paused before any confirm dialog appears.
		// It pauses without saving state while the resume dialog is up or an unlock is pending.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mRenderingEngine != null) {
				mRenderingEngine.forcePause(isNeedToSaveCurrentState());
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected final void onStart() {
		super.onStart();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected final void onResume() {
		CommonUtils.logError(LOG_TAG, "onResume");
		super.onResume();	
		if (!mIsConfirmSaveTimeLine) {
			// The keep-screen-on flag is cleared again in onStop.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// This block only logs and changes no state.
			if (!mIsTheFirstCreated && !mIsStop && (mRenderingEngine != null) && mRenderingEngine.isStartOtherActivity()) {
				CommonUtils.logError(LOG_TAG, "[hideLayout]");
			}
			if (mRenderingEngine != null && RenderingEngine.mIsPlaying) {
				// If playback was running before the pause, the engine's force-pause flag is
				// cleared.
				mRenderingEngine.getEngineStatus().setIsForcePause(false);
			}
			mIsTheFirstCreated = false;
			mIsStop = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected final void onPause() {
		CommonUtils.logDebug(LOG_TAG, "onPause");
		super.onPause();	
		if (mRenderingEngine == null) {
			finish();
		} else {
			if(mIsFromMovieList) {
				// If the movie photos are not finished, the engine is released and the activity
				// closes instead of pausing. Returning here keeps the code below from using the
				// nulled engine; a pending unlock is cancelled first for the same reason.
				if (!mRenderingEngine.getEngineStatus().isCreatePhotoMovieFinish()) {
					mRenderingEngine.forcePause(true);
					// Release this movie out of memory
					mRenderingEngine.quit();
					mRenderingEngine = null;
					mIsWaitUnlockScreen = false;
					finish();
					return;
				}
			} else {
			    if (!mIsInsertPhotoToDatabaseFinish) {
					mRenderingEngine.forcePause(true);
					// Release this movie out of memory
					mRenderingEngine.quit();
					mRenderingEngine = null;
					mIsWaitUnlockScreen = false;
					// Result code 10 tells the caller that playback was abandoned before the
					// photos were inserted.
					setResult(10);
					finish();
					return;
			    }
			}
			if (mRenderingEngine != null && !mIsConfirmSaveTimeLine) {
				if(mRenderingEngine.isPlaying()) {
					// The playing state is recorded before the force pause, because afterwards
					// isPlaying() would no longer show it.
					RenderingEngine.mIsPlaying = true;
					mRenderingEngine.forcePause(isNeedToSaveCurrentState());
				} else {
					RenderingEngine.mIsPlaying = false;
				}
				
			}
			// Cancels any pending unlock handling, so a queued UNLOCK_SCREEN message does nothing.
			mIsWaitUnlockScreen = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected final void onRestart() {
		CommonUtils.logInfo(LOG_TAG, "onRestart");
		super.onRestart();
		if (mRenderingEngine != null && !mIsConfirmSaveTimeLine) {
			mRenderingEngine.hideLayout(false);
			// Resume handling runs only while external storage is mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				CommonUtils.logError(LOG_TAG, "mRenderingEngine.isStartOtherActivity() = " + mRenderingEngine.isStartOtherActivity() + "; mIsConfirmResume = " + mIsConfirmResume + "; mIsFromEditMode = " + mIsFromEditMode);
				// mIsFromEditMode is static and set to false after the first restart. While it
				// stays false, every restart with mounted storage shows the resume dialog.
				if ((mRenderingEngine != null && !mRenderingEngine.isStartOtherActivity() && !mIsConfirmResume)||!mIsFromEditMode) {
					showDialogConfirmResume();
					mRenderingEngine.setIsStartOtherActivity(false);
				}
				if (mIsFromEditMode) {
					mIsFromEditMode = false;
				}
			}
		}
	}

	/**
	 * Create a Dialog asking the user whether to resume the movie
	 */
	private void showDialogConfirmResume() {
		// The flag is set before the dialog shows. The unlock handler then skips a second dialog,
		// and isNeedToSaveCurrentState returns false while it is open.
		mIsConfirmResume = true;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getText(R.string.string_1));
		dialog.setMessage(getText(R.string.string_20));
		dialog.setPositiveButton(getText(R.string.string_21), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The first confirmation only marks the engine as resumed. Later ones restart
				// playback if it was playing and no unlock is pending.
				if (mRenderingEngine.isAlreadyResume()) {
					if (!mIsWaitUnlockScreen && (RenderingEngine.mIsPlaying)) {
						mRenderingEngine.restartAfterForcePause();
					}
				} else {
					mRenderingEngine.setIsAlreadyResume(true);
				}
				mIsConfirmResume = false;
			}
		});
		dialog.setNegativeButton(getText(R.string.string_22), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mRenderingEngine != null) {
					mRenderingEngine.forcePause(true);
				}
				Intent intent = new Intent(PlayerActivity.this, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses the existing MainActivity and closes the
				// activities above it, this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected final void onStop() {
		CommonUtils.logInfo(LOG_TAG, "[onStop] start...");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onStop();

		mIsStop = true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected final void onDestroy() {
		CommonUtils.logInfo(LOG_TAG, "[onDestroy] start...");
		super.onDestroy();

		// Unselect all bgm selected status
		PhotoMovieApplication.mPiCsService.unselectAllBgm();

		// Unregister receiver for BroadCast from Service
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		if (mLockScreenReceiver != null) {
			unregisterReceiver(mLockScreenReceiver);
		}
		if (mSleepScreenReceiver != null) {
			unregisterReceiver(mSleepScreenReceiver);
		}

		// Quit rendering engine
		if (mRenderingEngine != null) {
			mRenderingEngine.quit();
		}

		// Release memory for objects
		if (mItems != null) {
			mItems.releaseMemory();
		}
		mRenderingEngine = null;
		mIsDestroy = true;
		CommonUtils.logInfo("[PlayerActivity]", "[onDestroy] end...");
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.os.Intent)
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive after onDestroy are ignored, because the engine has already been
		// released.
		if (mIsDestroy) {
			return;
		}
		// Request codes: 0 is template change, 1 is title edit, 2 is photo order. Result code 123
		// only reports a BGM change.
		switch (resultCode) {
		case RESULT_OK:
			// The engine is paused unless the return is from title editing. That static flag is
			// reset here so it applies only once.
			if (mRenderingEngine != null && !EditTitleActivity.isFromEditTitle) {
				mRenderingEngine.forcePause(true);
			}
			if (EditTitleActivity.isFromEditTitle) {
				EditTitleActivity.isFromEditTitle = false;
			}
			switch (requestCode) {
			case 0: {
				// Change template
				Template newTemplate = (Template) data.getSerializableExtra("template");
				boolean isSaveCurrentTemplate = data.getBooleanExtra("save current timeline", false);
				boolean isChangeBGM = data.getBooleanExtra("isChangeMovieBGMExtra", false);
				
				CommonUtils.logDebug(LOG_TAG, "[onActivityResult] isChangeBGM = "+isChangeBGM);
				mIsModified = true;
				// From the movie list, the first template change uses the overwrite path. Once
				// overwriteAndChangeTemplateComplete has set the refresh flag, later changes use
				// the save path.
				if (mIsFromMovieList && !mIsRefreshMovieAfterChangeTemplate) {
					if (isSaveCurrentTemplate) {
						mRenderingEngine.overwriteTimelineAndChangeTemplate(newTemplate);
					} else {
						mRenderingEngine.changeTemplate(newTemplate);
					}
				} else {
					if (isSaveCurrentTemplate) {
						mRenderingEngine.saveTLAndChangeTemplate(newTemplate);
					} else {
						mRenderingEngine.changeTemplate(newTemplate);
					}
				}
			}
				break;
			case 1: {
				// Edit title
				ArrayList<String> titleValues = data.getStringArrayListExtra("title_values");
				String description = data.getStringExtra("title_description");
				boolean isModifiedTitle = data.getBooleanExtra("isChangeMovieTitleExtra", false);
				if (isModifiedTitle && !mIsModified) {
					mIsModified = true;
				}
				mRenderingEngine.changeTitleAndDes(titleValues, description);
			}
				break;
			case 2: {
				// Change photo order
				boolean isModified = data.getBooleanExtra("edit_caption", false);
				if (isModified) {
					if(!mIsModified){
						mIsModified = true;
					}
					// The cursor is requeried so that changePhotoOrder sees the new order.
					Cursor cursor = (Cursor) mItems.getContent();
					if (cursor != null) {
						cursor.requery();
					}
					mRenderingEngine.changePhotoOrder();
				}
			}
				break;
			default:
				break;
			}
			break;
		case 123:
			switch (requestCode) {
			case 0: {
				boolean isChangeBGM = data.getBooleanExtra("isChangeMovieBGMExtra", false);
				CommonUtils.logDebug(LOG_TAG, "[onActivityResult] isChangeBGM = "+isChangeBGM);
				if (isChangeBGM && !mIsModified) {
					mIsModified = true;
				}
			}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Set movie title to movie
	 */
	@Override
	public final void setMovieTitle(final String title) {
		// Posted to the UI thread so the engine may call it from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonUtils.logDebug(LOG_TAG, "Title is " + title);
				mTitleSlideShow.setText(title);
			}
		});
	}

	/**
	 * Show movie title at the beginning of the movie
	 */
	@Override
	public final void showMovieTitle() {
		if (mTitleSlideShow != null) {
			mTitleSlideShow.setVisibility(View.VISIBLE);
		}
	}

	public final String getKatamaryName() {
		return mKatamaryName;
	}

	@Override
	void releaseMemory() {
	}

	/**
	 * Builds the engine for database playback once the service has stored all photos. It acts only
	 * while no engine exists.
	 */
	class PlayerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!mIsDestroy) {
				// 	Receive broadcast when service finished all photos into database
				if (mRenderingEngine == null && "MOVIE_PHOTO_ACTION".equals(intent.getAction())) {
					mProgressBar.setVisibility(View.GONE);
					if (!mIsTimeLine) {
						Cursor cursor = PhotoMovieApplication.mPiCsService.getMoviePhoto(true);
						if (cursor != null) {
							mItems = new DatabaseMoviePhotoData();
							mItems.setContent(cursor);
							// onPause checks this flag to decide whether to release the engine or
							// just pause it.
							mIsInsertPhotoToDatabaseFinish = true;
							if (mRenderingEngine == null) {
								CommonUtils.logInfo(LOG_TAG, "[PlayerReceiver] create renderingEngine");
								mRenderingEngine = new RenderingEngine(PlayerActivity.this, mKatamaryName, mMainLayout,
										mMovieLayout, mProgressBar, mItems, false);
								mRenderingEngine.setMovieTitle(mKatamaryName);
								mRenderingEngine.setUiNotifier(PlayerActivity.this);
								mRenderingEngine.setService(PhotoMovieApplication.mPiCsService);
							} 
						}
					}
				}
			}
		}
	}

	@Override
	public final void createMoviePhoto(ArrayList<Photo> photos, HashMap<Integer, Integer> photosPos,
			DatabaseMoviePhotoData items, int idMovieCreate, boolean needUpload) {
		// With photos present, playback starts only after the service stores them, and only if the
		// items and engine still exist by then. A null or empty list starts at once.
		if (photos != null && photos.size() > 0) {
			PhotoMovieApplication.mPiCsService.createMoviePhoto(photos, photosPos, needUpload,
					new AsyncTaskListener() {
						public void onNotify(final Result result) {
							if (mItems != null && mItems.getContent() != null && mRenderingEngine != null) {
								mIsInsertPhotoToDatabaseFinish = true;
								Cursor cursor = (Cursor) mItems.getContent();
								cursor.requery();
								mRenderingEngine.startPlay();
							}
						};
					});
		} else {
			mRenderingEngine.startPlay();
		}
	}

	@Override
	public final void saveTimelineComplete(String timeLinePath) {
		CommonUtils.logError(LOG_TAG, "[saveTimelineComplete]");
		// This finishes only when the save came from the back-key confirm from the movie list.
		if (mIsFromMovieList && mIsConfirmSaveTimeLine) {
			cancelProgressDialog();
			finish();
		}
	}

	@Override
	public void startPlay(){
		
	}
	
	@Override
	public final void overWriteTimelineComplete() {
		// The activity closes after an overwrite only when it was opened from the movie list.
		if (mIsFromMovieList) {
			cancelProgressDialog();
			finish();
		}
	}

	@Override
	public final void overwriteAndChangeTemplateComplete() {
		cancelProgressDialog();
		// From now on, back from the movie list offers saveTimeline instead of overwrite.
		mIsRefreshMovieAfterChangeTemplate = true;
	}

	/**
	 * This method will return a value of IsNeedToSaveCurrentState flag to indicate that rendering engine video need to be stopped to save state while application
	 * is going to background except pausing video by user.
	 * 
	 * @return if return <code>true</code> then rendering engine can be stopped and save its state,
	 * if return <code>false</code> then rendering engine must be continued playing video.
	 */
	private boolean isNeedToSaveCurrentState() {
		// Returns false while the resume dialog is open or an unlock is pending, so those paths
		// pause without saving state.
		return !(mIsConfirmResume || mIsWaitUnlockScreen);
	}

	@Override
	public void setPlayerFrame(final Drawable drawable, final String movieTitle, final String movieOwner, final String titleFontColor) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFrPlayerFrame.setBackgroundDrawable(drawable);
				mTitleSlideShow.setText(movieTitle);
				mOwnerSlideShow.setText(movieOwner);
				// titleFontColor must be a string Color.parseColor accepts, such as "#RRGGBB".
				// Otherwise it throws IllegalArgumentException.
				mTitleSlideShow.setTextColor(Color.parseColor(titleFontColor));
				mOwnerSlideShow.setTextColor(Color.parseColor(titleFontColor));
			}
		});
	}

	/**
	 * Get if it is waiting for unlock screen or not. 
	 * 
	 * @return <code>true</code> if it is waiting for unlock screen, otherwise <code>false</code>
	 */
	public boolean isWaitUnlockScreen() {
		return mIsWaitUnlockScreen;
	}
	
	/**
	 * Get if it is confirm resume or not. 
	 * 
	 * @return <code>true</code> if it is confirm resume, otherwise <code>false</code>
	 */
	public boolean isConfirmResume() {
		return mIsConfirmResume;
	}

	/**
	 * 	Movie Title.
	 */
	private TextView mTitleSlideShow;

	/**
	 * 	Movie owner name.
	 */
	private TextView mOwnerSlideShow;

	/**
	 * 	Screen on/off Receiver.
	 */
	private BroadcastReceiver mSleepScreenReceiver;

	/**
	 * 	Screen lock/unlock Receiver.
	 */
	private BroadcastReceiver mLockScreenReceiver;

	/**
	 * Is the first time the activity is created, default is true.
	 */
	private boolean mIsTheFirstCreated = true;

	/**
	 * 	Whether this activity is stopped.
	 */
	private boolean mIsStop = false;

	/**
	 * Whether this activity has been destroyed.
	 */
	private boolean mIsDestroy = false;

	/**
	 * Whether the confirm resume dialog is shown.
	 */
	private boolean mIsConfirmResume = false;

	/**
	 * Waiting unlock screen.
	 */
	private boolean mIsWaitUnlockScreen = false;

	/**
	 * Flag to indicate that timeline was modified then onKeyDown() will need to confirm save timeline when execute back pressing.
	 */
	private boolean mIsModified = false;

	/**
	 * Flag to hold the value that indicate whether movie (at first time user play) was refreshed after change template or not.
	 */
	private boolean mIsRefreshMovieAfterChangeTemplate = false;

	/**
	 * Flag to hold the value that indicate this player activity is shown from movie list or not.
	 */
	private boolean mIsFromMovieList = false;

	/**
	 * Flag to hold the value that indicate that timeline is being saved and then waiting for user confirm overwrite timeline or not, this value is use to
	 * prevent showing the message of confirm to user when pause rendering engine video for screen automatically on/off.
	 */
	private boolean mIsConfirmSaveTimeLine = false;
	
	/**
	 * Confirm insert photo to database or not
	 */
	public boolean mIsInsertPhotoToDatabaseFinish = false;
	
	/**
	 * Flag to define whether this player will play from timeline file or from exist movie photo in database.
	 */
	private boolean mIsTimeLine;
	
	private FrameLayout mFrPlayerFrame;
}
