/*
 * Talks to the movie server over HTTP. Every call builds its parameters into the query string
 * after the server URL from preferences and parses the XML answer with AzureParser. uploadMovie
 * POSTs the timeline as a chunked body, reports progress after each chunk and checks the stop flag
 * between reads. getMovie fetches one movie by its id. Both close their streams in finally through
 * close, which logs close errors instead of throwing them.
 */
package com.symerel.photomoviecreator_core.connection;

import android.content.Context;
import android.os.Bundle;

import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.UploadListener;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.utils.ServerConnectionUtils;
import com.symerel.photomoviecreator_core.xmlparser.AzureParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The object to connect to the movie server: uploads a movie's timeline and reads a movie by its
 * id. The answers are XML read by AzureParser.
 */
public class AzureConnection {
    private static final String TAG = "AzureConnection";

    /**
     * The application context, taken at construction, so the object can be made without an
     * Activity.
     */
    private final Context mContext;

    public AzureConnection() {
        mContext = PhotoMovieApplication.getPopupCameraAppContext();
    }

    /**
     * Posts the timeline with the movie's fields and its owner. The listener of uploadInfo is told
     * the progress of each chunk.
     *
     * @param movie the movie (title, description, template, duration, thumbnail)
     * @param timeline the timeline XML; it is closed here
     * @param uploadInfo the upload run, stopped by its isStop
     * @param account the owner (id and user name)
     * @param saveShareType the share type of the upload
     * @return "movieId:editId", or null when the upload was stopped or the answer has no result
     * @throws ConnectException the exception to connect sever
     * @throws UnexpectedException unexpected exception
     */
    public String uploadMovie(Movie movie, InputStream timeline, PiCsServerConnection.UploadInfo uploadInfo,
            Account account, int saveShareType) throws ConnectException, UnexpectedException {
        UploadListener listener = uploadInfo.listener;
        Bundle params = new Bundle();
        params.putString("title", movie.getTitle());
        params.putString("description", movie.getDescription());
        // A movie without a template sends a null templateId. A null account leaves out both owner
        // parameters.
        params.putString("templateId", movie.getTemplate() != null ? movie.getTemplate().getId() : null);
        params.putString("duration", movie.getDuration());
        params.putString("thumbnail", movie.getThumbnail());
        if (account != null) {
            params.putString("ownerId", account.getId());
            params.putString("ownerName", account.getUser());
        }
        // The share type is sent as its decimal text.
        params.putString("shareType", String.valueOf(saveShareType));

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            // All the movie fields travel in the URL. The request body carries only the timeline.
            URL url = new URL(PreferenceUtils.getMovieServerUrl(mContext) + "AddMovie?"
                    + ServerConnectionUtils.encodeUrl(params));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // A chunk length of 0 selects the default size, so the body is streamed without a
            // known length and is not buffered whole.
            connection.setChunkedStreamingMode(0);

            OutputStream outputStream = connection.getOutputStream();
            // total is whatever available() reports before the first read. For example, a
            // 20480-byte file reported in full gives progress calls of 8192, 16384 and 20480 of
            // 20480.
            long total = timeline.available();
            long uploaded = 0;
            byte[] buffer = new byte[8 * 1024];
            int bytesRead;
            // The stop flag is checked before each read, so a stop takes effect at the next 8 KB
            // boundary. The loop also ends when read returns -1.
            while (!uploadInfo.isStop && (bytesRead = timeline.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
                uploaded += bytesRead;
                listener.onProgressUpdate(uploaded, total);
            }
            // A stopped upload returns null without reading an answer, and finally still closes
            // the timeline and disconnects.
            if (uploadInfo.isStop) {
                CommonUtils.logDebug(TAG, "uploadMovie()..END. Cause stopped by user");
                return null;
            }
            // Closing the output ends the chunked body, which must be done before the response is
            // read.
            outputStream.close();

            inputStream = connection.getInputStream();
            return new AzureParser().parseToAddMovieResult(inputStream);
        } catch (IOException e) {
            CommonUtils.logError(TAG, "uploadMovie()..IOException: " + e.getMessage());
            throw new ConnectException(e.getMessage(), e);
        } finally {
            // The timeline is closed here on every path, including the stop and error paths, so
            // the caller must not reuse it.
            close(timeline);
            close(inputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads one movie by its id.
     *
     * @param contentId the movie's id on the server
     * @return a result holding the movie, with its owner and timeline decrypted, or the server's
     *         error
     * @throws ConnectException the exception to connect sever
     */
    public Result getMovie(String contentId) throws ConnectException {
        Bundle params = new Bundle();
        params.putString("id", contentId);
        InputStream inputStream = ServerConnectionUtils.getStream(PreferenceUtils.getMovieServerUrl(mContext)
                + "GetMovie?" + ServerConnectionUtils.encodeUrl(params));
        try {
            return new AzureParser().parseToMovie(inputStream);
        } finally {
            // The stream is closed even when parsing throws.
            close(inputStream);
        }
    }

    /**
     * A null stream is skipped, and a failed close is only logged, so it cannot replace the result
     * or the exception already in flight.
     */
    private static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                CommonUtils.logError(TAG, "Can't close stream");
            }
        }
    }
}
