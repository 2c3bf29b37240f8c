/*
 * Shows the progress and outcome of a movie upload driven by a MovieUploader, inside a frame
 * inflated from upload_frame. Callers set the uploader and save/share type first, because
 * updateView and both updateCompletedPercent methods dereference mMovieUploader. They then call
 * updateCompletedPercent repeatedly: while the upload runs it turns byte counts into a percent,
 * and once the uploader reports finished it shows the result instead. Every widget change is
 * posted as a message to mHandler, which applies it on the thread whose looper the handler was
 * bound to when the view was built.
 */
package com.symerel.photomoviecreator_core.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Constants;

public class UploadFrameView extends LinearLayout {

	private LinearLayout mMainLayout;
	private ProgressBar mProgressBar;
	private ImageView   mIvUploadResult;
	private TextView    mTvUploadStatus;
	private TextView    mTvUploadPercent;
	private LinearLayout mTimeRemainlLayout;
	private Button      mBtnStopUploading;
	
	private static final int UPDATE_UPLOADING_PERCENT = 100;
	private static final int UPDATE_UPLOADING_RESULT = 101;
	private static final int CLOSE_VIEW = 102;
	private static final int DELAY_TIME = 5000;
	/**
	 * Tracks whether the stop button is visible; showHideDetail, hideDetail and the result message
	 * keep it in step with that button.
	 */
	private boolean mIsShowed = false;
	private boolean mUploadResult;
	private int mSaveShareType;
	private MovieUploader mMovieUploader;
	/**
	 * Static, so every instance shares the last percent shown; a positive value acts as a floor
	 * for later updates, -1 forces the next update to show 0, and CLOSE_VIEW resets it to 0.
	 */
	public static int mUploadPercent = 0;
	/**
	 * Height in density-independent units for the result state, scaled by Constants.PIXEL_DENSITY;
	 * a density of 2.0 gives 66 pixels.
	 */
	private static final int MIN_HEIGHT = 33;
	
	public UploadFrameView(Context context) {
		super(context);
		inflateLayout();
	}
	
