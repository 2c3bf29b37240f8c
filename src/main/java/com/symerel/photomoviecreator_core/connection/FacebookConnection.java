/*
 * Talks to the Facebook Graph API for the app: it reads the current account, logs in from a
 * redirect URL, logs out, fetches single albums and photos, uploads a photo and creates albums.
 * Each request URL starts with the Graph base URL read from PreferenceUtils with the inherited
 * mContext, followed by an object id or path and the account's access token. Responses come back
 * as streams from ServerConnectionUtils or an HttpsURLConnection, and FaceBookParser or
 * CommonUtils.parseJson turns them into models. The token set on the Account by getCurrentAccount
 * is what logout, getPhoto and upload later read through getToken, so login must succeed before
 * those calls. Upload streams a multipart POST, reads the new photo id from the JSON reply, and
 * then calls getPhoto to return the stored photo.
 */
package com.symerel.photomoviecreator_core.connection;

import android.os.Bundle;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.downloader.UploadListener;
import com.symerel.photomoviecreator_core.dto.FileResgistrationInfo;
import com.symerel.photomoviecreator_core.dto.LoginInfo;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.sco.LoginCondition;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.utils.ServerConnectionUtils;
import com.symerel.photomoviecreator_core.xmlparser.FaceBookParser;
import com.symerel.photomoviecreator_core.xmlparser.PiCsParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object to connect to Facebook server and get photos, upload file.
 */
public class FacebookConnection extends PiCsServerConnection {
    /**
     * Log tag passed to every CommonUtils logging call in this class.
     */
    private static final String TAG = "FacebookConnection";

    /**
     * Get current account.
     * 
     * @param info the access token of the account.
     * @return object Account
     * @throws UnexpectedException unexpected exception
     * @throws ConnectException the exception to connect sever
     */
    public final Account getCurrentAccount(final String info) throws ConnectException, UnexpectedException {
        // Builds base + "me?access_token=T&sdk=android&format=json" with the token T appended
        // exactly as given, not URL-encoded, unlike getPhoto and upload.
        final StringBuffer url = new StringBuffer();
        url.append(PreferenceUtils.getFacebookGraphUrl(mContext));
        url.append("me");
        url.append("?access_token=").append(info);
        url.append("&sdk=android&format=json");
        InputStream is = ServerConnectionUtils.getStream(url.toString());

        PiCsParser csParser = new FaceBookParser();
        Account account = csParser.parseAccount(is);
        // Stores the token on the parsed account so later calls that take this Account can
        // authenticate with it.
        account.setToken(info);
        return account;
    }

    @Override
    public final LoginInfo login(final LoginCondition condition) throws UnexpectedException {
        return null;
    }

    /**
     * This method is be used to get information for logging in.
     * 
     * @param data the URL containing the access token
     * @return the account
     * @throws ConnectException the exception to connect sever
     * @throws UnexpectedException unexpected exception
     */
    public final Account login(final String data) throws ConnectException, UnexpectedException {
        // Stays null when data is null or empty, so callers get null and no request is made.
        Account account = null;
        if (!TextUtils.isEmpty(data)) {
            // The token sits between "access_token=" and the "&expires_in" after it, or the end;
            // 13 is the length of "access_token" plus the '='. For
            // "...#access_token=ABC&expires_in=0" this yields "ABC".
            int startAccessToken = data.indexOf("access_token") + 13;
            int endAccessToken = data.indexOf("&expires_in", startAccessToken);
            // With no "&expires_in" after the token, the token runs to the end of the string, e.g.
            // "...#access_token=ABC" gives "ABC".
            if (endAccessToken < 0) {
                endAccessToken = data.length();
            }
            String token = data.substring(startAccessToken, endAccessToken);
            account = getCurrentAccount(token);
        }

        return account;
    }

    @Override
    public final void logout(final Account account) throws UnexpectedException, ConnectException {
        // Calls the REST endpoint restserver.php with the method name and this account's token as
        // query parameters encoded by encodeUrl; the result of readStream is not used.
        Bundle params = new Bundle();
        StringBuffer uri = new StringBuffer();
        params.putString("method", "auth.exprireSession");
        params.putString("access_token", account.getToken());
        uri.append(PreferenceUtils.getFacebookGraphUrl(mContext)).append("restserver.php");
        uri.append("?").append(ServerConnectionUtils.encodeUrl(params));
        ServerConnectionUtils.readStream(uri.toString());
    }

