/*
 * Sends GET and POST requests and hands back the answer's body as a stream. getStream, readStream
 * and performGet all end in perform with method GET and no body. performPost first joins its
 * params into a form-encoded body with encode, then calls perform with method POST. perform opens
 * the connection, copies any headers, writes the body only when there is one, and then picks the
 * input or the error stream by status code. Every IOException on that path is logged and turned
 * into a ConnectException, so callers handle one failure type.
 */
package com.symerel.photomoviecreator_core.utils;

import android.os.Bundle;

import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP requests over HttpURLConnection. The returned stream is the answer's body, also for an
 * error status (then the error body), so the parsers see the server's error answer; the caller
 * closes it. A request that cannot be made raises ConnectException.
 */
public class ServerConnectionUtils {
    /**
     * Log tag passed to CommonUtils.logError when a request fails in perform.
     */
    private static final String TAG = "ServerConnectionUtils";

    /**
     * GET of the url without extra headers.
     */
    public static InputStream getStream(String url) throws ConnectException {
        // Null headers mean perform sets no extra request properties, and a null body means
        // nothing is written.
        return performGet(url, null, null, null);
    }

    /**
     * Builds a query string "k=v&k2=v2" with URL-encoded names and values; null values are left
     * out.
     */
    public static String encodeUrl(Bundle params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                // Bundle.getString also gives null for a value that is not a String, so such
                // entries are skipped like null ones.
                String value = params.getString(key);
                if (value == null) {
                    continue;
                }
                // The separator goes before every pair but the first, so a Bundle of a=1, b=null,
                // c=2 gives "a=1&c=2" with no stray "&". The pair order follows keySet().
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(encode(key)).append("=").append(encode(value));
            }
        }
        return sb.toString();
    }

    /**
     * GET of the url, returning the whole body as text.
     */
    public static String readStream(String url) throws ConnectException, UnexpectedException {
        // The whole body is read even for an error status, because getStream then returns the
        // error body.
        return CommonUtils.convertStreamToString(getStream(url));
    }

    /**
     * GET of the url.
     *
     * @param url the full url with its query
     * @param user not used; the callers pass null
     * @param password not used; the callers pass null
     * @param headers further request headers, or null
     * @return the answer's body
     * @throws ConnectException the request cannot be made
     */
    public static InputStream performGet(String url, String user, String password,
            HashMap<String, String> headers) throws ConnectException {
        // user and password are dropped here. The null body tells perform to write nothing and to
        // set no Content-Type.
        return perform("GET", null, url, headers, null);
    }

    /**
     * POST of the params to the url. With "application/x-www-form-urlencoded" the params are
     * form-encoded into the body.
     *
     * @param contentType the content type of the body
     * @param url the url
     * @param user not used; the callers pass null
     * @param password not used; the callers pass null
     * @param headers further request headers, or null
     * @param params the parameters to send
     * @return the answer's body
     * @throws ConnectException the request cannot be made
     */
    public static InputStream performPost(String contentType, String url, String user, String password,
            HashMap<String, String> headers, HashMap<String, String> params) throws ConnectException {
        // The pairs are joined the same way as in encodeUrl, but in the HashMap's iteration order.
        // A null or empty params map gives an empty body, which is still posted because it is not
        // null.
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append("&");
                }
                body.append(encode(param.getKey())).append("=").append(encode(param.getValue()));
            }
        }
        // The body is built the same way for every contentType; contentType only fills the
        // Content-Type header in perform.
        return perform("POST", contentType, url, headers, body.toString());
    }

    private static InputStream perform(String method, String contentType, String url,
            HashMap<String, String> headers, String body) throws ConnectException {
        try {
            // openConnection does not connect yet; the request goes out on getOutputStream or
            // getResponseCode below. A malformed url throws MalformedURLException, which is an
            // IOException and so also ends as ConnectException.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Headers are set before anything is written, because request properties can
                    // no longer change once the connection is made.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream. The body is written as UTF-8, the
                // same charset encode uses for the pairs.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                // Closing the stream finishes the body before the status is read below.
                out.close();
            }
            // An error status has no input stream; its body comes from the error stream.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // Any status of 400 or more (for example 404 or 500) takes this branch; everything
                // lower is read from getInputStream.
                return connection.getErrorStream();
            }
            return connection.getInputStream();
        } catch (IOException e) {
            CommonUtils.logError(TAG, method + " " + url + " failed: " + e.getMessage());
            // The IOException is kept as the cause, so callers can still reach the original
            // failure.
            throw new ConnectException(e.getMessage(), e);
        }
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always present on the Java platform, so the catch only satisfies the
            // checked exception. Spaces become "+" and reserved characters are escaped: "a b&c"
            // gives "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
