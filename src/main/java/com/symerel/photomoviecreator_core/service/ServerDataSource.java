/*
 * Adapts the Object-based hooks of DataSource to the ArrayList<Album> and ArrayList<Photo> results
 * of a subclass, and copies Album and Photo fields into ContentValues columns. syncUserPhotos
 * picks one of two paths from getSyncPhotosStatus. On the first run it deletes the user's photo
 * rows and fetches photos again for every album stored for the user, writing them in batches. It
 * then clears photos_dirty and sets the status. Later runs call syncAlbumPhotos only for albums
 * whose photos_dirty is 1. Both paths read album ids from the albums table, so albums must be
 * stored first.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Content;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public abstract class ServerDataSource extends DataSource {
	private static final String TAG = "ServerDataSource";

	/**
	 * Checked only after a whole album has been appended, so a batch can exceed it: with 250
	 * photos buffered, an album of 120 more is flushed as one batch of 370.
	 */
	private static final int MAX_BUFFER_PHOTO_SIZE = 300;

	/**
	 * Set in the constructor and dereferenced by getUserId, so it must not be null.
	 */
	protected Account mAccount;

	public ServerDataSource(Context context, SQLiteDatabase db, Account account) {
		super(context, db);
		this.mAccount = account;
	}

	protected abstract ArrayList<Album> getAllAlbums()
			throws UnexpectedException, ConnectException;

	protected abstract ArrayList<Photo> getPhotosByAlbum(String albumId)
			throws UnexpectedException, ConnectException;

	// *** START FOR ABSTRACT CLASS ***
	@Override
	protected final String getUserId() {
		return mAccount.getUser();
	}

	@Override
	protected final Object getAlbums() throws UnexpectedException,
			ConnectException {
		return getAllAlbums();
	}

	@Override
	protected final Object getPhotos(String albumId)
			throws UnexpectedException, ConnectException {
		return getPhotosByAlbum(albumId);
	}

	@Override
	protected final int getSize(Object objects) {
		// The unchecked cast succeeds because of erasure, so objects must be a list from getAlbums
		// or getPhotos. Elements are cast only when they are read, in getObjectId and related
		// methods.
		ArrayList<Content> items = (ArrayList<Content>) objects;
		return items.size();
	}

	@Override
	protected final Object getObjectItem(Object objects, int position) {
		ArrayList<Content> items = (ArrayList<Content>) objects;
		return items.get(position);
	}

	@Override
	protected final String getObjectId(Object object) {
		Content content = (Content) object;
		return content.getId();
	}

	@Override
	protected final String getObjectAlbumId(Object object) {
		// Only valid for photo objects; an Album passed here throws ClassCastException.
		Photo photo = (Photo) object;
		return photo.getAlbumId();
	}

	@Override
	protected final String getObjectUpdateDate(Object object) {
		Content content = (Content) object;
		return content.getUpdateDate();
	}

	@Override
	protected final void objectToAlbumValues(Object object,
			ContentValues values) {
		Album album = (Album) object;
		values.put("title", album.getTitle());
		values.put("date_created", album.getPublishDate());
		values.put("date_updated", album.getUpdateDate());
		values.put("num_photos", album.getNumberPhoto());
		values.put("public_level", album.getPublicLevel());
	}

	@Override
	protected final void objectToPhotoValues(Object object,
			ContentValues values) {
		Photo photo = (Photo) object;
		values.put("title", photo.getTitle());
		values.put("content", photo.getContent());
		values.put("orientation", photo.getOrientation());
		values.put("date_updated", photo.getUpdateDate());
		// The taken date must be a numeric string. Long.parseLong throws NumberFormatException on
		// null or on text, which stops the whole mapping.
		values.put("date_created",
				CommonUtils.parserLongToSqlDate(mCalendar,
						Long.parseLong(photo.getTakenDate())));
		values.put("width", photo.getWidth());
		values.put("height", photo.getHeight());

		// position is "latitude longitude"
		if (!TextUtils.isEmpty(photo.getPosition())) {
			// The split is on a single space, so "35.6 139.7" gives latitude "35.6" and longitude
			// "139.7". A value with no space throws ArrayIndexOutOfBoundsException at
			// positions[1].
			String[] positions = photo.getPosition().split(" ");
			values.put("latitude", positions[0]);
			values.put("longitude", positions[1]);
		} else {
			// The values are reused for every photo: one without a position gets none.
			values.putNull("latitude");
			values.putNull("longitude");
		}
		
		values.put("thumbnail_url", photo.getThumbnail());
		values.put("public_level", photo.getPublicLevel());
		// Place names are not resolved here; all four columns get the literal "Unknown".
		values.put("city", "Unknown");
		values.put("country", "Unknown");
		values.put("admin", "Unknown");
		values.put("sub_admin", "Unknown");
	}

	@Override
	protected final void releaseData(Object objects) {
		ArrayList<Content> items = (ArrayList<Content>) objects;
		// Empties the list it was given, so the caller cannot read it afterwards.
		items.clear();
	}

	// *** END FOR ABSTRACT CLASS ***

	@Override
	public void syncUserPhotos() throws UnexpectedException, ConnectException {
		CommonUtils.logDebug(TAG, getIdPrefix()
				+ "_syncAlbumPhotosInFirst()..BEGIN");

		// first sync: get all photos of all user albums
		if (!getSyncPhotosStatus()) {
			long startTime = System.currentTimeMillis();
			// Adds up only the server fetch time. The final log subtracts it from the total to
			// report the time spent on storage.
			long timeForWeb = 0;
			// The id is concatenated straight into the SQL as user_id='<id>'. The same clause
			// scopes the delete, the album query and the dirty update to one user.
			StringBuffer whereSql = new StringBuffer();
			whereSql.append("user_id");
			whereSql.append("=");
			whereSql.append("'").append(
					normalizedId(getUserId()));
			whereSql.append("'");

			// Remove old photos
			DatabaseConnection.PHOTOS_SCHEMA.delete(mDB, whereSql.toString());
			ArrayList<Photo> photos = new ArrayList<Photo>();

			// Get list of albums of current user
			Cursor cursor = mDB.query(
					DatabaseConnection.ALBUMS_SCHEMA.getTableName(),
					new String[] { "content_id" },
					whereSql.toString(), null, null, null, null);
			int albumCount = cursor.getCount();

			try {
				for (int i = 0; i < albumCount; i++) {
					cursor.moveToPosition(i);
					// Ids are stored in normalized form and passed through denormalizedId before
					// they go to the server.
					String albumId = denormalizedId(cursor.getString(0));
					long beginTimeForWeb = System.currentTimeMillis();
					ArrayList<Photo> tempPhotos = getPhotosByAlbum(albumId);
					long endTimeForWeb = System.currentTimeMillis();
					timeForWeb += endTimeForWeb - beginTimeForWeb;
					photos.addAll(tempPhotos);

					// Each album's photos are buffered until the total reaches the threshold. The
					// buffer is then written, and it is cleared so the next batch starts empty.
					if (photos.size() >= MAX_BUFFER_PHOTO_SIZE) {
						syncAlbumPhotosInFirst(photos);
						sendBroadcastAndHoldNextBatch();

						photos.clear();
					}

				}

				// Writes whatever is left after the loop. With two albums of 100 photos the loop
				// never flushes, so all 200 are written here.
				if (photos.size() > 0) {
					syncAlbumPhotosInFirst(photos);
					sendBroadcastAndHoldNextBatch();

					photos.clear();
				}
			} finally {
				// Closes the cursor even when getPhotosByAlbum throws ConnectException.
				cursor.close();
			}

			// Update all photos_dirty to false
			ContentValues values = new ContentValues();
			// Reached only if every batch succeeded, because an exception skips it. It marks all
			// of the user's albums clean, and setting the status sends later runs down the
			// dirty-album path.
			values.put("photos_dirty", false);
			DatabaseConnection.ALBUMS_SCHEMA.update(mDB, whereSql.toString(),
					values);
			setSyncPhotosStatus(true);
			long endTime = System.currentTimeMillis();
			CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserPhotos(): "
					+ "getPhotos: " + timeForWeb + ", syncAlbumPhotosInFirst: "
					+ (endTime - startTime - timeForWeb));

		} else {

			StringBuffer whereSql = new StringBuffer();
			whereSql.append("user_id");
			whereSql.append("=");
			whereSql.append("'").append(
					normalizedId(getUserId()));
			whereSql.append("'");
			whereSql.append(" and ");
			whereSql.append("photos_dirty");
			whereSql.append("=");
			// ContentValues stores the boolean flag as an SQLite integer, so a dirty album is
			// matched by comparing with 1.
			whereSql.append("1");

			// re-sync photos of all dirty user albums
			Cursor cursor = mDB.query(
					DatabaseConnection.ALBUMS_SCHEMA.getTableName(),
					new String[] { "content_id" },
					whereSql.toString(), null, null, null, null);
			int albumCount = cursor.getCount();

			try {
				for (int i = 0; i < albumCount; i++) {
					cursor.moveToPosition(i);
					String albumId = denormalizedId(cursor.getString(0));
					// Dirty albums are synced one by one; this branch does not reset photos_dirty
					// itself.
					syncAlbumPhotos(albumId);
				}
			} finally {
				cursor.close();
			}
		}

		CommonUtils.logDebug(TAG, getIdPrefix()
				+ "_syncAlbumPhotosInFirst()..END");
	}

}
