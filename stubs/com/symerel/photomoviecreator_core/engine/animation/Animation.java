/*
 * Stand-in for the rendering engine's animation (part of the engine stand-in; the real engine is
 * not available). It holds what a template's <Photo> or <Text> element says: when it starts, how
 * long it lasts and its note. It draws nothing.
 */
package com.symerel.photomoviecreator_core.engine.animation;

public class Animation {
    /** A <Photo> element: shows one photo. */
    public static final int TYPE_PHOTO = 0;

    /** A <Text> element: shows the movie's title text. */
    public static final int TYPE_TEXT = 1;

    private final int mType;

    private final int mOffsetStart;

    private final int mDuration;

    private final String mNote;

    /**
     * @param type TYPE_PHOTO or TYPE_TEXT
     * @param offsetStart start on the movie's timeline, in ms
     * @param duration length, in ms
     * @param note the element's note (a photo's caption key)
     */
    public Animation(int type, int offsetStart, int duration, String note) {
        mType = type;
        mOffsetStart = offsetStart;
        mDuration = duration;
        mNote = note;
    }

    public int getType() {
        return mType;
    }

    public int getOffsetStart() {
        return mOffsetStart;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getNote() {
        return mNote;
    }
}