    @Override
    public ArrayList<Album> getAlbums(final ContentSearchCondition searchCondition) throws UnexpectedException, ConnectException {
        return null;
    }

    @Override
    public final ArrayList<Photo> getPhotos(final ContentSearchCondition searchCondition) {
        return null;
    }

    @Override
    public Album getAlbum(final ContentSearchCondition searchCondition) throws UnexpectedException, ConnectException {
        // Requests base + albumId with the condition's token, again not URL-encoded, and lets
        // FaceBookParser build the Album from the response.
        StringBuffer url = new StringBuffer();
        url.append(PreferenceUtils.getFacebookGraphUrl(mContext));
        url.append(searchCondition.getAlbumId());
        url.append("?access_token=").append(searchCondition.getToken());
        url.append("&sdk=android&format=json");
        InputStream is = ServerConnectionUtils.getStream(url.toString());

        PiCsParser csParser = new FaceBookParser();
        return csParser.parseAlbum(is);
    }

    /**
     * Returns null when the condition or its account is null, or when performGet gives no stream;
     * otherwise parses the photo and closes the stream, logging close failures instead of
     * throwing.
     */
    public final Photo getPhoto(final ContentSearchCondition condition) throws ConnectException, UnexpectedException {
        CommonUtils.logInfo(TAG, "start getPhoto()");
        long startGetPhoto = System.currentTimeMillis();
        Photo photo = null;

        if (condition != null && condition.getAccount() != null) {
            StringBuffer uri = new StringBuffer();
            uri.append(PreferenceUtils.getFacebookGraphUrl(mContext));
            uri.append(condition.getPhotoId());
            uri.append("?").append("access_token").append("=");
            // The token is URL-encoded here so characters such as '&' or '=' cannot split the
            // query string.
            uri.append(URLEncoder.encode(condition.getAccount().getToken()));
            InputStream inputStream = ServerConnectionUtils.performGet(uri.toString(), null, null, null);

            if (inputStream != null) {
                FaceBookParser parser = new FaceBookParser();
                photo = parser.parsePhoto(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    CommonUtils.logError(TAG, "message: " + e.getMessage());
                }
            }

            long endGetPhoto = System.currentTimeMillis();
            // Elapsed time is logged only when a request was made.
            CommonUtils.logError(TAG, "getPhoto()..time: " + (endGetPhoto - startGetPhoto));
        }
        return photo;
    }

    @Override
    public final Movie getMovie(final String movieURL) {
        return null;
    }

    @Override
    public final ArrayList<Movie> getMovies() {
        return null;
    }

