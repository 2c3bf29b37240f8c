/*
 * Shows the user's photos grouped three ways (term, event and location), each in its own GridView,
 * with one grid visible at a time. Each PhotoGroupHolder asks the shared service for a cursor and
 * a list of Katamary groups, then runs a KatamaryBitmap decoder and a KatamaryDownloader over
 * them. Finished decodes and downloads are routed back to the visible grid cells only. Tab clicks
 * go through changeView, and unit changes from the seek bar or the +/- buttons go through
 * updateKatamaryUnit, which rebuilds the current group. A KATAMARY_UPDATE_UI_ACTION broadcast also
 * rebuilds it, deferred to onResume while paused. onPause saves the chosen tab and the three units
 * to preferences, and initilize restores them on the next create.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.adapter.KatamaryAdapter;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.DownloadListener;
import com.symerel.photomoviecreator_core.downloader.KatamaryBitmap;
import com.symerel.photomoviecreator_core.downloader.KatamaryDownloader;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.PMCButton;
import com.symerel.photomoviecreator_core.view.ResizeListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is the listener for the tab buttons, grid item clicks, grid scrolling and button
 * resizes, so each handler below works on whichever holder mCurrentViewIndex selects.
 */
public class GroupActivity extends BaseActivity implements OnClickListener,OnItemClickListener,OnScrollListener , ResizeListener{
	 private static final String TAG = "GroupActivity";
	public static final String MOVIE_PHOTO_ACTION = "MOVIE_PHOTO_ACTION";
	/**
	 * The three view indexes index both mGroupHoders and mDownloaders, and one of them is stored
	 * in preferences as the filter type, so the values must stay 0, 1 and 2.
	 */
	private static final int TERM_VIEW_INDEX = 0;
	private static final int EVENT_VIEW_INDEX = 1;
	private static final int LOCATION_VIEW_INDEX = 2;
	/**
	 * The what code that the decode callback posts to each holder's Handler.
	 */
	private static final int UPDATE_UI_AFTER_DECODED_MSG = 100;
	
	private GridView mGvTerm;
	private GridView mGvEvent;
	private GridView mGvLocation;
	private PMCButton mBtnTerm;
	private PMCButton mBtnEvent;
	private PMCButton mBtnLocation;
	private PMCButton mBtnDecreaseUnit;
	private PMCButton mBtnIncreaseUnit;
	private SeekBar mSbUnit;
	private TextView mTvUnit;
	private TextView mTextNoPhoto;
	
	private View mBannerLandView;
	private View mBannerPortView;
	private View mBotBannerLandView;
	private View mBotBannerPortView;
	private TextView titleBar;
	
	/**
	 * One holder per view index, created in initilize and nulled in onDestroy.
	 */
	private PhotoGroupHolder[]  mGroupHoders;
	/**
	 * Parallel to mGroupHoders; a slot stays null until that holder's first createKatamary result
	 * arrives.
	 */
	private KatamaryDownloader[] mDownloaders;
	/**
	 * Starts at -1, and initilize resets it to -1, so the first changeView call never matches it
	 * and always does the full switch.
	 */
	private int mCurrentViewIndex = -1;
	/**
	 * The downloader that updateDownloadProcess last chose to unpause; it moves to another index
	 * when that one has finished.
	 */
	private int mCurrentDownloadIndex = 0; // default is term
	private View mLoadingView;
	private BroadcastReceiver mUpdateUIReceiver;
	/**
	 * Set when an update broadcast arrives while paused, so onResume can run the missed rebuild
	 * once.
	 */
	private boolean mHasUpdateUI = false;
	public boolean mIsPaused = false;
	private boolean mIsLanscape = true;
	private boolean mIsChangeOri = false;
	 /**
	  * Blocks a second item click from launching another player and movie job; onResume clears it.
	  */
	 private boolean mIsItemClicked = false;
	/**
	 * Set by the movie-photo callback so onStop can broadcast MOVIE_PHOTO_ACTION again.
	 */
	private boolean mFinishCreateMoviePhotos = false;
	public static final String KATAMARY_UPDATE_UI_ACTION = "katamary_update_ui_action";
	public static final String ACTION_TYPE = "action_type";
	public static final int TYPE_GEOCODER = 1;
	/**
	 * Static, so other classes can read it; it is set true in onResume and cleared only in
	 * onDestroy, not in onPause.
	 */
	public static boolean sIsForeground = false;
	protected boolean mIsBtnInUnitChangeSize;

