package com.symerel.photomoviecreator_core.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.connection.MixiConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

/**
 * mixi sign-in. The sign-in page redirects to mixiconnect://success with the access token; the
 * account of that token is stored and RESULT_OK returned. A redirect without a token, or a failed
 * account request, returns RESULT_CANCELED.
 */
public class MixiLoginActivity extends BaseActivity {
    private static final String TAG = "MixiLoginActivity";
    private static final String REDIRECT_URL = "mixiconnect://success";
    private static final String AUTHORIZE_URL = "https://mixi.jp/connect_authorize.pl"
            + "?client_id=YOUR_MIXI_CONSUMER_KEY&response_type=token&scope=r_profile"
            + "&display=touch&redirect_uri=" + REDIRECT_URL;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mixiwebview);

        WebView webView = (WebView) findViewById(R.id.wv_mixi);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(REDIRECT_URL)) {
                    onRedirect(url);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(AUTHORIZE_URL);
    }

    /**
     * Reads the account of the redirect's token on a worker thread, then stores it.
     */
    private void onRedirect(final String url) {
        if (!url.contains("access_token=")) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        showProgressDialog(this, R.string.string_72);
        new Thread(new Runnable() {

            @Override
            public void run() {
                Account account = null;
                try {
                    account = new MixiConnection().login(url);
                } catch (ConnectException e) {
                    CommonUtils.logError(TAG, "Can not read the account: " + e.getMessage());
                } catch (UnexpectedException e) {
                    CommonUtils.logError(TAG, "Can not read the account: " + e.getMessage());
                }
                final Account result = account;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        cancelProgressDialog();
                        if (result != null) {
                            PreferenceUtils.setMixiAccount(getApplicationContext(), result);
                            setResult(RESULT_OK);
                        } else {
                            showToastMessage(R.string.string_197);
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
            }
        }, TAG).start();
    }

    @Override
    void releaseMemory() {
    }
}
