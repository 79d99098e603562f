/*
 * Keeps a record of each taken media item in a local SQLite table keyed by its time string, with
 * address, duration, latitude, longitude and type stored as text. The open-helper callbacks create
 * the table on first open and rebuild it when the version changes. Each public method opens the
 * database and runs one insert, query, update or delete. Read methods turn rows into JSON objects
 * whose keys match the column names, and they depend on the column order fixed at creation.
 */
package com.jalnevik.walbum.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalnevik.walbum.library.SafeJSONArray;
import com.jalnevik.walbum.library.SafeJSONObject;

/**
 * <b>Class for managing local database<b>
 */
public class DatabaseManager extends SQLiteOpenHelper {	
	/**
	 * Raising this value makes onUpgrade run on the next open, which drops every stored row.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "wa_database";
	private static final String TABLE_MEDIAS = "wa_taken_medias";
	
	private static final String MEDIA_TIME = "time";
	private static final String MEDIA_ADDRESS = "address";
	private static final String MEDIA_DURATION = "duration";
	private static final String MEDIA_LATITUDE = "latitude";
	private static final String MEDIA_LONGITUDE = "longitude";
	private static final String MEDIA_TYPE = "type";
	
	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Callback for database creation
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here fixes the cursor indices 0 to 5 that the read methods use when
		// they query all columns. Because time is the primary key, two media with the same time
		// string cannot both be stored.
		String CREATE_MEDIAS_TABLE = "CREATE TABLE " + TABLE_MEDIAS + "("
				+ MEDIA_TIME + " TEXT PRIMARY KEY, "
				+ MEDIA_ADDRESS + " TEXT, "
				+ MEDIA_DURATION + " TEXT, "
				+ MEDIA_LATITUDE + " TEXT, "
				+ MEDIA_LONGITUDE + " TEXT, "
				+ MEDIA_TYPE + " TEXT" 
				+ ")";
		Log.v("walbum:", CREATE_MEDIAS_TABLE);
        db.execSQL(CREATE_MEDIAS_TABLE);
	}

	/**
	 * Callback for version upgrading
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards the table and its rows, then recreates it empty through
		// onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIAS);
        onCreate(db);
	}
	
	/**
	 * Add a new media
	 * @param time
	 * @param address
	 * @param duration
	 * @param latitude
	 * @param longitude
	 * @param type
	 * @return true or false
	 */
	public boolean addMedia(String time, String address, String duration, String latitude, String longitude, String type){
		SQLiteDatabase db = this.getWritableDatabase();
		// isSuccess shows only whether an exception was thrown; insert signals a rejected row,
		// such as a duplicate time, by returning -1, and that value is not read here.
		boolean isSuccess = false;
		try{
			ContentValues values = new ContentValues();
			values.put(MEDIA_TIME, time); 
			values.put(MEDIA_ADDRESS, address);
			values.put(MEDIA_DURATION, duration);
			values.put(MEDIA_LATITUDE, latitude); 
			values.put(MEDIA_LONGITUDE, longitude); 
			values.put(MEDIA_TYPE, type); 
			db.insert(TABLE_MEDIAS, null, values);
			db.close();
			isSuccess = true;
		}
		catch(Exception e){
			e.printStackTrace();
			db.close();
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * get a  media by time attribute
	 * @param time
	 * @return null or media JSON object
	 */
	public SafeJSONObject getMedia(String time) {
		SQLiteDatabase db = this.getReadableDatabase();
		SafeJSONObject objResult = null;
		try{
			Cursor cursor = db.query(TABLE_MEDIAS, null, MEDIA_TIME+"=?",new String[] { time }, null, null, null, null);
	        if (cursor != null)
	        	cursor.moveToFirst();
	        objResult = new SafeJSONObject();
			// When no row matches, moveToFirst leaves the cursor before the first row, so
			// getString(0) throws and the catch block returns null.
			objResult.putString("time", cursor.getString(0));
			objResult.putString("address", cursor.getString(1));
			objResult.putString("duration", cursor.getString(2));
			objResult.putString("latitude", cursor.getString(3));
			objResult.putString("longitude", cursor.getString(4));
			objResult.putString("type", cursor.getString(5));
			cursor.close();
			db.close();
		}
		catch(Exception e){
			db.close();
			objResult = null;
		}
		return objResult;
	}
	
	/**
	 * Get all the medias
	 * @return array of taken media JSON object
	 */	
	public SafeJSONArray getAllMedias() {
		SafeJSONArray arrResult = new SafeJSONArray();
		SQLiteDatabase db = this.getWritableDatabase();
		// Time is TEXT, so rows are ordered by string comparison: given "9" and "10", DESC puts
		// "9" first. Values of equal length sort as numbers would.
		String orderBy = MEDIA_TIME + " DESC";
		Cursor cursor = db.query(TABLE_MEDIAS, null, null, null, null, null, orderBy);
        // An empty table skips the loop, so the method returns an empty array rather than null.
        if (cursor.moveToFirst()) {
            do {
            	SafeJSONObject objMedia = new SafeJSONObject();
            	objMedia.putString("time", cursor.getString(0));
				objMedia.putString("address", cursor.getString(1));
				objMedia.putString("duration", cursor.getString(2));
				objMedia.putString("latitude", cursor.getString(3));
				objMedia.putString("longitude", cursor.getString(4));
				objMedia.putString("type", cursor.getString(5));
				arrResult.addJSONObject(objMedia);
            } while (cursor.moveToNext());
        }
		return arrResult;
	}
	
	/**
	 * Delete a media by time attribute of media
	 * @param time
	 */
	public void deleteMedia(String time) {
		SQLiteDatabase db = this.getWritableDatabase();
		// A time that matches no row deletes nothing and raises no error.
		db.delete(TABLE_MEDIAS, MEDIA_TIME + " = ?",new String[] { time });
		db.close();
	}
	
	/**
	 * Update information to a exist media by time attribute
	 * @param time
	 * @param address
	 * @param duration
	 * @param latitude
	 * @param longitude
	 * @param type
	 */
	public void updateMedia(String time, String address, String duration, String latitude, String longitude, String type){
		SQLiteDatabase db = this.getWritableDatabase();

		// Time is left out of the values, so the key never changes; it only selects the row, and
		// an unknown time updates nothing.
		ContentValues values = new ContentValues();
		values.put(MEDIA_ADDRESS, address);
		values.put(MEDIA_DURATION, duration);
		values.put(MEDIA_LATITUDE, latitude); 
		values.put(MEDIA_LONGITUDE, longitude); 
		values.put(MEDIA_TYPE, type); 
		// updating row
		db.update(TABLE_MEDIAS, values, MEDIA_TIME + " = ?",new String[] { time });
		db.close();
	}
	
	/**
	 * delete all of medias
	 */
	public void deleteAllMedias(){
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause deletes every row but keeps the table.
		db.delete(TABLE_MEDIAS, null, null);
		db.close();
	}
	
	public String getLastPhotoPath() {
		SQLiteDatabase db = this.getReadableDatabase();
		String path = null;
		try{
			String orderBy = MEDIA_TIME + " DESC";
			Cursor cursor = db.query(TABLE_MEDIAS, null, null, null, null, null, orderBy);
	        if (cursor != null){
	        	cursor.moveToFirst();
	        	// Under descending order the first row holds the newest time. On an empty table
	        	// getString throws, and the method returns null.
	        	String mediaTime = cursor.getString(0);
	        	// The path is looked up as a photo for that time, without reading the row's type
	        	// column.
	        	path = DataKeeper.keeper().getStoredMediaPath("photo", mediaTime);
	    		db.close();
	        }
		}
		catch(Exception e){
			db.close();
			path = null;
		}
		return path;
	}
}
