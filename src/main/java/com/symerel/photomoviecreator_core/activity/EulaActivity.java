/*
 * Shows the licence agreement with two buttons. Agreeing saves the agreement through
 * PreferenceUtils before finishing; declining saves nothing and leaves the caller to act on
 * RESULT_CANCELED.
 */
package com.symerel.photomoviecreator_core.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

/**
 * The licence agreement shown on the first start. Agreeing stores the agreement and returns
 * RESULT_OK; declining or Back returns RESULT_CANCELED.
 */
public class EulaActivity extends BaseActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.eula);

        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saved through the application context before the screen finishes, so later
                // starts can find the agreement.
                PreferenceUtils.setStatusAgree(getApplicationContext(), true);
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is saved, so a later start can find that the agreement is still missing.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    void releaseMemory() {
    }
}
