package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

import java.util.ArrayList;

/**
 * Downloader for engine
 */
public class EngineDownloader extends Downloader {


	// List of index of photos
	private ArrayList<Integer> mPhotosIndex;

    // Anims
    private ArrayList<Animation> mAnims = null;

    /**
	 * Init data
	 * 
	 * @param context Context
	 * @param photos List of photos
	 * @param localPaths List of local paths
	 * @param status List of status
	 * @param listener To call back
	 */
    public EngineDownloader(Context context, ListData photos,
            ArrayList<String> localPaths, ArrayList<Boolean> status,
            DownloadListener listener) {
		// The overridden updateLocalPaths runs here, before setPhotoIndex can be called. It does
		// not use mPhotosIndex.
		super(context, photos, localPaths, status, listener);

		// Update local paths
		updateLocalPaths();
	}

	@Override
    protected final String loadPhoto(String url) throws ConnectException {
		// Set public level of current photo and cache image
		mOptions.setPulicLevel(mItems.getPublicLevel(mCurrentPos));
        String localPath = ImageUtils.cacheImage(mContext, url, mOptions
        );

        // This loop only logs where mCurrentPos sits in mPhotosIndex. mPhotosIndex must be set
        // before the task runs, or this throws NullPointerException.
        for (int i = 0; i < mPhotosIndex.size(); i++) {
            if (mPhotosIndex.get(i) == mCurrentPos) {
                CommonUtils.logError("EngineDownloader",
                        "[loadPhoto] finish downloading in pos = " + i);
                break;
            }
        }
		return localPath;
	}

	@Override
    public final String getUrl(int pos) {
        return mItems.getOriginalUrl(pos);
    }

	@Override
    protected void onProgressUpdate(Integer... pos) {
        // The check uses mCurrentPos, not the published value. For a position before the first
        // visible one, the listener is not called and the pause set after each load is cleared, so
        // loading goes on. Otherwise mIsPause stays true until a caller clears it.
        if ((mCurrentPos < mFirstVisiblePos) && mCurrentPos != -1){
            // Un-pause downloader
            mIsPause = false;
            return;
        } else {
            if (mCommunicator != null) {
                mCommunicator.onFinishDownload(pos);
            }
        }
    }

	/**
	 * Set list photos index
	 * 
	 * @param photosIndex List photos index
	 */
	public final void setPhotoIndex(ArrayList<Integer> photosIndex) {
		mPhotosIndex = photosIndex;
	}
	
	@Override
    protected final void findPositionToLoad() {
        // First, we find from visible pos
        int firstPos = -1;
        boolean isDownloaded;
        boolean containPhoto;

        int i;
        // Finds the first unloaded position that is in mPhotosIndex, searching from the first
        // visible position to the end and then from the start. It leaves -1 when none is found.
        // With first visible 4 and unloaded selected positions 1 and 6, the result is 6.
        for (i = mFirstVisiblePos; (mPhotosIndex != null) && (i < mStatus.size()); i++) {
            if (!mStatus.get(i)) {
                // PhotosIndex are chosen index photos selected by user
                // As the engine option
                containPhoto = mPhotosIndex.contains(i);

                if (containPhoto) {
                    firstPos = i;
                    break;
                }
            }
        }

        // If not found first pos yet, we start find positions less than first
        // visible pos
        if (firstPos == -1) {
            for (i = 0; i < mFirstVisiblePos; i++) {
                // Define the downloaded or not yet ?
                isDownloaded = mStatus.get(i);
                if (!isDownloaded) {
                    containPhoto = mPhotosIndex.contains(i);

                    if (containPhoto) {
                        firstPos = i;
                        break;
                    }
                }
            }
        }
        mCurrentPos = firstPos;
    }

	@Override
    public final void updateLocalPaths() {
        if (mLocalPaths == null)
            return;

        String url;
        String localPath;

        for (int i = 0; i < mLocalPaths.size(); i++) {
        	// check valid from public level
			mOptions.setPulicLevel(mItems.getPublicLevel(i));

            // Get local content
            String content = getLocalContent(i);

            boolean existLocal = false;
            if (TextUtils.isEmpty(content) == false) {
                // Check has exists Local
                existLocal = new PiCsService(mContext).isExistLocalPhoto(content);
            }

            if (existLocal) {
                // If local content is valid, we keep it
                mLocalPaths.set(i, content);
                mStatus.set(i, true);
            } else {
                url = getUrl(i);
                boolean isValidUrl = CommonUtils.isValidURL(url);
                if (isValidUrl == true) {
                    localPath = ImageUtils.getLocalPath(mContext, url, mOptions);
                    if (TextUtils.isEmpty(localPath) == true) {
                        // Check with the other public level
                        String level = mOptions.getPulicLevel();
                        // Any level other than "public", including an empty one, is retried as
                        // "public".
                        if (TextUtils.equals(level, "public")) {
                            level = "private";
                        } else {
                            level = "public";
                        }
                        mOptions.setPulicLevel(level);
                        localPath = ImageUtils.getLocalPath(mContext, getUrl(i), mOptions);
                    }
                } else {
                    // URL is not valid: keep it as it is
                    localPath = url;
                }

                // A non-empty invalid URL is stored as the path itself, so it counts as loaded.
                mLocalPaths.set(i, localPath);
                if (!TextUtils.isEmpty(localPath)) {
                    mStatus.set(i, true);
                } else {
                    mStatus.set(i, false);
                }
            }
        }
    }

	@Override
    public final void releaseMemory() {
		super.releaseMemory();
	}

	@Override
    protected void pauseDownloader() {
        super.pauseDownloader();
        mIsPause = true;
        if (mStatus != null) {
            // Only set download status for current pos
            // In some case, current position in downloaded
            // BUT visible pos is larger than it (when scroll grid view from
            // bottom to top)
            if (mCurrentPos < mStatus.size()) {
                // Only the upper bound is checked. In the download loop, mCurrentPos is already at
                // least 0.
                mStatus.set(mCurrentPos, true);
            }
        }
    }

    public boolean isFullDownload() {
        // With no status or no selected indexes there is nothing to wait for. Indexes outside
        // mStatus are skipped.
        if (mStatus == null || mPhotosIndex == null || mPhotosIndex.size() <= 0) {
            return true;
        }

        for (int i = 0; i < mPhotosIndex.size(); i++) {
            int photoIndex = mPhotosIndex.get(i);
            if (photoIndex < 0 || photoIndex >= mStatus.size()) {
                continue;
            }

            if (!mStatus.get(photoIndex)) {
                return false;
            }
        }
        return true;
    }

    public void setAnimation(ArrayList<Animation> anims){
        mAnims = anims;
    }

    @Override
    public String getLocalContent(int pos) {
        return mItems.getLocalContent(pos);
    }

}
