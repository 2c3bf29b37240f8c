/*
 * Drives the KatamaryBitmap decoder thread over one group with two 40x20 PNG thumbnails and
 * collects every decode callback in a queue. The tests then check which key, angle and alignment
 * come back, and that the bitmap is cached and later recycled. Decoding happens only when decoding
 * is resumed, the list is idle and the position is visible. setUp must start the thread before it
 * sets the data source, and tearDown must destroy it and see it end.
 */
package com.symerel.photomoviecreator_core.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.AbsListView;

import com.symerel.photomoviecreator_core.models.Katamary;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;

@RunWith(RobolectricTestRunner.class)
public class KatamaryBitmapTest {

    /**
     * The DecodeHandler runs on the decoder thread and fills this queue; the test thread polls it
     * with a timeout.
     */
    private final LinkedBlockingQueue<Object[]> mDecoded = new LinkedBlockingQueue<Object[]>();
    private KatamaryBitmap mDecoder;
    private String mFirst;
    private String mSecond;

    /**
     * Writes a 40x20 ARGB bitmap as PNG into the app cache directory and returns the file path, so
     * the decoder reads a real file.
     */
    private static String png(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    @Before
    public void setUp() throws Exception {
        mFirst = png("first.png");
        mSecond = png("second.png");
        Katamary group = new Katamary("2012/5/7-9", 0, 2);
        group.setThumbnail(0, mFirst);
        group.setThumbnail(1, mSecond);
        ArrayList<Katamary> groups = new ArrayList<Katamary>();
        groups.add(group);
        mDecoder = new KatamaryBitmap(RuntimeEnvironment.getApplication(),
                new KatamaryBitmap.DecodeHandler() {
                    @Override
                    public void decoded(KatamaryBitmap.BitmapKey key, KatamaryBitmap.BitmapValue value) {
                        mDecoded.add(new Object[] {key, value});
                    }
                });
        // The decoder thread runs before the group list is given and the position is reset; tests
        // add requests afterwards.
        mDecoder.start();
        mDecoder.setDataSource(groups);
        mDecoder.resetPosition();
    }

    @After
    public void tearDown() throws Exception {
        mDecoder.destroy();
        // The 2-second join together with the isAlive check fails the test if destroy does not end
        // the thread.
        mDecoder.join(2000);
        assertFalse(mDecoder.isAlive());
    }

    private Object[] next() throws InterruptedException {
        // next waits up to 2 seconds for a decode; none waits 300 ms and is used to prove that
        // nothing was decoded.
        return mDecoded.poll(2, TimeUnit.SECONDS);
    }

    private Object[] none() throws InterruptedException {
        return mDecoded.poll(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void createKatamaryBitmap_decodesTheThumbnailTurnedByItsAlign() throws Exception {
        // Position 0, thumbnail 1, align 2; the assertions show that thumbnail 1 is mSecond and
        // that align 2 gives an angle of -5 degrees (align 1 gives 5, and align 0 gives 0 below).
        mDecoder.createKatamaryBitmap(0, 1, 2);

        Object[] decoded = next();
        assertNotNull(decoded);
        KatamaryBitmap.BitmapKey key = (KatamaryBitmap.BitmapKey) decoded[0];
        KatamaryBitmap.BitmapValue value = (KatamaryBitmap.BitmapValue) decoded[1];
        assertEquals(mSecond, key.path);
        assertEquals(-5f, key.angle, 0f);
        assertEquals(0, value.postion);
        assertEquals(2, value.align);
        float[] turn = new float[9];
        ((ShadowLegacyBitmap) Shadow.extract(value.bitmap)).getCreatedFromMatrix().getValues(turn);
        assertEquals(-5.0, Math.toDegrees(Math.atan2(turn[Matrix.MSKEW_Y], turn[Matrix.MSCALE_X])),
                0.01);
        // The cache hands back the same Bitmap instance that was delivered to the handler, keyed
        // by path, position and angle.
        assertSame(value.bitmap, mDecoder.getBitmapFromCache(key));

        mDecoder.releaseCache();
        // releaseCache recycles the cached bitmaps, so any reference held elsewhere becomes
        // unusable.
        assertTrue(value.bitmap.isRecycled());
    }

    @Test
    public void decodesOnlyWhenResumedIdleAndVisible() throws Exception {
        // While paused, the request is only held; none() shows that nothing is decoded until
        // resumeDecoding.
        mDecoder.pauseDecoding();
        mDecoder.createKatamaryBitmap(0, 0, 1);
        assertNull(none());
        mDecoder.resumeDecoding();
        Object[] decoded = next();
        assertEquals(1, ((KatamaryBitmap.BitmapValue) decoded[1]).align);
        assertEquals(5f, ((KatamaryBitmap.BitmapKey) decoded[0]).angle, 0f);

        // A cache miss asks for the decode, which waits for the list to stop scrolling.
        mDecoder.setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // A key with angle 0 for the first thumbnail, which has not been decoded yet.
        KatamaryBitmap.BitmapKey missing = new KatamaryBitmap.BitmapKey();
        missing.postion = 0;
        missing.path = mFirst;
        missing.angle = 0f;
        assertNull(mDecoder.getBitmapFromCache(missing));
        assertNull(none());
        mDecoder.setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        decoded = next();
        // The decode caused by the cache miss comes back with align 0, matching the angle 0 of the
        // key.
        assertEquals(0, ((KatamaryBitmap.BitmapValue) decoded[1]).align);
        assertNotNull(mDecoder.getBitmapFromCache(missing));

        // A position that scrolled out of sight is not decoded.
        mDecoder.releaseCache();
        mDecoder.pauseDecoding();
        mDecoder.createKatamaryBitmap(0, 0, 0);
        // The visible items now begin at 1, so the pending request for position 0 is dropped when
        // decoding resumes.
        mDecoder.setVisibleItem(1, 3);
        mDecoder.resumeDecoding();
        assertNull(none());
    }
}
