/*
 * Configures the shared sign-in flow of FaceBookLoginActivity for mixi. It supplies the page and
 * its web view, the authorize and redirect URLs, the account request that MixiConnection makes
 * from the redirect URL, and where the account is saved.
 */
package com.symerel.photomoviecreator_core.activity;

import android.webkit.WebView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.connection.MixiConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

/**
 * mixi sign-in. The sign-in page redirects to mixiconnect://success with the access token; the
 * account of that token is stored and RESULT_OK returned. A redirect without a token, or a failed
 * account request, returns RESULT_CANCELED.
 */
public class MixiLoginActivity extends FaceBookLoginActivity {
    private static final String REDIRECT_URL = "mixiconnect://success";
    /**
     * The URL requests a token response, and its redirect_uri is the same constant getRedirectUrl
     * returns, so the redirect can be recognised.
     */
    private static final String AUTHORIZE_URL = "https://mixi.jp/connect_authorize.pl"
            + "?client_id=YOUR_MIXI_CONSUMER_KEY&response_type=token&scope=r_profile"
            + "&display=touch&redirect_uri=" + REDIRECT_URL;

    @Override
    WebView createWebView() {
        // The mixi layout is set here before the view is looked up, because the view exists only
        // in that layout.
        setContentView(R.layout.mixiwebview);
        return (WebView) findViewById(R.id.wv_mixi);
    }

    @Override
    String getSignInUrl() {
        return AUTHORIZE_URL;
    }

    @Override
    String getRedirectUrl() {
        return REDIRECT_URL;
    }

    @Override
    Account login(String url) throws ConnectException, UnexpectedException {
        // The whole redirect URL is passed on, and MixiConnection reads the token from it.
        return new MixiConnection().login(url);
    }

    @Override
    void storeAccount(Account account) {
        // The account is saved under the mixi key, the same key SettingActivity reads and clears.
        PreferenceUtils.setMixiAccount(getApplicationContext(), account);
    }
}
