/*
 * Runs one background thread that turns thumbnail file paths into rotated bitmaps for a grid of
 * photo groups. The UI side queues work through createKatamaryBitmap or through a miss in
 * getBitmapFromCache, reports scrolling and the visible range, and pauses or resumes decoding. run
 * takes the oldest queued request, decodes it outside the lock, stores it in an access-ordered
 * cache and calls the DecodeHandler. The object's own monitor guards all shared state, and every
 * change that can free the waiting thread calls notifyAll. Nothing can be queued through
 * createKatamaryBitmap before setDataSource.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.widget.AbsListView;

import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decoder thread and bitmap cache of the photo-group grid. A thumbnail is decoded from its file,
 * turned by the angle of its align (0: 0, 1: +5, 2: -5 degrees, as KatamaryAdapter shows them),
 * cached under position, path and angle, and reported through the DecodeHandler. Requests wait
 * while decoding is paused or the list scrolls, and requests for positions that left the visible
 * range are dropped.
 */
public class KatamaryBitmap extends Thread {
    private static final String TAG = "KatamaryBitmap";

    /** Angle of each align, indexed by align. */
    private static final float[] ANGLES = new float[] {
            0f, 5f, -5f
    };

    /** Bitmaps kept: three thumbnails of a few screens of cells. */
    private static final int MAX_CACHE = 90;