	@Override
	protected final void onCreate(Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_group);
		mTextNoPhoto = (TextView)findViewById(R.id.pg_photos_empty);
		mBannerLandView = findViewById(R.id.pg_banner_land);
		mBannerPortView = findViewById(R.id.pg_banner_port);
		mBotBannerLandView = findViewById(R.id.pg_fl_unit_land);
		mBotBannerPortView = findViewById(R.id.pg_fl_unit_port);
		mGvTerm = (GridView) findViewById(R.id.pg_gv_term);
		mGvEvent = (GridView) findViewById(R.id.pg_gv_event);
		mGvLocation = (GridView) findViewById(R.id.pg_gv_location);
		mLoadingView = findViewById(R.id.pg_ll_loading);
		mGvTerm.setOnItemClickListener(this);
		mGvTerm.setOnScrollListener(this);
		mGvEvent.setOnItemClickListener(this);
		mGvEvent.setOnScrollListener(this);
		mGvLocation.setOnItemClickListener(this);
		mGvLocation.setOnScrollListener(this);
		// updateView must run before initilize, because initilize styles the buttons and seek bar
		// that updateView looks up for the current orientation. mIsChangeOri is still false here,
		// so the part that reads mGroupHoders is skipped.
		this.updateView();
		// Receives rebuild requests from outside the activity. With no ACTION_TYPE extra the
		// current view is rebuilt. A geocoder update rebuilds only when the location view is
		// showing, because only location groups depend on it.
		this.mUpdateUIReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!isFinishing()) {
					if (mIsPaused) {
						mHasUpdateUI = true;
					} else {
						mHasUpdateUI = false;
						int actionType = intent.getIntExtra(ACTION_TYPE, -1);
						if (actionType == -1) {
							updateKatamaryUI(mCurrentViewIndex);
						} else if (actionType == TYPE_GEOCODER
								&& mCurrentViewIndex == LOCATION_VIEW_INDEX) {
							updateKatamaryUI(mCurrentViewIndex);
						}
					}

				}
			}
		};
		IntentFilter filter = new IntentFilter(KATAMARY_UPDATE_UI_ACTION);
		// The receiver is unregistered in onDestroy, so the two calls are paired over the
		// activity's whole life.
		this.registerReceiver(this.mUpdateUIReceiver, filter);
		this.initilize();
	}
	
	/**
	 * Runs after a seek-bar drag ends or a +/- press. If the seek position differs from the
	 * filter's current unit, it switches the filter with toFilter, refreshes the unit label and
	 * rebuilds the group with the progress spinner. An equal value does nothing, so pressing + at
	 * the maximum causes no rebuild.
	 */
	private void updateKatamaryUnit() {
		PhotoGroupHolder holder = this.mGroupHoders[mCurrentViewIndex];

		if (holder.filterType.getCurrentUnit() != this.mSbUnit.getProgress()) {
			holder.filterType.toFilter(this.mSbUnit.getProgress());
			this.mTvUnit.setText(holder.filterType.getFilterName());
			
			holder.isKatamaryCreated = false;
			holder.createKatamary(true);
		}
	}
	/**
	 * Update katamary view
	 * @param viewIndex
	 */
	private void updateKatamaryUI(int viewIndex) {
		CommonUtils.logDebug(TAG, "updateKatamaryUI()..Update for view index "+viewIndex);
		PhotoGroupHolder holder = this.mGroupHoders[viewIndex];
		// Every holder is marked stale, so each other tab rebuilds the next time changeView shows
		// it. Only this one is rebuilt now, and without the spinner so the grid stays visible.
		for(int i = 0; i <this. mGroupHoders.length; i++) {
			this.mGroupHoders[i].isKatamaryCreated = false;
		}
		// We only recreate passed viewIndex katamary
		
		holder.createKatamary(false);
	}
	/**
	 * Each branch restyles the three tab buttons as a segmented control and then calls changeView.
	 * The event branch leaves the unit button texts alone because changeView hides the bottom bar
	 * in that view.
	 */
	@Override
	public final void onClick(View v) {
		if (v.equals(mBtnTerm)) {
			mBtnTerm.setBackgroundResource(R.drawable.group_01_select_left);
			mBtnEvent.setBackgroundResource(R.drawable.group_01_normal_mid);
			mBtnLocation.setBackgroundResource(R.drawable.group_01_normal_right);
			mBtnTerm.setTextColor(Color.WHITE);
			mBtnEvent.setTextColor(Color.BLACK);
			mBtnLocation.setTextColor(Color.BLACK);
			mBtnDecreaseUnit.setText(getText(R.string.string_17));
			mBtnIncreaseUnit.setText(getText(R.string.string_18));
			this.changeView(TERM_VIEW_INDEX);
		} else if (v.equals(mBtnEvent)) {
			mBtnTerm.setBackgroundResource(R.drawable.group_01_normal_left);
			mBtnEvent.setBackgroundResource(R.drawable.group_01_select_center);
			mBtnLocation.setBackgroundResource(R.drawable.group_01_normal_right);
			mBtnTerm.setTextColor(Color.BLACK);
			mBtnEvent.setTextColor(Color.WHITE);
			mBtnLocation.setTextColor(Color.BLACK);
			this.changeView(EVENT_VIEW_INDEX);
		} else if (v.equals(mBtnLocation)) {
			mBtnTerm.setBackgroundResource(R.drawable.group_01_normal_left);
			mBtnEvent.setBackgroundResource(R.drawable.group_01_normal_mid);
			mBtnLocation.setBackgroundResource(R.drawable.group_01_select_right);
			mBtnTerm.setTextColor(Color.BLACK);
			mBtnEvent.setTextColor(Color.BLACK);
			mBtnLocation.setTextColor(Color.WHITE);
			mBtnDecreaseUnit.setText(getText(R.string.string_17_1));
			mBtnIncreaseUnit.setText(getText(R.string.string_18_1));
			this.changeView(LOCATION_VIEW_INDEX);
		}
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view,	final int position, long id) {
		
		// All decoders are paused and their caches freed before PlayerActivity starts, so this
		// screen holds no decoded bitmaps while the player runs.
		if (!mIsItemClicked) {

			for (PhotoGroupHolder holder : this.mGroupHoders)	{
				holder.katamaryBitmap.pauseDecoding();
				holder.katamaryBitmap.releaseCache();
			}
			GridView gv = (GridView) parent;
			final Katamary katamary = (Katamary) gv.getItemAtPosition(position);
			Intent intent = new Intent(this,PlayerActivity.class);
			intent.putExtra(Constants.KATAMARY_NAME, katamary.getName());
			startActivity(intent);
			// The current holder's cursor and the clicked group go to the service. When the movie
			// photo is saved, the callback broadcasts MOVIE_PHOTO_ACTION and sets the flag that
			// onStop checks.
			PhotoMovieApplication.mPiCsService.createMoviePhoto(
					mGroupHoders[mCurrentViewIndex].cursor,katamary,
					new AsyncTaskListener() {
						@Override
						public void onNotify(Result result) {
							CommonUtils.logDebug(TAG,"onItemClick()..Saved moviePhoto");
							Intent intent = new Intent(MOVIE_PHOTO_ACTION);
							sendBroadcast(intent);
							mFinishCreateMoviePhotos = true;
						}
					});
			mIsItemClicked = true;
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Passes the visible window to the current holder's decoder so it can decode the cells on
		// screen first.
		if ((this.mGroupHoders != null)
				&& (this.mGroupHoders[this.mCurrentViewIndex] != null)
				&& (this.mGroupHoders[this.mCurrentViewIndex].katamaryBitmap != null)) {
			this.mGroupHoders[this.mCurrentViewIndex].katamaryBitmap.setVisibleItem(firstVisibleItem,
					visibleItemCount);
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		final int topPosFirstItem = view.getFirstVisiblePosition();
		final int topPosLastItem = view.getLastVisiblePosition();

		// The downloader learns the visible positions only when the scroll state changes, not on
		// every scroll event.
		KatamaryDownloader downloader = mDownloaders[this.mCurrentViewIndex];
		if (downloader != null) {
			downloader.setVisiblePos(topPosFirstItem, topPosLastItem);
		}

		if ((mGroupHoders != null)
				&& (mGroupHoders[this.mCurrentViewIndex] != null)
				&& (mGroupHoders[this.mCurrentViewIndex].katamaryBitmap != null)) {
			mGroupHoders[this.mCurrentViewIndex].katamaryBitmap
					.setScrollState(scrollState);
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// A local sync is started each time the screen returns to the foreground, with a Picasa
		// sync as well when an account is stored.
		this.startSyncData();
		
		mIsItemClicked = false;
		
		this.mIsPaused = false;
		sIsForeground = true;
		this.mFinishCreateMoviePhotos = false;
		// Runs the rebuild that the receiver skipped while mIsPaused was true.
		if (this.mHasUpdateUI) {
			this.mHasUpdateUI = false;
			this.updateKatamaryUI(this.mCurrentViewIndex);
		}
		if (this.mDownloaders[this.mCurrentViewIndex] != null) {
			this.mDownloaders[this.mCurrentViewIndex].setPause(false);
		}

		if ((this.mGroupHoders != null) 
				&& (this.mGroupHoders[this.mCurrentViewIndex] != null)
				&& (this.mGroupHoders[this.mCurrentViewIndex].katamaryBitmap != null)) {
			this.mGroupHoders[this.mCurrentViewIndex].katamaryBitmap.resumeDecoding();
		}
	}
	@Override
	protected final void onPause() {
		super.onPause();
		this.mIsPaused = true;
		this.mIsChangeOri = false;
		// The keys date_unit, album_unit and area_unit, in that order, must match the ones
		// initilize reads, because the returned array is indexed by view index.
		PreferenceUtils.setFilterType(this, mCurrentViewIndex);
		PreferenceUtils.setFilterUnits(this, "date_unit", 
				mGroupHoders[TERM_VIEW_INDEX].filterType.getCurrentUnit());
		PreferenceUtils.setFilterUnits(this, "album_unit", 
				mGroupHoders[EVENT_VIEW_INDEX].filterType.getCurrentUnit());
		PreferenceUtils.setFilterUnits(this, "area_unit", 
				mGroupHoders[LOCATION_VIEW_INDEX].filterType.getCurrentUnit());
		
		// Every downloader is paused and every cache released, not just the current one. onResume
		// unpauses only the current view's downloader.
		for (int i = 0; i < this.mDownloaders.length; i++) {
			if (this.mDownloaders[i] != null) {
				this.mDownloaders[i].setPause(true);
			}
		}
		for (int i = 0; i < this.mGroupHoders.length; i++) {
			PhotoGroupHolder holder = mGroupHoders[i];
			holder.katamaryBitmap.releaseCache();
			holder.katamaryBitmap.pauseDecoding();
		}
	}
	
	
	@Override
	protected final void onStop() {
		super.onStop();
		// The callback may have fired after the player screen opened; sending the action again
		// here and clearing the flag lets listeners catch it once more.
		if (this.mFinishCreateMoviePhotos) {
			Intent intent = new Intent(MOVIE_PHOTO_ACTION);
			sendBroadcast(intent);
			this.mFinishCreateMoviePhotos = false;
		}
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		sIsForeground = false;
		if (mUpdateUIReceiver != null) {
			this.unregisterReceiver(mUpdateUIReceiver);
		}
		// Stop downloader
		for (int i = 0; i < this.mDownloaders.length; i++) {
			if (this.mDownloaders[i] != null) {
				this.mDownloaders[i].setPause(true);
				this.mDownloaders[i].setFinish(true);
			}
		}
		// destroy() is called on every decoder before the holders are nulled below, because the
		// cleanup loop drops the only references to them.
		for (PhotoGroupHolder holder : this.mGroupHoders) {
			holder.katamaryBitmap.destroy();
		}
		// Listeners are cleared so the views no longer reference this activity after it is
		// destroyed.
		this.mBtnTerm.setOnClickListener(null);
		this.mBtnEvent.setOnClickListener(null);
		this.mBtnLocation.setOnClickListener(null);
		this.mGvTerm.setOnItemClickListener(null);
		this.mGvTerm.setOnScrollListener(null);
		this.mGvEvent.setOnItemClickListener(null);
		this.mGvEvent.setOnScrollListener(null);
		this.mGvLocation.setOnItemClickListener(null);
		this.mGvLocation.setOnScrollListener(null);
		// The cursors still held are closed here. A rebuild in createKatamary closes the old
		// cursor itself.
		for (int i = 0; i < this.mGroupHoders.length; i++) {
			if (this.mGroupHoders[i] != null) {
				if (this.mGroupHoders[i].cursor != null) {
					this.mGroupHoders[i].cursor.close();
					this.mGroupHoders[i].cursor = null;
				}
				if (this.mGroupHoders[i].katamaries != null) {
					this.mGroupHoders[i].katamaries.clear();
					this.mGroupHoders[i].katamaries = null;
				}
				this.mGroupHoders[i] = null;
			}
		}
		
	}

	@Override
	void releaseMemory() {
	}

	private void initilize() {
		// The saved filter type is a view index, and units holds one saved unit per view in the
		// same order.
		int currentFilter = PreferenceUtils.getFilterType(this);
		int[] units = PreferenceUtils.getFilterUnits(this, 
				"date_unit", "album_unit", 
				"area_unit");
		// A saved value of 0 or 2 selects term or location, and any other value falls to the event
		// tab.
		switch (currentFilter) {
		case TERM_VIEW_INDEX:
			this.mBtnTerm.setBackgroundResource(R.drawable.group_01_select_left);
			this.mBtnTerm.setTextColor(Color.WHITE);
			this.mBtnDecreaseUnit.setText(getText(R.string.string_17));
			this.mBtnIncreaseUnit.setText(getText(R.string.string_18));
			break;
		case LOCATION_VIEW_INDEX:
			this.mBtnLocation.setBackgroundResource(R.drawable.group_01_select_right);
			this.mBtnLocation.setTextColor(Color.WHITE);
			this.mBtnDecreaseUnit.setText(getText(R.string.string_17_1));
			this.mBtnIncreaseUnit.setText(getText(R.string.string_18_1));
			break;
		default:
			this.mBtnEvent.setBackgroundResource(R.drawable.group_01_select_center);
			this.mBtnEvent.setTextColor(Color.WHITE);
			break;
		}
		
		// Each holder is built with a filter created from its type and saved unit. Its constructor
		// also starts that holder's decoder.
		this.mGroupHoders  = new PhotoGroupHolder[3];
		this.mGroupHoders[TERM_VIEW_INDEX] = new PhotoGroupHolder(TERM_VIEW_INDEX, this.mGvTerm,
				PhotoMovieApplication.mPiCsService.createFilter(
						this, Filter.Type.DATE_TYPE, units[TERM_VIEW_INDEX]));
		// The second argument to createFilter is not the view index: the event view passes
		// ALBUM_TYPE and the location view passes AREA_TYPE.
		this.mGroupHoders[EVENT_VIEW_INDEX] = new PhotoGroupHolder(EVENT_VIEW_INDEX, this.mGvEvent,
				PhotoMovieApplication.mPiCsService.createFilter(
						this, Filter.Type.ALBUM_TYPE, units[EVENT_VIEW_INDEX]));
		this.mGroupHoders[LOCATION_VIEW_INDEX] = new PhotoGroupHolder(LOCATION_VIEW_INDEX,
				this.mGvLocation, PhotoMovieApplication.mPiCsService.createFilter(
				this, Filter.Type.AREA_TYPE, units[LOCATION_VIEW_INDEX]));
		this.mTextNoPhoto.setVisibility(View.GONE);
		// All three slots start empty, and createKatamary fills a slot when its result arrives.
		this.mDownloaders = new KatamaryDownloader[3];
		this.mCurrentDownloadIndex = currentFilter;
		// Reset so changeView(currentFilter) takes the full path that creates the first group.
		this.mCurrentViewIndex = -1;
		this.changeView(currentFilter);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The manifest is expected to route orientation changes here instead of recreating the
		// activity; the flag tells updateView to restore the current tab on the newly bound
		// widgets.
		this.mIsChangeOri = true;        
		this.updateView();
	}

	private void updateView() {
		
		// The layout holds a landscape and a portrait copy of the banners and controls. The
		// visible copy's widgets are rebound into the same fields, so every later call acts on
		// whichever set is shown.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.mBannerLandView.setVisibility(View.VISIBLE);
			this.mBotBannerLandView.setVisibility(View.VISIBLE);
			
			this.mBannerPortView.setVisibility(View.GONE);
			this.mBotBannerPortView.setVisibility(View.GONE);
			
			this.mIsLanscape = true;
			
			this.titleBar = (TextView) this.findViewById(R.id.tv_mainTitlebar_land);
			this.mBtnTerm = (PMCButton) this.findViewById(R.id.pg_btn_term_land);
			this.mBtnEvent = (PMCButton) this.findViewById(R.id.pg_btn_event_land);
			this.mBtnLocation = (PMCButton) this.findViewById(R.id.pg_btn_location_land);
			this.mBtnDecreaseUnit = (PMCButton) this.findViewById(R.id.btnDecreaseUnit_land);
			this.mBtnIncreaseUnit = (PMCButton) this.findViewById(R.id.btnIncreaseUnit_land);
			this.mSbUnit = (SeekBar) this.findViewById(R.id.pg_sb_unit_land);
			this.mTvUnit = (TextView) this.findViewById(R.id.pg_tv_unit_land);
		} else {
			this.mBannerPortView.setVisibility(View.VISIBLE);
			this.mBotBannerPortView.setVisibility(View.VISIBLE);
			
			this.mBannerLandView.setVisibility(View.GONE);
			this.mBotBannerLandView.setVisibility(View.GONE);
			this.mIsLanscape = false;
			
			this.titleBar = (TextView) this.findViewById(R.id.tv_mainTitlebar_port);
			this.mBtnTerm = (PMCButton) this.findViewById(R.id.pg_btn_term_port);
			this.mBtnEvent = (PMCButton) this.findViewById(R.id.pg_btn_event_port);
			this.mBtnLocation = (PMCButton) this.findViewById(R.id.pg_btn_location_port);
			this.mBtnDecreaseUnit = (PMCButton) this.findViewById(R.id.btnDecreaseUnit_port);
			this.mBtnIncreaseUnit = (PMCButton) this.findViewById(R.id.btnIncreaseUnit_port);
			this.mSbUnit = (SeekBar) this.findViewById(R.id.pg_sb_unit_port);
			this.mTvUnit = (TextView) this.findViewById(R.id.pg_tv_unit_port);
		}
		// Listeners go on the freshly looked-up widgets; the other orientation's copies keep
		// whatever was set on them earlier.
		this.mBtnIncreaseUnit.setOnResizeListener(this);
		this.mBtnDecreaseUnit.setOnResizeListener(this);
		this.mBtnEvent.setOnResizeListener(this);
		this.mBtnTerm.setOnResizeListener(this);
		this.mBtnLocation.setOnResizeListener(this);
		this.titleBar.setText(R.string.string_9);
		this.mBtnTerm.setOnClickListener(this);
		this.mBtnEvent.setOnClickListener(this);
		this.mBtnLocation.setOnClickListener(this);
		this.mSbUnit.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only update when seekbar change finish
				updateKatamaryUnit();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) { }
		});
		this.mBtnIncreaseUnit.setOnClickListener(new OnClickListener() {
			 @Override public void onClick(View v) {
				 // The progress is capped at getMax. updateKatamaryUnit is called even when the
				 // cap was hit, and then finds nothing changed.
				 if (mSbUnit.getProgress() < mSbUnit.getMax())  {
					 mSbUnit.setProgress(1 + mSbUnit.getProgress()); 
				} 
				updateKatamaryUnit(); 
			 } 
		 });
		this.mBtnDecreaseUnit.setOnClickListener(new OnClickListener() { 
			@Override public void onClick(View v) { 
				// The decrement stops at 0, which is the lowest unit index.
				if (mSbUnit.getProgress() > 0) {
					 mSbUnit.setProgress(mSbUnit.getProgress() - 1); 
				}
				updateKatamaryUnit(); 
			}
		});
		
		// Only after a rotation: re-clicking the current tab restyles the new buttons. changeView
		// with the same index skips the rebuild and only sets the bottom bar, and the seek bar is
		// then reloaded from the filter.
		if (this.mIsChangeOri) {
			CommonUtils.logDebug(TAG,"updateView()..onClick is calling");
			switch (mCurrentViewIndex) {
			case TERM_VIEW_INDEX:
				onClick(this.mBtnTerm);
				break;
			case LOCATION_VIEW_INDEX:
				onClick(this.mBtnLocation);
				break;
			default:
				onClick(this.mBtnEvent);
				break;
			}
			PhotoGroupHolder holder = this.mGroupHoders[mCurrentViewIndex];
			this.mSbUnit.setMax(holder.filterType.getNumUnits() - 1);
			this.mSbUnit.setProgress(holder.filterType.getCurrentUnit());
			this.mTvUnit.setText(holder.filterType.getFilterName());
		}
	}
	
	private void changeView(int viewIndex) {
		// Switching shows the chosen holder and pauses the others; calling with the current index
		// only sets the bottom bar visibility.
		if (viewIndex !=  this.mCurrentViewIndex) {
			for (PhotoGroupHolder holder : this.mGroupHoders)	{
				if (holder.viewIndex == viewIndex) {
					// The visible count is last - first + 1, so first 3 and last 8 give 6 items to
					// decode first.
					int first = holder.gvContent.getFirstVisiblePosition();
					int last = holder.gvContent.getLastVisiblePosition();
					holder.katamaryBitmap.setVisibleItem(first, last-first + 1);
					holder.katamaryBitmap.resumeDecoding();
				} else {
					// Hidden views drop their decoded bitmaps and stop decoding to save memory.
					holder.katamaryBitmap.releaseCache();
					holder.katamaryBitmap.pauseDecoding();
				}
			}
			// The index is updated before updateDisplayView so each holder compares against the
			// new view.
			this.mCurrentViewIndex = viewIndex;
			for (int i = 0; i < this.mGroupHoders.length; i++) {
				this.mGroupHoders[i].updateDisplayView(this.mCurrentViewIndex);
			}
			PhotoGroupHolder holder = mGroupHoders[this.mCurrentViewIndex];
			// The seek range is 0 to getNumUnits() - 1, so five units give positions 0 through 4,
			// one per unit.
			mSbUnit.setMax(holder.filterType.getNumUnits() - 1);
			mSbUnit.setProgress(holder.filterType.getCurrentUnit());
			mTvUnit.setText(holder.filterType.getFilterName());
			if (!holder.isKatamaryCreated) {
				// Create katamary for this view
				holder.createKatamary(true);
			} else {
				// Katamary is already created, only update downloader and the no-photo text
				mTextNoPhoto.setVisibility(holder.cursor != null && holder.cursor.getCount() != 0
						? View.GONE : View.VISIBLE);
				this.updateDownloadProcess(mCurrentViewIndex);
			}
		}

		// Hide bottom view at event view
		if (viewIndex == EVENT_VIEW_INDEX) {
			if (this.mIsLanscape) {
				this.mBotBannerLandView.setVisibility(View.GONE);
			} else {
				this.mBotBannerPortView.setVisibility(View.GONE);
			}
		} else {
			if (this.mIsLanscape) {
				this.mBotBannerLandView.setVisibility(View.VISIBLE);
			} else {
				this.mBotBannerPortView.setVisibility(View.VISIBLE);
			}
		}

	}
	/**
	 * Update download process
	 * @param newDownloadIndex
	 */
	private void updateDownloadProcess(int newDownloadIndex) {
		// If the requested view already owns the running download and it has not finished, it is
		// just unpaused.
		if (newDownloadIndex == this.mCurrentDownloadIndex) {
			KatamaryDownloader downloader = this.mDownloaders[newDownloadIndex];
			if (downloader != null && !downloader.isFinish()) {
				downloader.setPause(false);
				return;	
			}
		}
		// Otherwise the first unfinished downloader at another index is unpaused and becomes the
		// current one. For example, with 0 finished and 1 unfinished, a request for 2 resumes 1.
		// This method never pauses any downloader.
		for (int i= 0; i < this.mDownloaders.length; i++) {
			if (i != newDownloadIndex) {
				KatamaryDownloader downloader = this.mDownloaders[i];
				if (downloader!= null && !downloader.isFinish()) {
					downloader.setPause(false);
					this.mCurrentDownloadIndex = i;
					break;
				}
			}
		}
	}

	@Override
	public void onResize() {
			// Called when a PMCButton reports a resize, which also happens when the unit texts
			// change between tabs.
			resizeUnitButton();
	}
	/**
	 * Auto resize Day unit button of main view fit to its length
	 *
	 */
	private void resizeUnitButton() {
		CommonUtils.logInfo(TAG, "**********change size********");
		// Each width is measured from the button's own text, and both buttons are then given the
		// larger one, so 80 and 120 become 120 each.
		int btnDecreaseUnitWidth = CommonUtils.getButtonWidthByTextContent(
				mBtnDecreaseUnit);
		int btnIncreaseUnitWidth = CommonUtils.getButtonWidthByTextContent(
				mBtnIncreaseUnit);

		FrameLayout.LayoutParams btnDesUnitWidth = 
			(FrameLayout.LayoutParams) mBtnDecreaseUnit.getLayoutParams();
		FrameLayout.LayoutParams btnInUnitWidth = 
			(FrameLayout.LayoutParams) mBtnIncreaseUnit.getLayoutParams();
		final int max = Math.max(btnDecreaseUnitWidth, btnIncreaseUnitWidth);

		// Make 2 button has equal width
		CommonUtils.logError(TAG, "Max width = " + max);
		btnDesUnitWidth.width = max;
		btnInUnitWidth.width = max;
	}
	
	private void startSyncData() {
		// Local sync always runs; Picasa sync runs only when a stored account name is not null.
		PhotoMovieApplication.mPiCsService.performSyncLocal();
		if(PreferenceUtils.getPicasaAccount(getBaseContext()) != null) {
			PhotoMovieApplication.mPiCsService.performSyncPicasa(
					PreferenceUtils.getPicasaAccount(getBaseContext()));
		}
	}
	
	/**
	 * Bundles everything for one view: the grid, its filter, the cursor and groups from the
	 * service, the adapter and the decoder. It is an inner class so it can use the activity's
	 * shared spinner, empty-text view and downloader array.
	 */
	private class PhotoGroupHolder 
	{
		protected GridView gvContent;
		protected int viewIndex;
		protected Cursor cursor;
		protected KatamaryAdapter adapter;
		protected KatamaryBitmap  katamaryBitmap;
		protected ArrayList<Katamary> katamaries;
		protected Filter.Type filterType;
		protected boolean isKatamaryCreated = false;
		/**
		 * A Handler created without a Looper is bound to the thread that constructs the holder.
		 * That is the main thread in initilize, so decoded bitmaps reach the views on the UI
		 * thread.
		 */
		protected Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// Notify update UI after bitmap decoded
				case UPDATE_UI_AFTER_DECODED_MSG: {
					KatamaryBitmap.BitmapValue bitmapValue = (KatamaryBitmap.
							BitmapValue) msg.obj;
					if (bitmapValue != null) {
						// getChildAt is relative to the first visible cell, so position 12 with
						// first visible 10 maps to child 2. Results for hidden views or off-screen
						// cells are dropped.
						final int firstItem = PhotoGroupHolder.this.gvContent.
								getFirstVisiblePosition();
						final int lastItem = PhotoGroupHolder.this.gvContent.
								getLastVisiblePosition();
						final int pos = bitmapValue.postion;
						if (PhotoGroupHolder.this.viewIndex == mCurrentViewIndex
								&& firstItem <= pos && pos <= lastItem) {
							// Only update UI on visible item
							View updateView = 
								PhotoGroupHolder.this.gvContent.getChildAt
								(pos - firstItem);
							// The adapter stores its ViewHolder as each cell's tag, and each cell
							// has three image slots.
							final KatamaryAdapter.ViewHolder holder = (KatamaryAdapter.ViewHolder) updateView.getTag();
							
							if (bitmapValue.bitmap != null
									&& !bitmapValue.bitmap.isRecycled()) {
								// align 2 fills slot 0, align 1 fills slot 1, and any other value
								// fills slot 2. Recycled bitmaps are skipped above.
								if (bitmapValue.align == 2) {
									holder.imageViews[0].setImageBitmap(
											bitmapValue.bitmap);
								} else if (bitmapValue.align 
										== 1) {
									holder.imageViews[1].setImageBitmap(
											bitmapValue.bitmap);
								} else {
									holder.imageViews[2].setImageBitmap(
											bitmapValue.bitmap);
								}
							}
						}
					}
					break;
				}
				default:
					break;
				}
			}
		};
		
		/**
		 * Posted through runOnUiThread after a rebuild. It shows the empty text for a null or
		 * empty cursor, attaches the new adapter and swaps the spinner for the grid now that
		 * isKatamaryCreated is true.
		 */
		private Runnable setAdapter = new Runnable() {
			@Override
			public void run() {
				if (PhotoGroupHolder.this.cursor != null && 
						PhotoGroupHolder.this.cursor.getCount() != 0) {
					mTextNoPhoto.setVisibility(View.GONE);
				} else {
					mTextNoPhoto.setVisibility(View.VISIBLE);
				}
				PhotoGroupHolder.this.gvContent.setAdapter(
						PhotoGroupHolder.this.adapter);
				PhotoGroupHolder.this.updateDisplayView(mCurrentViewIndex);
			};
		};
		
		public PhotoGroupHolder(int index,GridView gv, Filter.Type type) {
			this.viewIndex = index;
			this.gvContent = gv;
			this.filterType = type;
			// The decode callback may run off the UI thread, so it only packs the result into a
			// message for mHandler.
			this.katamaryBitmap = new KatamaryBitmap(getApplicationContext(), 
					new KatamaryBitmap.DecodeHandler() {
						@Override
						public void decoded(KatamaryBitmap.BitmapKey bitmapKey, KatamaryBitmap.BitmapValue bitmapValue) {
							Message msg = mHandler.obtainMessage(UPDATE_UI_AFTER_DECODED_MSG);
							msg.obj = bitmapValue;
							mHandler.sendMessage(msg);
						}
			});
			// The decoder runs from construction until onDestroy calls destroy, with pause and
			// resume in between.
			this.katamaryBitmap.start();
		}
		/**
		 * Create katamary/adapter/downloader each time katamary is change
		 */
		public void createKatamary(boolean isShowProgressBar) {
			CommonUtils.logDebug(TAG,"createKatamary()..BEGIN");
			final long begin = System.currentTimeMillis();
			// The spinner is optional because a broadcast-driven rebuild keeps the old grid
			// visible until the new adapter arrives.
			if (isShowProgressBar) {
				mLoadingView.setVisibility(View.VISIBLE);
				this.gvContent.setVisibility(View.GONE);
			}
			// The old downloader is stopped before the new query so it stops working on a cursor
			// about to be closed.
			if (mDownloaders[this.viewIndex] != null) {
				mDownloaders[this.viewIndex].setPause(true);
				mDownloaders[this.viewIndex].setFinish(true);
			}
			// All decoders pause, not just this one. Only this holder's decoder resumes when the
			// result arrives, and the others resume through changeView or onResume.
			for (PhotoGroupHolder holder : mGroupHoders)	{
				holder.katamaryBitmap.pauseDecoding();
			}
			// "%" is passed as the first argument together with this holder's filter. The result
			// map holds the cursor under key 0 and the group list under key 1.
			PhotoMovieApplication.mPiCsService.createKatamary("%", 
					this.filterType, new AsyncTaskListener() {
				@Override
				public void onNotify(Result result) {
					@SuppressWarnings("unchecked")
					final HashMap<Integer, Object> value = (HashMap<Integer, Object>) result.getResult();
					// The old cursor is closed before the new one replaces it.
					if (cursor != null) {
						cursor.close();
					}
					// The holder is marked created as soon as data arrives, before the adapter is
					// attached.
					isKatamaryCreated = true;
					cursor = (Cursor) value.get(0);
					katamaries = (ArrayList<Katamary>) value.get(1);
					katamaryBitmap.setDataSource(katamaries);
					katamaryBitmap.resetPosition();
					adapter = new KatamaryAdapter(GroupActivity.this, katamaries, 
							katamaryBitmap);
					// Every view but the event view sets the adapter's reserve flag to true.
					if (viewIndex == EVENT_VIEW_INDEX) {
						adapter.setReserve(false);
					} else{
						adapter.setReserve(true);
					}
					
					// Recreate downloader for the new cursor and adapter
					KatamaryDownloader downloader = mDownloaders[viewIndex];
					// The slot is checked again because a different downloader may have been
					// stored here since the request was made.
					if (downloader != null) {
						downloader.setPause(true);
						downloader.setFinish(true);
					}
					// When the activity is finishing, no downloader is started and no adapter is
					// attached.
					if (!isFinishing()) {
						mDownloaders[viewIndex] = new KatamaryDownloader(
								GroupActivity.this, cursor, 
								adapter, new DownloadListener() {
							@Override
							public void onFinishDownload(Integer[] values) {
								final int pos = values[0];
								final int index = values[1];
								final int align = values[2];
								updateUIAfterDownloaded(pos, index, align);
							}
						});
						// Each downloader thread gets a name built from its view index.
						mDownloaders[viewIndex].setName("KatamaryDownloader-" + viewIndex);
						mDownloaders[viewIndex].updateLocalPaths();
						mDownloaders[viewIndex].start();
						// Chooses which downloader runs by the view shown now, which may differ
						// from this holder's view.
						updateDownloadProcess(mCurrentViewIndex);
						katamaryBitmap.resumeDecoding();
						// Adapter changes must happen on the UI thread, and this callback may not
						// be on it.
						GroupActivity.this.runOnUiThread(setAdapter);
					}
					final long end = System.currentTimeMillis();
					CommonUtils.logDebug(TAG,"createKatamary()..END. Total time: "+(end-begin));
				}
			});
		}
		
		private void updateUIAfterDownloaded(int position, int resource, 
				int align) {
			// A finished download only triggers a bitmap build when this holder is showing and the
			// position is on screen. The rest are built later, when their cells are decoded after
			// scrolling.
			final int firstItem = this.gvContent.getFirstVisiblePosition();
			final int lastItem = this.gvContent.getLastVisiblePosition();
			if (viewIndex == mCurrentViewIndex) {
				// Only update UI on visible item and is still in current view index
				if (firstItem <= position && position <= lastItem) {
					katamaryBitmap.createKatamaryBitmap(
					        position, resource, align);
				}
			}
		}

		public void updateDisplayView(int currentView) {
			// A hidden holder only hides its grid. The shown holder shows the shared spinner until
			// its groups exist, then shows the grid.
			if (this.viewIndex != currentView) {
				this.gvContent.setVisibility(View.GONE);
			} else {
				if (!this.isKatamaryCreated) {
					mLoadingView.setVisibility(View.VISIBLE);
					this.gvContent.setVisibility(View.GONE);
				} else {
					mLoadingView.setVisibility(View.GONE);
					this.gvContent.setVisibility(View.VISIBLE);			
				}
			}
		}
	}
}