    @Override
    public final Photo upload(FileResgistrationInfo info, UploadInfo uploadInfo) throws ConnectException,
            UnexpectedException {
        // A null info returns before any listener callback, so the listener sees nothing for this
        // call.
        if (null == info) {
            return null;
        }

        CommonUtils.logDebug(TAG, "upload()..BEGIN");
        CommonUtils.logDebug(TAG, "photo local path url = " + info.getFileName());
        long startUpload = System.currentTimeMillis();
        // Listener callbacks run in this order: onPreUpload, onWriteOutputStreamBegin with the
        // size, onWriteOutputStreamFinish, onGetInputStreamFinish, and onPostUpload(true) only on
        // a finished, unstopped upload.
        UploadListener mListener = uploadInfo.listener;
        mListener.onPreUpload();

        final int maxBufferSize = 8 * 1024;

        // Byte pieces of the multipart body; the same boundary must appear in the Content-Type
        // header and in the body so the server can find where the file part starts and ends.
        final byte[] NEW_LINE = EncodingUtils.getAsciiBytes("\r\n");
        final byte[] TWO_HYPHENS = EncodingUtils.getAsciiBytes("--");
        final byte[] BOUNDARY = EncodingUtils.getAsciiBytes("j9u8u89w789vhu4y8947gh4iuhv7847t89437f893fh7");
        final byte[] QUOTE = EncodingUtils.getAsciiBytes("\"");
        StringBuffer contentType = new StringBuffer("multipart/form-data; boundary=");
        contentType.append(EncodingUtils.getAsciiString(BOUNDARY));
        String fileName = info.getFileName();
        // Wraps the caller's file stream; this method closes it, so the caller must not reuse it
        // afterwards.
        BufferedInputStream bufferedInputStream = new BufferedInputStream(info.getInputStream());
        HttpsURLConnection connection = null;
        BufferedOutputStream outputStream = null;
        InputStream inputStream = null;
        Photo photo = null;
        int total = 0;

        try {
            StringBuffer uri = new StringBuffer();
            uri.append(PreferenceUtils.getFacebookGraphUrl(mContext));
            uri.append(info.getAlbumId()).append("/");
            uri.append("photos").append("?");
            uri.append("access_token").append("=");
            uri.append(URLEncoder.encode(info.getAccount().getToken()));
            // Target is base + albumId + "/photos?access_token=" + encoded token, which posts the
            // photo into that album.
            URL url = new URL(uri.toString());
            connection = (HttpsURLConnection) url.openConnection();

            // Allow Inputs & Outputs
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Enable POST method
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType.toString());
            // Chunked streaming with 0 uses the default chunk length, so the body is sent as it is
            // written instead of being buffered whole to compute a Content-Length.
            connection.setChunkedStreamingMode(0);

            connection.connect();

            outputStream = new BufferedOutputStream(connection.getOutputStream());
            CommonUtils.writeBoundaryExtra(outputStream, TWO_HYPHENS, BOUNDARY, NEW_LINE);
            // Part headers follow the opening boundary: the quoted file name, a generic content
            // type, then an empty line that ends the headers before the raw file bytes.
            outputStream.write(EncodingUtils.getAsciiBytes("Content-Disposition: form-data; filename="));
            outputStream.write(QUOTE);
            outputStream.write(EncodingUtils.getAsciiBytes(fileName));
            outputStream.write(QUOTE);
            outputStream.write(NEW_LINE);
            outputStream.write(EncodingUtils.getAsciiBytes("Content-Type: content/unknown"));
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);

            int bytesAvailable = bufferedInputStream.available();
            total = bytesAvailable;
            // Caps each chunk at 8 KB, the buffer's size. total keeps the size reported before the
            // first read, for progress and logging.
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[maxBufferSize];

            // Reports the size available before the first read; for a stream that reports less
            // than it holds, this is smaller than what is sent.
            mListener.onWriteOutputStreamBegin(total);
            // Read file
            int bytesRead = bufferedInputStream.read(buffer, 0, bufferSize);
            // The loop ends on a stop request or when read returns 0 or -1. Once available()
            // reports 0, bufferSize becomes 0, and a zero-length read returns 0. A 20000-byte file
            // goes out as 8192, 8192 and 3616 bytes; only the bytes each read returned are sent.
            while (bytesRead > 0 && !uploadInfo.isStop) {
                outputStream.write(buffer, 0, bytesRead);
                bytesAvailable = bufferedInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = bufferedInputStream.read(buffer, 0, bufferSize);
                outputStream.flush();
            }

            // A stop request returns null; the finally block still closes the streams and
            // disconnects, and onPostUpload is never called.
            if (uploadInfo.isStop) {
                CommonUtils.logDebug(TAG, "upload()..END. Cause stopped by user");
                return null;
            }

            // Closing delimiter "\r\n--boundary--\r\n" ends the file part and the whole multipart
            // body; without it the server cannot tell the file is complete.
            outputStream.write(NEW_LINE);
            outputStream.write(TWO_HYPHENS);
            outputStream.write(BOUNDARY);
            outputStream.write(TWO_HYPHENS);
            outputStream.write(NEW_LINE);
            outputStream.flush();