    /** Key of a decoded thumbnail. Position, path and angle together form the cache key. */
    public static class BitmapKey {
        /**
         * The fields are public and mutable. A key must not change after it is put in a map, or
         * its hash will no longer find it.
         */
        public int postion;
        public String path;
        public float angle;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BitmapKey)) {
                return false;
            }
            BitmapKey key = (BitmapKey) o;
            // Comparing angles with == is exact here, because keys queued by this class always
            // take their angle from ANGLES and never compute it.
            return postion == key.postion && angle == key.angle && TextUtils.equals(path, key.path);
        }

        @Override
        public int hashCode() {
            // The hash uses the same three fields as equals, so equal keys hash alike.
            // floatToIntBits gives the float a stable int form.
            return (postion * 31 + Float.floatToIntBits(angle)) * 31
                    + (path == null ? 0 : path.hashCode());
        }
    }

    /** A decoded thumbnail with its cell position and align. */
    public static class BitmapValue {
        /**
         * postion repeats the key's position. align is the ANGLES index the request came with, so
         * the handler can match the bitmap to its cell's layout.
         */
        public int postion;
        public Bitmap bitmap;
        public int align;
    }

    /** Told of each decoded thumbnail, on the decoder thread. */
    public interface DecodeHandler {
        /**
         * This is called with no lock held, on the decoder thread. An implementation must move any
         * view update to the UI thread itself.
         */
        void decoded(BitmapKey bitmapKey, BitmapValue bitmapValue);
    }

    private final DecodeHandler mDecodeHandler;

    /** Least recently used first. Dropped entries are not recycled: a cell may still show them. */
    private final LinkedHashMap<BitmapKey, Bitmap> mCache = new LinkedHashMap<BitmapKey, Bitmap>(
            16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<BitmapKey, Bitmap> eldest) {
            // Access order, set by the true flag, plus this check evicts the least recently used
            // key on the put that brings the size to 91.
            return size() > MAX_CACHE;
        }
    };

    /** Waiting requests, oldest first, each with its align. */
    private final LinkedHashMap<BitmapKey, Integer> mRequests = new LinkedHashMap<BitmapKey, Integer>();

    /**
     * This stays null until setDataSource runs, and createKatamaryBitmap ignores every request
     * while it is null.
     */
    private ArrayList<Katamary> mKatamaries;

    private boolean mIsPause = false;

    private boolean mIsFinish = false;

    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private int mFirstVisible = 0;

    private int mVisibleCount = Integer.MAX_VALUE;

    /**
     * context is not stored; only the handler is kept. The caller still has to start the thread.
     */
    public KatamaryBitmap(Context context, DecodeHandler decodeHandler) {
        super("KatamaryBitmap");
        mDecodeHandler = decodeHandler;
    }

    @Override
    public void run() {
        while (true) {
            BitmapKey key;
            int align;
            synchronized (this) {
                // The thread sleeps while the queue is empty, decoding is paused or the list is
                // not idle. mIsFinish overrides all three, so destroy always wakes it up for good.
                while (!mIsFinish && (mIsPause || mRequests.isEmpty()
                        || mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread just as destroy would, but it leaves
                        // mIsFinish false.
                        return;
                    }
                }
                if (mIsFinish) {
                    return;
                }
                // This takes the oldest request. The wait loop has already guaranteed that the
                // queue is not empty.
                Iterator<Map.Entry<BitmapKey, Integer>> it = mRequests.entrySet().iterator();
                Map.Entry<BitmapKey, Integer> request = it.next();
                it.remove();
                key = request.getKey();
                align = request.getValue();
                // A key that was already decoded is dropped here without decoding it again. This
                // happens when a cache miss re-queued the key while the earlier decode was still
                // running.
                if (mCache.containsKey(key)) {
                    continue;
                }
            }
            // Decoding runs without the lock, so UI calls that queue work, pause or read the cache
            // are not blocked by file reads.
            Bitmap bitmap = decode(key.path, key.angle);
            // A failed decode tells the handler nothing and is tried again only if the key is
            // requested again.
            if (bitmap == null) {
                continue;
            }
            BitmapValue value = new BitmapValue();
            value.postion = key.postion;
            value.bitmap = bitmap;
            value.align = align;
            synchronized (this) {
                // destroy may have run during the decode. In that case the bitmap is neither
                // cached nor reported.
                if (mIsFinish) {
                    return;
                }
                mCache.put(key, bitmap);
            }
            // The handler runs after the lock is released, so a slow handler does not hold up the
            // UI thread's calls into this object.
            mDecodeHandler.decoded(key, value);
        }
    }

    /**
     * Decodes thumbnail photoIndex of the group at position, turned by the align's angle.
     */
    public void createKatamaryBitmap(int position, int photoIndex, int align) {
        synchronized (this) {
            // An out-of-range position, or any position before setDataSource, is ignored silently.
            if (mKatamaries == null || position < 0 || position >= mKatamaries.size()) {
                return;
            }
            String[] thumbnails = mKatamaries.get(position).getThumbnails();
            if (photoIndex < 0 || photoIndex >= thumbnails.length) {
                return;
            }
            BitmapKey key = new BitmapKey();
            key.postion = position;
            key.path = thumbnails[photoIndex];
            // align indexes ANGLES unchecked, so it must be 0, 1 or 2. Example: align 2 gives -5
            // degrees and the key (position, path, -5).
            key.angle = ANGLES[align];
            request(key, align);
        }
    }

    /**
     * @return the cached bitmap, or null; a miss queues the decode of that thumbnail
     */
    public synchronized Bitmap getBitmapFromCache(BitmapKey bitmapKey) {
        // A hit also moves the entry to the most recently used end of the access-ordered cache.
        Bitmap bitmap = mCache.get(bitmapKey);
        if (bitmap == null) {
            // The align is recovered from the key's angle, so -5 maps back to align 2. A key whose
            // angle is not in ANGLES is never queued.
            for (int align = 0; align < ANGLES.length; align++) {
                if (ANGLES[align] == bitmapKey.angle) {
                    // A copy is queued so that later changes to the caller's key object cannot
                    // alter the queued key.
                    BitmapKey key = new BitmapKey();
                    key.postion = bitmapKey.postion;
                    key.path = bitmapKey.path;
                    key.angle = bitmapKey.angle;
                    request(key, align);
                }
            }
        }
        return bitmap;
    }

    /** Queues a decode of a loaded thumbnail; empty and unavailable paths have nothing to decode. */
    private void request(BitmapKey key, int align) {
        // Both callers hold this object's monitor, which notifyAll requires; without it, notifyAll
        // would throw IllegalMonitorStateException.
        if (TextUtils.isEmpty(key.path) || "Photo_unavailable".equals(key.path)) {
            return;
        }
        // Asking again for a key that is already queued only updates its align. The LinkedHashMap
        // keeps the key in its first place in the queue.
        mRequests.put(key, align);
        notifyAll();
    }

    private Bitmap decode(String path, float angle) {
        Bitmap bitmap;
        try {
            // Catching OutOfMemoryError means one oversized file loses only its own thumbnail and
            // the thread keeps running. A file that BitmapFactory cannot read gives null.
            bitmap = BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            CommonUtils.logError(TAG, "out of memory decoding " + path);
            return null;
        }
        // Align 0 returns the decoded bitmap as it is, without making a rotated copy.
        if (bitmap == null || angle == 0f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // true turns on filtering for a smoother rotation. The result is the bounding box of the
        // rotated image, so it is slightly larger than the source.
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        // createBitmap may return the source itself. Recycling the source only when it differs
        // frees the unrotated copy without destroying the result.
        if (turned != bitmap) {
            bitmap.recycle();
        }
        return turned;
    }

    public synchronized void pauseDecoding() {
        // No notifyAll is needed here, because pausing can only add a reason to wait.
        mIsPause = true;
    }

    public synchronized void resumeDecoding() {
        mIsPause = false;
        notifyAll();
    }

    /** Recycles every cached bitmap and empties the cache. */
    public synchronized void releaseCache() {
        // Recycled bitmaps may still be held by cells, so call this only once no view draws them.
        for (Bitmap bitmap : mCache.values()) {
            bitmap.recycle();
        }
        mCache.clear();
    }

    /**
     * Only the visible cells are decoded: waiting requests for other positions are dropped.
     * @param firstVisible position of the first visible cell
     * @param visibleCount number of visible cells
     */
    public synchronized void setVisibleItem(int firstVisible, int visibleCount) {
        mFirstVisible = firstVisible;
        mVisibleCount = visibleCount;
        // Example: firstVisible 10 and visibleCount 6 keep the requests for positions 10 to 15 and
        // drop 9 and 16. Requests that arrive later are not checked here.
        Iterator<BitmapKey> it = mRequests.keySet().iterator();
        while (it.hasNext()) {
            int position = it.next().postion;
            if (position < mFirstVisible || position - mFirstVisible >= mVisibleCount) {
                it.remove();
            }
        }
    }

    /** Decoding waits while the list scrolls, and goes on once it is idle. */
    public synchronized void setScrollState(int scrollState) {
        // notifyAll wakes the thread, which goes on only if the new state is SCROLL_STATE_IDLE;
        // any other state sends it back to wait.
        mScrollState = scrollState;
        notifyAll();
    }

    public synchronized void setDataSource(ArrayList<Katamary> katamaries) {
        // The list itself is kept, not a copy. createKatamaryBitmap reads it under the lock.
        mKatamaries = katamaries;
    }

    /** Forgets the waiting requests and the visible range, for a new data source. */
    public synchronized void resetPosition() {
        // Queued keys name positions in the old list, so they are all dropped. The cache is left
        // alone; its keys include the path, so a changed path simply misses.
        mRequests.clear();
        mFirstVisible = 0;
        mVisibleCount = Integer.MAX_VALUE;
    }

    /** Ends the decoder thread; Thread's own destroy would throw. */
    public synchronized void destroy() {
        // The cache is left as it is here; releaseCache recycles it separately.
        mIsFinish = true;
        mRequests.clear();
        notifyAll();
    }
}
