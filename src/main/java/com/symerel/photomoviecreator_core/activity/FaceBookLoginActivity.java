/*
 * Runs a sign-in in a WebView. onCreate loads getSignInUrl; the client catches any URL that starts
 * with getRedirectUrl and passes it to onRedirect, which reads the account on a worker thread and
 * stores it back on the UI thread. onCreate is final, so subclasses change the provider only
 * through the package-private hooks createWebView, getSignInUrl, getRedirectUrl, login and
 * storeAccount.
 */
package com.symerel.photomoviecreator_core.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.connection.FacebookConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

/**
 * Facebook sign-in. The sign-in page of the extra "URL" redirects to fbconnect://success with the
 * access token; the account of that token is stored and RESULT_OK returned. A redirect without a
 * token, or a failed account request, returns RESULT_CANCELED. MixiLoginActivity overrides the
 * layout, the pages and the account calls.
 */
public class FaceBookLoginActivity extends BaseActivity {
    /**
     * The runtime class's simple name, so log lines and the worker thread's name identify which
     * subclass ran.
     */
    private final String mTag = getClass().getSimpleName();

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The hook must set the content view itself and return a WebView that belongs to it.
        WebView webView = createWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the redirect from loading in the WebView; returning false
                // for other URLs lets the sign-in pages load normally.
                if (url.startsWith(getRedirectUrl())) {
                    onRedirect(url);
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getSignInUrl());
    }

    /**
     * Sets the layout.
     *
     * @return its sign-in WebView
     */
    WebView createWebView() {
        setContentView(R.layout.web_auth);
        return (WebView) findViewById(R.id.webauth);
    }

    /**
     * @return the page the sign-in starts on
     */
    String getSignInUrl() {
        return getIntent().getStringExtra("URL");
    }

    /**
     * @return the start of the URL the sign-in page redirects to
     */
    String getRedirectUrl() {
        return "fbconnect://success";
    }

    /**
     * @return the account of the redirect URL's token
     */
    Account login(String url) throws ConnectException, UnexpectedException {
        return new FacebookConnection().login(url);
    }

    void storeAccount(Account account) {
        PreferenceUtils.setFacebookAccount(getApplicationContext(), account);
    }

    /**
     * Reads the account of the redirect's token on a worker thread, then stores it.
     */
    private void onRedirect(final String url) {
        // A redirect that lacks "access_token=" ends the screen with RESULT_CANCELED, and no
        // account request is made.
        if (!url.contains("access_token=")) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The dialog stays up while the worker thread runs and is cancelled on the UI thread when
        // it ends.
        showProgressDialog(this, R.string.string_72);
        new Thread(new Runnable() {

            @Override
            public void run() {
                Account account = null;
                try {
                    // login runs off the UI thread. Either exception is only logged and leaves
                    // account null, which leads to the cancelled result below.
                    account = login(url);
                } catch (ConnectException e) {
                    CommonUtils.logError(mTag, "Can not read the account: " + e.getMessage());
                } catch (UnexpectedException e) {
                    CommonUtils.logError(mTag, "Can not read the account: " + e.getMessage());
                }
                // A final copy, so the UI-thread Runnable can read it.
                final Account result = account;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The account is stored and the result set on the UI thread, after the
                        // dialog is cancelled.
                        cancelProgressDialog();
                        if (result != null) {
                            storeAccount(result);
                            setResult(RESULT_OK);
                        } else {
                            showToastMessage(R.string.string_197);
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
            }
        }, mTag).start();
    }

    @Override
    void releaseMemory() {
    }
}
