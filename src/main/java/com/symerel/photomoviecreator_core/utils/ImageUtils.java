/*
 * Turns an image reference, either an http URL or a local photo's text, into a file under the
 * cache folder. getLocalPath answers from disk only. cacheImage falls back to downloading, or to
 * createThumbnail for local photos. Downloads and thumbnails are first written to ".part" files
 * and then renamed, so the cache name appears only once a file is complete. decodeSampledBitmap
 * and rotatePortraitPhoto are the decode and rotate steps that writeThumbnail chains to fit, turn
 * and save a JPEG.
 */
package com.symerel.photomoviecreator_core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Image cache: downloads photos and thumbnails into a cache folder, makes thumbnails of local
 * photos and rotates photos upright. A cached file is named after the public level, the
 * thumbnail flag and a digest of the URL (or of the local photo's thumbnail text).
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";
    private static final String CACHE_FOLDER =
            Constants.PICS_SDCARD_PATH + "cache" + File.separator;
    private static final String PHOTO_DELETED = "photo is deleted";
    private static final String NO_NETWORK = "PHOTO_NO_NETWORK_CONNECT";
    /**
     * Milliseconds, applied separately to connecting and to reading, so a stalled download can
     * wait this long at each stage.
     */
    private static final int TIMEOUT = 15000;

    /**
     * The local file of an image, or null when it is not there. For a URL this is the cached
     * download; for a local photo the file itself, or with thumb set the thumbnail that
     * createThumbnail made.
     */
    public static String getLocalPath(Context context, String url, ImageOptions options) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File file;
        // All downloads and all thumbnails are named from the full text by getCacheFile, the same
        // name that cacheImage and createThumbnail write, so a hit here skips both the network and
        // the decode.
        if (CommonUtils.isValidURL(url) || options.isThumb()) {
            file = getCacheFile(url, options);
        } else {
            file = new File(CommonUtils.removeSecretKey(url));
        }
        // Only an existing regular file counts, so a download still under its ".part" name is
        // never returned.
        return file.isFile() ? file.getPath() : null;
    }

    /**
     * The local file of an image, downloaded first when it is not cached. Returns
     * "photo is deleted" when the server no longer has it (or the local photo is gone) and
     * "PHOTO_NO_NETWORK_CONNECT" without a network; a thumbnail is scaled to the options' size.
     *
     * @throws ConnectException when the download fails
     */
    public static String cacheImage(Context context, String url, ImageOptions options)
            throws ConnectException {
        String localPath = getLocalPath(context, url, options);
        if (localPath != null) {
            return localPath;
        }
        if (!CommonUtils.isValidURL(url)) {
            // A local photo's thumbnail is made on demand with no rotation. An empty text, or a
            // local full-size photo whose file was not found above, is reported as deleted.
            if (options.isThumb() && !TextUtils.isEmpty(url)) {
                return createThumbnail(url, 0, options);
            }
            return PHOTO_DELETED;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Being offline gives a sentinel instead of an exception, so callers can tell it apart
        // from a failed download.
        if (manager == null || manager.getActiveNetworkInfo() == null) {
            return NO_NETWORK;
        }

        File file = getCacheFile(url, options);
        // The thread id in the name keeps two threads fetching the same URL from writing into one
        // file.
        File download = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            // 404 and 410 mean the server no longer has the image, which the caller sees as
            // deleted rather than as an error.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                return PHOTO_DELETED;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ConnectException("HTTP " + code + " for " + url);
            }
            // The folder may not exist yet; if it can't be made, opening the stream below throws
            // and the catch reports it.
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(download);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Removes the partial data so a failed download leaves nothing behind.
            download.delete();
            throw new ConnectException("Can't download " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        boolean saved;
        if (options.isThumb()) {
            // A downloaded thumbnail is re-encoded at the options' size, and the raw download is
            // dropped either way.
            saved = writeThumbnail(download.getPath(), file, 0, options);
            download.delete();
        } else {
            saved = download.renameTo(file);
        }
        if (!saved) {
            CommonUtils.logError(TAG, "Can't store the image of " + url);
            return PHOTO_DELETED;
        }
        return file.getPath();
    }

    /**
     * Makes the thumbnail of a local photo, scaled to the options' size and rotated by the
     * orientation. The text is the photo's thumbnail_url (date + "*?*?*?***" + path) or a path.
     *
     * @return the thumbnail's path, "photo is deleted" when the photo is gone, or null when it
     *         can not be decoded
     */
    public static String createThumbnail(String localThumbUrl, int orientation,
            ImageOptions options) {
        String photoPath = CommonUtils.removeSecretKey(localThumbUrl);
        // The photo is checked before the cache, so once the photo is gone the sentinel comes back
        // even when an old thumbnail is still cached.
        if (TextUtils.isEmpty(photoPath) || !new File(photoPath).isFile()) {
            return PHOTO_DELETED;
        }
        // The name comes from the whole text, not just the path, so the same path with another
        // leading part maps to another thumbnail.
        File file = getCacheFile(localThumbUrl, options);
        if (file.isFile()) {
            return file.getPath();
        }
        file.getParentFile().mkdirs();
        return writeThumbnail(photoPath, file, orientation, options) ? file.getPath() : null;
    }

    /**
     * Rotates the bitmap clockwise by the orientation in degrees (the photo's stored
     * orientation), so the photo stands upright. The given bitmap is recycled when a new one is
     * returned.
     */
    public static Bitmap rotatePortraitPhoto(Bitmap bitmap, int orientation) {
        // Any multiple of 360, including 0 and negative ones, returns the same bitmap without
        // copying.
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // With 90 or 270 the sides swap, e.g. 4000 x 3000 becomes 3000 x 4000.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if (rotated != bitmap) {
            // The caller's bitmap is released here, so after a rotation only the returned bitmap
            // may be used.
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Decodes the image at the largest power-of-two sample size that keeps it at least width x
     * height (whole when either is 0); null when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        // This pass reads only the size and allocates no pixels; an unreadable file leaves the
        // size at zero or below.
        BitmapFactory.decodeFile(path, decodeOptions);
        if (decodeOptions.outWidth <= 0 || decodeOptions.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            // Example: a 4000 x 3000 image for 500 x 500 doubles to 2 (2000 x 1500) and 4 (1000 x
            // 750). It stops before 8 because 3000 / 8 = 375 is below 500, so 1000 x 750 is
            // decoded.
            while (decodeOptions.outWidth / (sampleSize * 2) >= width
                    && decodeOptions.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, decodeOptions);
    }

    /**
     * Decodes the image so that it fits in the options' size, rotates it and writes it as JPEG.
     */
    private static boolean writeThumbnail(String sourcePath, File target, int orientation,
            ImageOptions options) {
        int width = options.getWidth();
        int height = options.getHeight();
        Bitmap bitmap = decodeSampledBitmap(sourcePath, width, height);
        if (bitmap == null) {
            return false;
        }
        if (width > 0 && height > 0) {
            // A 1000 x 750 bitmap in a 500 x 500 box gets min(0.5, 0.667) = 0.5 and becomes 500 x
            // 375; a scale of 1 or more leaves it as decoded, so small images are never enlarged.
            float scale = Math.min((float) width / bitmap.getWidth(),
                    (float) height / bitmap.getHeight());
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
        }
        // The fit is computed before rotation, so with 90 or 270 degrees the written width and
        // height are swapped relative to the box.
        bitmap = rotatePortraitPhoto(bitmap, orientation);
        File temp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".part");
        try {
            FileOutputStream out = new FileOutputStream(temp);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return temp.renameTo(target);
        } catch (IOException e) {
            CommonUtils.logError(TAG, "Can't write " + target + ": " + e.getMessage());
            temp.delete();
            return false;
        } finally {
            // Releases the final bitmap whatever happened; each intermediate bitmap was already
            // recycled when it was replaced.
            bitmap.recycle();
        }
    }

    /**
     * The cache file of an image: public level, thumbnail flag and the MD5 of the URL.
     */
    private static File getCacheFile(String url, ImageOptions options) {
        // An empty level falls back to "public", so one URL gets separate files per level and for
        // thumbnail versus full image.
        String level = TextUtils.isEmpty(options.getPulicLevel()) ? "public"
                : options.getPulicLevel();
        StringBuilder name = new StringBuilder(level).append(options.isThumb() ? "_thumb_" : "_");
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                // MD5 gives 16 bytes, and masking to 0..255 prints each as exactly two hex digits,
                // so names look like "public_thumb_" plus 32 hex digits plus ".jpg".
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new File(CACHE_FOLDER, name.append(".jpg").toString());
    }
}
