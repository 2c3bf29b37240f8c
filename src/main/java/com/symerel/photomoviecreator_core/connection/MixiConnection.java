/*
 * Turns a mixi sign-in into an Account. login cuts the access token out of the redirect URL and
 * passes it to getCurrentAccount. getCurrentAccount asks the server for that token's own user with
 * an OAuth Authorization header, parses the reply with MixiParser and stores the token in the
 * result. Every other call keeps the null or empty defaults of PiCsServerConnection.
 */
package com.symerel.photomoviecreator_core.connection;

import android.text.TextUtils;

import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.utils.ServerConnectionUtils;
import com.symerel.photomoviecreator_core.xmlparser.MixiParser;
import com.symerel.photomoviecreator_core.xmlparser.PiCsParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The object to connect to the mixi server. Only the account of the signed-in user is read; the
 * other calls keep the base's defaults.
 */
public class MixiConnection extends PiCsServerConnection {

    /**
     * Get the account of the access token's user.
     *
     * @param token the access token
     * @return the account, holding the token
     * @throws ConnectException the exception to connect sever
     * @throws UnexpectedException the answer is not an account
     */
    public final Account getCurrentAccount(final String token) throws ConnectException, UnexpectedException {
        HashMap<String, String> headers = new HashMap<String, String>();
        // No user id is sent, because the path addresses the token's own user. The Authorization
        // header alone therefore decides which account comes back.
        headers.put("Authorization", "OAuth " + token);
        InputStream is = ServerConnectionUtils.performGet(
                PreferenceUtils.getMixiUrl(mContext) + "2/people/@me/@self", null, null, headers);

        PiCsParser csParser = new MixiParser();
        Account account = csParser.parseAccount(is);
        // The token is set after parsing so that the returned account can authorize later requests
        // to the same service.
        account.setToken(token);
        return account;
    }

    /**
     * Get the account from the URL the sign-in page redirects to.
     *
     * @param data the URL holding "access_token=..."
     * @return the account, or null when data holds no token
     * @throws ConnectException the exception to connect sever
     * @throws UnexpectedException the answer is not an account
     */
    public final Account login(final String data) throws ConnectException, UnexpectedException {
        Account account = null;
        // Example: "cb#access_token=abc&expires_in=900" gives "abc", and "cb?access_token=abc"
        // also gives "abc". Only the first "access_token=" in the string counts, because indexOf
        // finds the earliest match.
        if (!TextUtils.isEmpty(data) && data.contains("access_token=")) {
            // The token runs from after "access_token=" to the next '&' or the end.
            String token = data.substring(data.indexOf("access_token=") + "access_token=".length());
            int end = token.indexOf('&');
            // When the token is last in the URL there is no '&', so indexOf returns -1. Without
            // this check, substring would throw on that -1.
            if (end >= 0) {
                token = token.substring(0, end);
            }
            account = getCurrentAccount(token);
        }
        return account;
    }
}
