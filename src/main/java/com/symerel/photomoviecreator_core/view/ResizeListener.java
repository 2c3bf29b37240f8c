/*
 * Single-method callback that a view calls after its size has changed.
 */
package com.symerel.photomoviecreator_core.view;

/**
 * Callback when the size of a view changes.
 */
public interface ResizeListener {
    public void onResize();
}