	public UploadFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}
	
	private void inflateLayout() {
		inflate(getContext(), R.layout.upload_frame, this);
		mMainLayout = (LinearLayout)findViewById(R.id.up_ll_main_layout);
		mProgressBar = (ProgressBar)findViewById(R.id.up_progress_upload);
		mTvUploadStatus = (TextView)findViewById(R.id.up_tv_upload_status);
		mTvUploadPercent = (TextView)findViewById(R.id.up_tv_upload_percent);
		mTimeRemainlLayout = (LinearLayout)findViewById(R.id.up_ll_time_remain_layout);
		mBtnStopUploading = (Button)findViewById(R.id.up_btn_stop_uploading);
		mIvUploadResult = (ImageView)findViewById(R.id.up_iv_result);
		// A clickable frame consumes taps; updateView clears this while an auto-close is pending
		// and the next percent update sets it again.
		setClickable(true);
	}
	
	
	public void setMovieUploader(MovieUploader uploader) {
		mMovieUploader = uploader;
	}
	
	public void setOnStopClickListener(android.view.View.OnClickListener additionalListener) {
		mBtnStopUploading.setOnClickListener(additionalListener);
	}
	
	public boolean getUploadResult() {
		return mUploadResult;
	}

	public void setSaveShareType(int saveShareType) {
		mSaveShareType = saveShareType;
	}
	
	/**
	 * Toggles the stop button; a second call returns it to its previous visibility.
	 */
	public void showHideDetail() {
		if (mIsShowed) {
			mIsShowed = false;
			mBtnStopUploading.setVisibility(View.GONE);
		} else {
			mIsShowed = true;
			mBtnStopUploading.setVisibility(View.VISIBLE);
		}
	}
	
	
	public void hideDetail() {
		mIsShowed = false;
		mBtnStopUploading.setVisibility(View.GONE);
	}
	
	/**
	 * Bound to the constructing thread's looper, so posting here lets upload callbacks on other
	 * threads change widgets.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_UPLOADING_PERCENT: // update upload percent
				mIvUploadResult.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				mTvUploadPercent.setVisibility(View.VISIBLE);
				mTimeRemainlLayout.setVisibility(View.GONE);
				mTvUploadStatus.setText(R.string.string_152);
				// msg.obj is the boxed int from updateUploadProcess, read back through its string
				// form.
				int uploadPercent = Integer.parseInt(msg.obj.toString());
				// Keeps the shown percent from falling back: with 40 stored, an incoming 35 shows
				// 40 and an incoming 50 shows 50.
				if(mUploadPercent>0) {
					if(uploadPercent>=mUploadPercent) {
						uploadPercent = uploadPercent;
					} else {
						uploadPercent = mUploadPercent;
					}
				}
				if(mUploadPercent==-1) {
					uploadPercent = 0;
					mUploadPercent = uploadPercent;
				}
				mTvUploadPercent.setText(uploadPercent + "%");
				// Restores full height after a result message shrank the frame to MIN_HEIGHT.
				mMainLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT; 
				UploadFrameView.this.setClickable(true);
				mUploadPercent = uploadPercent;
				break;
				
			case UPDATE_UPLOADING_RESULT: // update upload Result
				mIvUploadResult.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mTvUploadPercent.setVisibility(View.GONE);
				mTimeRemainlLayout.setVisibility(View.GONE);
				mIsShowed = false;
				mBtnStopUploading.setVisibility(View.GONE);
				if (mUploadResult) {
					mIvUploadResult.setImageDrawable(getResources().getDrawable(R.drawable.success_icon));
					mTvUploadStatus.setText(R.string.string_153);
				} else {
					mIvUploadResult.setImageDrawable(getResources().getDrawable(R.drawable.fail_icon));
					mTvUploadStatus.setText(R.string.string_195);
				}
				mMainLayout.getLayoutParams().height = (int) (MIN_HEIGHT*Constants.PIXEL_DENSITY);
				break;
				
				
			case CLOSE_VIEW:
				// The view hides and the uploader is ended only if no new upload started during
				// the delay; the shared percent resets either way.
				if (!mMovieUploader.isRunning()) {
					setVisibility(View.GONE);
					mMovieUploader.setEnd();
				}
				mUploadPercent=0;
				break;
			}
		}
	};
	
	/**
	 * Update upload process shown in this view
	 * 
	 * @param percent
	 */
	public void updateUploadProcess(int percent) {
		Message msg = mHandler.obtainMessage(UPDATE_UPLOADING_PERCENT, percent);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Update view when upload
	 * 
	 * @param result upload result
	 */
	public void updateView(boolean result) {
		// With no files to upload, no result is shown and no close is scheduled.
		if (mMovieUploader.getTotalFiles() > 0) {
			mUploadResult = result;
			Message msg = mHandler.obtainMessage(UPDATE_UPLOADING_RESULT);
			mHandler.sendMessage(msg);
			// Only a successful upload with save/share type 1 or 2 closes itself, after 5000 ms;
			// taps are ignored in the meantime.
			if (result && (mSaveShareType == 1 || mSaveShareType == 2)) {
				setClickable(false);
				Message msgClose = mHandler.obtainMessage(CLOSE_VIEW);
				mHandler.sendMessageDelayed(msgClose, DELAY_TIME);
			}
	    }
	}
	
	/**
	 * Upload percent
	 */
	public void updateCompletedPercent() {
		long completedBytes = mMovieUploader.getUploadedBytes();
		long totalBytes = mMovieUploader.getTotalBytes();
		updateCompletedPercent(completedBytes, totalBytes);
	}
	
	/***
	 * Upload percent.
	 * 
	 * @param completedBytes
	 * @param totalBytes
	 */
	public void updateCompletedPercent(long completedBytes, long totalBytes) {
		// A finished uploader skips the percent and shows its result through updateView.
		if (!mMovieUploader.isFinished()) {
			int percent = 0;
			if (totalBytes > 0) {
				// Float division keeps small fractions: 1,500 of 2,000 bytes gives 75, where
				// integer division would give 0 before the multiply.
				percent = (int) (((float) completedBytes / totalBytes * 100));
				if (percent > 100)
					percent = 100;
				updateUploadProcess(percent);
			} else
				updateUploadProcess(0);

		} else {
			updateView(mMovieUploader.getUploadResult());
		}
	}



}
