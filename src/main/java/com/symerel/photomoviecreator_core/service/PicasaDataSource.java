/*
 * Fetches one account's albums and photos through a PicasaConnection, so that the sync code in
 * ServerDataSource can store them. Each fetch builds a fresh ContentSearchCondition holding the
 * account and its user; the photo fetch also sets the album id. Both fetches log their elapsed
 * time. The class supplies the "PIC_" id prefix and the two Picasa sync tags to the parent
 * classes.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.symerel.photomoviecreator_core.connection.PicasaConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public class PicasaDataSource extends ServerDataSource {
	private static final String TAG = "PicasaDataSource";

	private static final String PICASA_PREFIX = "PIC_";

	/**
	 * Created once in the constructor and used by both fetch methods.
	 */
	private PicasaConnection mPicasaConnection;

	public PicasaDataSource(Context context, SQLiteDatabase db, Account account) {
		super(context, db, account);
		mPicasaConnection = new PicasaConnection();
	}

	@Override
	public final String getIdPrefix() {
		return PICASA_PREFIX;
	}

	@Override
	protected Object getMusics() throws UnexpectedException,
			ConnectException {
		return null;
	}

	@Override
	protected final ArrayList<Album> getAllAlbums() throws UnexpectedException,
			ConnectException {
		long beginTime = System.currentTimeMillis();
		ContentSearchCondition contentSearchCondition = new ContentSearchCondition();
		contentSearchCondition.setAccount(mAccount);
		contentSearchCondition.setUserId(mAccount.getUser());
		ArrayList<Album> albums = mPicasaConnection
				.getAlbums(contentSearchCondition);
		long endTime = System.currentTimeMillis();
		// getIdPrefix already ends in an underscore, so a 120 ms fetch is logged as
		// "PIC__getAlbums(): 120".
		CommonUtils.logError(TAG, getIdPrefix() + "_getAlbums(): "
				+ (endTime - beginTime));

		return albums;
	}

	@Override
	protected final ArrayList<Photo> getPhotosByAlbum(String albumId)
			throws UnexpectedException, ConnectException {
		long startTime = System.currentTimeMillis();
		ContentSearchCondition contentSearchCondition = new ContentSearchCondition();

		contentSearchCondition.setAccount(mAccount);
		contentSearchCondition.setUserId(mAccount.getUser());
		contentSearchCondition.setAlbumId(albumId);

		ArrayList<Photo> photos = mPicasaConnection
				.getPhotos(contentSearchCondition);
		long endTime = System.currentTimeMillis();
		// Here the prefix joins the tag instead of the message, so the tag is
		// "PicasaDataSourcePIC__getPhotos()" and the message is only the duration, such as "85".
		CommonUtils.logError(TAG + getIdPrefix() + "_getPhotos()", ""
				+ (endTime - startTime));
		return photos;
	}

	@Override
	protected String getAlbumSyncTag() {
		return PICASA_SYNC_ALBUM_TAG;
	}

	@Override
	protected String getPhotoSyncTag() {
		return PICASA_SYNC_PHOTO_TAG;
	}

	/**
	 * Returned by getAlbumSyncTag, and the constant below by getPhotoSyncTag.
	 */
	public static final String PICASA_SYNC_ALBUM_TAG = "picasa_sync_album";

	public static final String PICASA_SYNC_PHOTO_TAG = "picasa_sync_photo";

}
