/*
 * Declares the app's SQLite schema as nested classes of string constants. Each table class carries
 * a @Table annotation with its table name, and each constant carries a @Column annotation with the
 * column name and an SQL type that defaults to TEXT. Both annotations are kept at runtime, so they
 * can be read by reflection. Columns shared by several tables come from the inheritance chain
 * BaseColumns → ContentColumns → table class, so a table class also exposes the _id and common
 * content constants of its parents.
 */
package com.symerel.photomoviecreator_core.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Database definition.
 */
public class DatabaseTables {

	/**
	 * Default for Column.type. Annotation element values must be compile-time constants, and these
	 * private static final literals qualify.
	 */
	private static final String TEXT = "TEXT";
	/**
	 * Type given explicitly to numeric columns such as _id, sizes, orientation, counts and flags.
	 */
	private static final String INTEGER = "INTEGER";

	// @Table
	@Target({ElementType.TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Table {
		
		// Table name to use in SQL. It can differ from the Java class name, as with Musics, whose
		// table is "Music".
		public String name();
	}
	
	// @Column
	@Target({ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Column {
		
		// Column name for SQL. In every declaration here it equals the value of the annotated
		// constant, so the constant can be used directly as a ContentValues key or in a where
		// clause.
		public String name();		// Name
		// Columns without an explicit type, such as content_id or title, get TEXT.
		public String type() default TEXT;		// Data Type
	}
	
	/**
	 * Root of the hierarchy: every table class inherits _ID from it, either directly
	 * (FBUploadAlbums) or through ContentColumns.
	 */
	public abstract class BaseColumns {
		
		@Column(name="_id", type=INTEGER)
		public static final String _ID = "_id";
	}
	
	// ContentColumns
	public abstract class ContentColumns extends BaseColumns {
		
		/**
		 * LocalDataSource fills this with the "LOC_" prefix followed by the MediaStore id, e.g.
		 * image _id 42 becomes "LOC_42". syncPhoto also looks up album rows by this value.
		 */
		@Column(name="content_id")
		public static final String CONTENT_ID = "content_id";
		/**
		 * TEXT. For local photos LocalDataSource stores the date taken, converted by
		 * CommonUtils.parserLongToSqlDate. For local albums it stores the earliest MediaStore
		 * date_added of the bucket.
		 */
		@Column(name="date_created")
		public static final String DATE_CREATED = "date_created";
		/**
		 * The explicit TEXT repeats the default. LocalDataSource always writes "public" here.
		 */
		@Column(name="public_level", type=TEXT)
		public static final String PUBLIC_LEVEL = "public_level";
		/**
		 * Despite the name, LocalDataSource stores a composite string here: date added, then the
		 * separator "*?*?*?***", then the file path.
		 */
		@Column(name="thumbnail_url")
		public static final String THUMBNAIL_URL = "thumbnail_url";
		@Column(name="title")
		public static final String TITLE = "title";
		@Column(name="title_jp")
		public static final String TITLE_JP = "title_jp";
		/**
		 * For local rows this is the normalized form of LocalDataSource.LOCAL_USER_ID.
		 */
		@Column(name="user_id")
		public static final String USER_ID = "user_id";
	}
	
	// Table:[photos]
	@Table(name="photos")
	public final class Photos extends ContentColumns {
		
		/**
		 * For local photos LocalDataSource writes the placeholder "Unknown" to admin, sub_admin,
		 * city and country.
		 */
		@Column(name="admin")
		public static final String ADMIN = "admin";
		/**
		 * References an album's content_id: the same prefixed bucket id that LocalDataSource
		 * writes to the albums table.
		 */
		@Column(name="album_id")
		public static final String ALBUM_ID = "album_id";
		@Column(name="city")	// Geo-location
		public static final String CITY = "city";
		@Column(name="country")
		public static final String COUNTRY = "country";
		@Column(name="content")
		public static final String CONTENT = "content";
		/**
		 * TEXT. LocalDataSource fills it from date_modified, then date_added if that is empty,
		 * then "0" if both are empty.
		 */
		@Column(name="date_updated", type=TEXT)
		public static final String DATE_UPDATED = "date_updated";
		/**
		 * The constant name has a double underscore but the column name is camelCase. The same
		 * column name is declared again in MoviePhoto.
		 */
		@Column(name="facebookAlbumId")
		public static final String FACEBOOK_ALBUM__ID = "facebookAlbumId";
		@Column(name="facebookId")
		public static final String FACEBOOK_ID = "facebookId";
		@Column(name="facebookUrl")
		public static final String FACEBOOK_URL = "facebookUrl";
		/**
		 * Width, height and orientation are INTEGER. Latitude and longitude fall back to TEXT and
		 * are written as strings.
		 */
		@Column(name="height", type=INTEGER)
		public static final String HEIGHT= "height";
		@Column(name="latitude")
		public static final String LATITUDE = "latitude";
		@Column(name="local_content")
		public static final String LOCAL_CONTENT = "local_content";
		@Column(name="longitude")
		public static final String LONGITUDE = "longitude";
		@Column(name="orientation", type=INTEGER)
		public static final String ORIENTATION = "orientation";
		@Column(name="place_taken")
		public static final String PLACE_TAKEN = "place_taken";
		@Column(name="sub_admin")
		public static final String SUB_ADMIN = "sub_admin";
		@Column(name="width", type=INTEGER)
		public static final String WIDTH = "width";
		
	}
	
	// Table:[albums]
	@Table(name="albums")
	public final class Albums extends ContentColumns {
		
		/**
		 * Declared separately from Photos.DATE_UPDATED because the two classes share no parent
		 * that defines it.
		 */
		@Column(name="date_updated", type=TEXT)
		public static final String DATE_UPDATED = "date_updated";
		/**
		 * syncPhoto increments this by one when it adds a photo to an existing album, and sets it
		 * to 1 for a new album.
		 */
		@Column(name="num_photos", type=INTEGER)
		public static final String NUM_PHOTOS = "num_photos";
		/**
		 * INTEGER flag. syncPhoto sets it to true whenever it adds a photo to the album.
		 */
		@Column(name="photos_dirty", type=INTEGER)
		public static final String PHOTOS_DIRTY = "photos_dirty";
	}

    // Table:[fbuploadAlbums]
    @Table(name="fbuploadAlbums")
    public class  FBUploadAlbums extends BaseColumns{
        /**
         * FBUploadAlbums extends BaseColumns only, so this table has _id but none of the
         * ContentColumns columns.
         */
        @Column(name="fb_upload_photo_num", type=INTEGER)
        public static final String FB_UPLOAD_PHOTO_NUM = "fb_upload_photo_num";
        @Column(name="fb_upload_album_id")
        public static final String FB_UPLOAD_ALBUM_ID = "fb_upload_album_id";
        @Column(name="fb_upload_album_name", type=INTEGER)
        public static final String FB_UPLOAD_ALBUM_NAME = "fb_upload_album_name";
    }

    // Table:[users]
	@Table(name="users")
	public final class Users extends ContentColumns {
		
		/**
		 * Users adds only email and name to the shared content columns.
		 */
		@Column(name="email")
		public static final String EMAIL = "email";
		@Column(name="name")
		public static final String NAME = "name";

	} 
	
	// Table:[movies]
	@Table(name="movies")
	public final class Movies extends ContentColumns {
		
		@Column(name="bgm_default")
		public static final String BGM_DEFAULT = "bgm_default";
		/**
		 * Date columns here carry no type, so they are TEXT.
		 */
		@Column(name="date_last_updated")
		public static final String DATE_LAST_UPDATED = "date_last_updated";
		@Column(name="date_last_viewed")
		public static final String DATE_LAST_VIEWED = "date_last_viewed";
		@Column(name="date_modify")
		public static final String DATE_MODIFY = "date_modify";
		@Column(name="description")
		public static final String DESCRIPTION = "description";
		@Column(name="edit_id")
		public static final String EDIT_ID = "edit_id";
		@Column(name="external_name")
		public static final String EXTERNAL_NAME = "external_name";
		@Column(name="file_path")
		public static final String FILE_PATH = "file_path";
		@Column(name="friend")
		public static final String FRIEND = "friend";
		@Column(name="original_name")
		public static final String ORIGINAL_NAME = "original_name";
		@Column(name="service_type")
		public static final String SERVICE_TYPE = "service_type";
		@Column(name="template_id")
		public static final String TEMPLATE_ID = "template_id";
		@Column(name="template_thumb_frame_path")
		public static final String TEMPLATE_THUMB_FRAME_PATH = "template_thumb_frame_path";
		@Column(name="uploaded")
		public static final String UPLOADED = "uploaded";

	}
	
	// Table:[moviephoto]
	@Table(name="moviephoto")
	public final class MoviePhoto extends ContentColumns {
		
		/**
		 * MoviePhoto repeats most Photos media columns and adds caption, position and selected.
		 */
		@Column(name="caption")
		public static final String CAPTION = "caption";
		@Column(name="facebookAlbumId")
		public static final String FACEBOOK_ALBUM__ID = "facebookAlbumId";
		@Column(name="facebookId")
		public static final String FACEBOOK_ID = "facebookId";
		@Column(name="facebookUrl")
		public static final String FACEBOOK_URL = "facebookUrl";
		@Column(name="height", type=INTEGER)
		public static final String HEIGHT = "height";
		@Column(name="local_content")
		public static final String LOCAL_CONTENT = "local_content";
		/**
		 * Column name spelled "orginal_url"; queries must use it exactly as written.
		 */
		@Column(name="orginal_url")
		public static final String ORGINAL_URL = "orginal_url";
		@Column(name="orientation", type=INTEGER)
		public static final String ORIENTATION = "orientation";
		/**
		 * INTEGER. Together with selected, this is the per-row state that AutoMoviePhoto also
		 * declares.
		 */
		@Column(name="position", type=INTEGER)
		public static final String POSITION = "position";
		@Column(name="selected", type=INTEGER)
		public static final String SELECTED = "selected";
		@Column(name="width", type=INTEGER)
		public static final String WIDTH = "width";
		
	}
	
	// Table:[autoMoviephoto]
	@Table(name="autoMoviephoto")
	public final class AutoMoviePhoto extends ContentColumns {
		
		/**
		 * Same columns as MoviePhoto except the three facebook columns.
		 */
		@Column(name="caption")
		public static final String CAPTION = "caption";
		@Column(name="height", type=INTEGER)
		public static final String HEIGHT = "height";
		@Column(name="local_content")
		public static final String LOCAL_CONTENT = "local_content";
		@Column(name="orginal_url")
		public static final String ORGINAL_URL = "orginal_url";
		@Column(name="orientation", type=INTEGER)
		public static final String ORIENTATION = "orientation";
		@Column(name="position", type=INTEGER)
		public static final String POSITION = "position";
		@Column(name="selected", type=INTEGER)
		public static final String SELECTED = "selected";
		@Column(name="width", type=INTEGER)
		public static final String WIDTH = "width";
		
	}
	
	
	// Table:[Music(Audio)]
	@Table(name="Music")
	public final class Musics extends ContentColumns {
		
		@Column(name="artist_name")
		public static final String ARTIST_NAME = "artist_name";
		@Column(name="artist_name_jp")
		public static final String ARTIST_NAME_JP = "artist_name_jp";
		@Column(name="name")
		public static final String NAME = "name";
		@Column(name="selected", type=INTEGER)
		public static final String SELECTED = "selected";
		@Column(name="time", type=INTEGER)
		public static final String TIME = "time";
		/**
		 * Both time and type are INTEGER; the other music columns are TEXT.
		 */
		@Column(name="type", type=INTEGER)
		public static final String TYPE = "type";
		@Column(name="url")
		public static final String URL = "url";

	}
	
}
