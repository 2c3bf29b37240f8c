/*
 * Stand-in for the rendering engine's animation (part of the engine stand-in; the real engine is
 * not available). It holds what a template's <Photo> or <Text> element says: when it starts and
 * its note. It draws nothing.
 */
package com.symerel.photomoviecreator_core.engine.animation;

public class Animation {
    private final int mOffsetStart;

    private final String mNote;

    /**
     * @param offsetStart start on the movie's timeline, in ms
     * @param note the element's note (a photo's caption key)
     */
    public Animation(int offsetStart, String note) {
        mOffsetStart = offsetStart;
        mNote = note;
    }

    public int getOffsetStart() {
        return mOffsetStart;
    }

    public String getNote() {
        return mNote;
    }
}
