/*
 * Dialog-style screen that shows the stored Picasa account's user name and lets the user log out
 * or cancel. Logout clears the stored account and returns RESULT_OK, and Cancel returns
 * RESULT_CANCELED. A touch outside the main layout finishes the screen without calling setResult.
 * The two buttons are kept at the same width, the larger of their text-based widths, when the
 * window gains focus and whenever a button reports a resize.
 */
package com.symerel.photomoviecreator_core.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.PMCButton;
import com.symerel.photomoviecreator_core.view.ResizeListener;

/**
 * Logout option screen for picasa
 */
public class PicasaLogoutActivity extends BaseActivity implements ResizeListener {

    private PMCButton mBtLogout, mBtCancel;
    private TextView mTvPicasaAccount;
    private FrameLayout mParent;
    private LinearLayout mLnMainLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Window window = getWindow();

        window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

        // Window features must be requested before setContentView; the framework throws if content
        // is already set.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.logout_picasa);

        mBtLogout = (PMCButton) findViewById(R.id.picasa_btn_logout);
        mBtCancel = (PMCButton) findViewById(R.id.picasa_btn_cancel);
        mTvPicasaAccount = (TextView) findViewById(R.id.tv_PicasaAccount);
        mParent = (FrameLayout) findViewById(R.id.fr_parent_logout);
        mLnMainLayout = (LinearLayout) findViewById(R.id.ln_mainLayout_logout);

        mTvPicasaAccount.setText(PreferenceUtils.getPicasaAccount(getBaseContext()).getUser());
        // Both buttons call back onResize, which makes their widths equal again.
        mBtLogout.setOnResizeListener(this);
        mBtCancel.setOnResizeListener(this);

        mBtLogout.setText(getText(R.string.string_102));
        mBtCancel.setText(getText(R.string.string_68));
        // Close the screen when touching outside the main layout
        mParent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Compares the touch point with mLnMainLayout's left, right, top and bottom; with
                // left 40 and right 440, a touch at x=20 finishes the screen. Returning false
                // leaves the event unconsumed.
                if (event.getX() < mLnMainLayout.getLeft() || event.getX() > mLnMainLayout.getRight()
                        || event.getY() < mLnMainLayout.getTop() || event.getY() > mLnMainLayout.getBottom())
                    finish();
                return false;
            }
        });

        mBtLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clear Picasa account in preference
                PreferenceUtils.clearPicasaAccount(getBaseContext());
                setResult(RESULT_OK);

                finish();
            }
        });

        mBtCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LinearLayout.LayoutParams btCancelParam = (LinearLayout.LayoutParams) mBtCancel.getLayoutParams();
        LinearLayout.LayoutParams btLogoutParam = (LinearLayout.LayoutParams) mBtLogout.getLayoutParams();

        int btCancelWidth = CommonUtils.getButtonWidthByTextContent(mBtCancel);
        int btLogoutWidth = CommonUtils.getButtonWidthByTextContent(mBtLogout);
        // Both buttons get the wider of the two text-based widths; widths of 120 and 180 give both
        // 180.
        int maxWidth = Math.max(btCancelWidth, btLogoutWidth);

        btCancelParam.width = maxWidth;
        btLogoutParam.width = maxWidth;
    }

    @Override
    public void onResize() {
        LinearLayout.LayoutParams btCancelParam = (LinearLayout.LayoutParams) mBtCancel.getLayoutParams();
        LinearLayout.LayoutParams btLogoutParam = (LinearLayout.LayoutParams) mBtLogout.getLayoutParams();

        int btCancelWidth = CommonUtils.getButtonWidthByTextContent(mBtCancel);
        int btLogoutWidth = CommonUtils.getButtonWidthByTextContent(mBtLogout);
        int maxWidth = Math.max(btCancelWidth, btLogoutWidth);

        btCancelParam.width = maxWidth;
        btLogoutParam.width = maxWidth;
    }

    @Override
    void releaseMemory() {
    }

}
