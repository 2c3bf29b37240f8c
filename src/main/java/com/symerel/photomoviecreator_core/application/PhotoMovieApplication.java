package com.symerel.photomoviecreator_core.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.service.PiCsService;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Holds the application context in a static field, so the static helpers work only after onCreate
 * has run.
 */
public class PhotoMovieApplication extends Application {

    private static Context mContext = null;
    private static Toast mToast;

    /**
     * Weak references let a registered activity context be garbage collected even if it is never
     * reset; entries whose referent is gone are dropped on lookup.
     */
    private HashMap<String, WeakReference<Context>> contextObjects = new HashMap<String, WeakReference<Context>>();
    private final String TAG = "App";

    public static PiCsService mPiCsService;

    /**
     * Returns the application context stored statically in this class.
     * Throws a {@link NullPointerException} if it has not been set.
     */
    public static Context getPopupCameraAppContext() {
        if (mContext == null) {
            throw new NullPointerException("The context of our application is null!");
        }
        return mContext;
    }

    /**
     * Returns the most recent {@link Context} registered for a specific
     * activity name, or Null if none exists.
     * 
     * @param name the activity name
     * @return the registered context, or null
     */
    public synchronized Context getActiveContext(final String name) {
        Context c = null;
        WeakReference<Context> ref = this.contextObjects.get(name);
        if (ref == null) {
            c = null;
        }
        else {
            c = ref.get();
            // The context has been collected, so the stale entry is removed and later lookups for
            // this name return null at once.
            if (c == null) {
                this.contextObjects.remove(name);
            }
        }
        return c;
    }

    /**
     * Mutates the currently active {@link Context} for a given activity by
     * passing in the name of the active activity, and the new {@link Context}
     * to associate with that activity. Ensure that you reset the active context
     * by calling {@link #resetActiveContext} with the activity name when the
     * context is no longer valid.
     * 
     * @param name the activity name
     * @param c the context to associate
     */
    public synchronized void setActiveContext(final String name, final Context c) {
        final WeakReference<Context> ref = new WeakReference<Context>(c);
        // A later call with the same name replaces the earlier context.
        this.contextObjects.put(name, ref);
    }

    /**
     * Removes the active {@link Context} associated with a given activity
     * 
     * @param name the activity name
     */
    public synchronized void resetActiveContext(final String name) {
        this.contextObjects.remove(name);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, ">>> [APP] going to Create!");
        super.onCreate();
        // Until this runs mContext is null, so getPopupCameraAppContext throws and
        // makeToastMessage has no context.
        mContext = getApplicationContext();
        mPiCsService = new PiCsService(mContext);
        // The photo-group cells and the upload bar are sized in dp through this density.
        Constants.PIXEL_DENSITY = getResources().getDisplayMetrics().density;
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, ">>> [APP] going to Terminate!");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, ">>> [APP] low in memory attend!");
        super.onLowMemory();
    }

    public void clearMemory() {
    }

    public static void makeToastMessage(final String msg) {
        // One Toast is created and then reused, so later messages replace the text instead of
        // stacking separate toasts.
        if (mToast == null) {
            mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
        else {
            mToast.setText(msg);
            // Cancel hides the toast still on screen before it is shown again with the new text.
            mToast.cancel();
            mToast.show();
        }
    }
}
