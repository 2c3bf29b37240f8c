/*
 * Reports every size change of the button to a ResizeListener. When the listener leaves a fixed
 * width in the layout params that differs from the new width, the button schedules a relayout so
 * that this width takes effect.
 */
package com.symerel.photomoviecreator_core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A Button that tells its ResizeListener when its size changes. The listener may set a new width
 * in the layout params; the button then asks for a new layout itself.
 */
public class PMCButton extends Button {
    /**
     * Null until setOnResizeListener is called; while it is null, onSizeChanged does only the
     * default work.
     */
    private ResizeListener mResizeListener;

    public PMCButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(ResizeListener listener) {
        mResizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mResizeListener == null) {
            return;
        }
        mResizeListener.onResize();
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so only an exact pixel width can
        // trigger a relayout.
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only a new fixed width needs a new layout; the next size change with that width stops
        // here, so resizing does not loop.
        if (params != null && params.width >= 0 && params.width != w) {
            // requestLayout is posted rather than called here, because onSizeChanged runs inside
            // the current layout pass.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }
}