            // Close stream
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                CommonUtils.logError(TAG, "message: " + e.getMessage());
            }

            mListener.onWriteOutputStreamFinish();
            CommonUtils.logDebug(TAG, "upload()..End write bytes to ouputstream");

            // Response from the server
            inputStream = new BufferedInputStream(connection.getInputStream());
            mListener.onGetInputStreamFinish();
            CommonUtils.logDebug(TAG, "upload()..End upload file to facebook");
            long endGetInputStream = System.currentTimeMillis();

            String jSonUploadFileInfo = CommonUtils.convertStreamToString(inputStream);
            
            // Close stream
            try {
                inputStream.close();
            } catch (IOException e) {
                CommonUtils.logError(TAG, "IOException close stream: message: " + e.getMessage());
            }

            // The reply must carry "id"; if it does not, getString throws JSONException, which the
            // catch below turns into UnexpectedException.
            JSONObject jsonUploadFileInfo = CommonUtils.parseJson(jSonUploadFileInfo);
            String photoId = jsonUploadFileInfo.getString("id");
            CommonUtils.logDebug(TAG, "upload()..End parse to uploaded file info");
            long endParseUploading = System.currentTimeMillis();
            CommonUtils.logInfo(TAG, "upload()..Photo size: " + total + ", upload time: "
                    + (endGetInputStream - startUpload) + ", parse uploading result time: "
                    + (endParseUploading - endGetInputStream));
            // Fetches the stored photo by its new id with the same account, so the returned Photo
            // is whatever getPhoto parses, and may be null.
            ContentSearchCondition contentSearchCondition = new ContentSearchCondition();
            contentSearchCondition.setPhotoId(photoId);
            contentSearchCondition.setAccount(info.getAccount());
            photo = getPhoto(contentSearchCondition);

        } catch (IOException ex) {
            CommonUtils.logError(TAG, "IOException: message: " + ex.getMessage());
            throw new UnexpectedException();
        } catch (JSONException ex) {
            CommonUtils.logError(TAG, "JSONException: message: " + ex.getMessage());
            throw new UnexpectedException();
        } finally {
            // Runs on success, stop and error alike, so the connection is always released; close
            // errors are ignored here because the main result or exception is already decided.
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                }
            }
            if (null != bufferedInputStream) {
                try {
                    bufferedInputStream.close();
                } catch (IOException ex) {
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
            if (null != connection) {
                connection.disconnect();
            }
        }

        // Reached only after the response was parsed without an exception, so onPostUpload always
        // reports success.
        if (!uploadInfo.isStop) {
            mListener.onPostUpload(true);
        }

        long endUpload = System.currentTimeMillis();
        CommonUtils.logError(TAG, "upload()..Photo size: " + total + " bytes, total upload time " 
                                    + (endUpload - startUpload));

        CommonUtils.logDebug(TAG, "upload()..END");
        return photo;
    }

    @Override
    public String createAlbum(Album album, String token) throws UnexpectedException, ConnectException {
        // Sends a form-encoded POST to base + "me/albums" with the token and the album title as
        // "name"; the reply's "id" is the new album's id.
        HashMap<String, String> urlParam = new HashMap<String, String>();
        String createAlbumID = "";

        urlParam.put("access_token", token);
        urlParam.put("name", album.getTitle());

        InputStream is = ServerConnectionUtils.performPost(
                "application/x-www-form-urlencoded",
                PreferenceUtils.getFacebookGraphUrl(mContext) + "me/albums",
                null,
                null,
                null, urlParam);

        // The whole reply is read into a string before the stream is closed, so closing it
        // afterwards loses nothing.
        String jSonUploadFileInfo = CommonUtils.convertStreamToString(is);

        final JSONObject jsonUploadFileInfo = CommonUtils.parseJson(jSonUploadFileInfo);

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                CommonUtils.logError(TAG, "Can't close stream");
            }
        }

        // A reply without "id" throws UnexpectedException; if "id" is present but getString fails,
        // the error is only logged and the initial empty string is returned.
        if (jsonUploadFileInfo.has("id")) {
            try {
                createAlbumID = jsonUploadFileInfo.getString("id");
            } catch (JSONException e) {
                CommonUtils.logError(TAG, "[createAlbum]: can't parse json!!!");
            }
        } else {
            CommonUtils.logError(TAG, "message: the json has not album id ");
            throw new UnexpectedException();
        }

        return createAlbumID;
    }
}
