/*
 * Gives every screen one shared, non-cancelable progress dialog, short toasts and a connectivity
 * check that warns the user when it fails. The dialog helpers and toasts hand their work to
 * runOnUiThread, so worker threads may call them. The dialog is created on first use, reused by
 * later calls and dismissed in onDestroy. Subclasses must supply releaseMemory, which onLowMemory
 * calls after the framework's own handling.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.R;

/**
 * Base of every screen: a progress dialog, toasts and the network check. The helpers may be called
 * from any thread; they post their work to the UI thread.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Created by the first showProgressDialog and kept for the activity's life; it is read and
     * changed only on the UI thread.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Releases what the screen holds when memory runs low.
     */
    abstract void releaseMemory();

    /**
     * Shows a spinning progress dialog with the given message, replacing one already shown.
     * 
     * @param ctx the activity the dialog belongs to
     * @param messageResId the message string id
     */
    public void showProgressDialog(final Context ctx, final int messageResId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Because the dialog is created only once, the Context of the first call owns it;
                // later calls only change its message.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(ctx);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(ctx.getText(messageResId));
                // A second call while the dialog is up only swaps the text, so the dialog is never
                // shown twice.
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });
    }

    /**
     * Dismisses the progress dialog if one is showing.
     */
    public void cancelProgressDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * onDestroy calls this directly because it already runs on the UI thread; other callers go
     * through cancelProgressDialog.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showToastMessage(int resId) {
        showToastMessage(getText(resId));
    }

    public void showToastMessage(final CharSequence msg) {
        // A null message is ignored, so nothing is queued and no toast appears.
        if (msg == null) {
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Tells whether a network is connected; if none is, the user is told so.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled the same way as having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        // The user is warned here, so callers only need to check the returned value.
        showToastMessage(R.string.MSGC_001);
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        releaseMemory();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, while the activity's window still
        // exists.
        dismissProgressDialog();
        super.onDestroy();
    }
}
