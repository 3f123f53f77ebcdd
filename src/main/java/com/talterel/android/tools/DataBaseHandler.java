/*
 * Keeps two SQLite tables: a log of clicked entity ids with timestamps, and a set of installed app
 * names. Each click is logged. Once the log holds ten or more rows and the device is connected,
 * the whole log is turned into a string and handed to DataHandler.sendClickedEvents together with
 * this handler. Past one hundred rows the log is wiped. The installed-apps table is filled from
 * package lists or store links and pruned by name. Each method fetches the database itself and, on
 * its usual path, closes it when done.
 */
package com.talterel.android.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DataBaseHandler extends SQLiteOpenHelper
{
	/**
	 * Raising this number triggers onUpgrade, which treats a target of 2 as the case that only
	 * creates installedapps.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "Talterel";
	private static final String TABLE_CEVENTS = "clickedevents";

	// Clicked Events Table Columns names
	private static final String KEY_ID = "id";
	private static final String KEY_ENTITY_ID = "entityID";
	private static final String KEY_ENTITY_DATE = "entityDate";
	/**
	 * The row count at which addClickedEntity tries to upload the log; with 10, the tenth stored
	 * click is the first to try.
	 */
	private static final int MAX_SIZE  = 10;

	//installed apps
	private static final String TABLE_INSTAPPS = "installedapps";
	private static final String KEY_INSTAPPS_ID = "id";
	private static final String KEY_INSTAPPS_NAME = "name";
	private static final String KEY_INSTAPPS_DATE = "date";

	/**
	 * Used for the connectivity check and passed on when the log is sent.
	 */
	private Context ctx;

	public DataBaseHandler(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = context;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// The column order id, entityID, entityDate matters, because readers fetch columns by
		// index 1 and 2.
		String CREATE_CLICKEDEVENTS_TABLE = "CREATE TABLE " + TABLE_CEVENTS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + 
				KEY_ENTITY_ID + " TEXT," +
				KEY_ENTITY_DATE + " TEXT" + ")";

		// The name column is unique, so one app name can never hold two rows.
		String CREATE_INSTALLED_APPS_TABLE = "CREATE TABLE " + TABLE_INSTAPPS + "("
				+ KEY_INSTAPPS_ID + " INTEGER PRIMARY KEY," + 
				KEY_INSTAPPS_NAME + " TEXT unique," +
				KEY_INSTAPPS_DATE + " TEXT" + ")";

		db.execSQL(CREATE_CLICKEDEVENTS_TABLE);
		db.execSQL(CREATE_INSTALLED_APPS_TABLE);
	}

	// Upgrading Table
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Upgrading to version 2 only creates installedapps and keeps the stored clicks. Any other
		// target version drops clickedevents and reruns onCreate.
		if(newVersion  == 2){
			String CREATE_INSTALLED_APPS_TABLE = "CREATE TABLE " + TABLE_INSTAPPS + "("
					+ KEY_INSTAPPS_ID + " INTEGER PRIMARY KEY," + 
					KEY_INSTAPPS_NAME + " TEXT unique," +
					KEY_INSTAPPS_DATE + " TEXT" + ")";
			db.execSQL(CREATE_INSTALLED_APPS_TABLE);
		}else{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CEVENTS);
			onCreate(db);
		}
	}

	/** Adding new Entity ID to clicked events**/
	public void addClickedEntity(String EntityID) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(KEY_ENTITY_ID, EntityID);
		// The timestamp is stored as epoch milliseconds in text form.
		values.put(KEY_ENTITY_DATE, String.valueOf(System.currentTimeMillis()));
		db.insert(TABLE_CEVENTS, null, values);

		int total=0;
		// Counts rows after the insert by fetching every row, so the count includes the new event.
		String countQuery = "SELECT  * FROM " + TABLE_CEVENTS;
		Cursor cursor = db.rawQuery(countQuery, null);
		total = cursor.getCount();
		cursor.close();

		// Closed here, before getAllClickedEntities and deleteALLclickedEntities each fetch their
		// own handle.
		if(db!=null && db.isOpen()){
			db.close();
		}
		// With 9 rows before the call, total becomes 10 and an upload is tried. When offline, rows
		// keep piling up until a later call made while connected.
		if(total>=MAX_SIZE)
		{
			if(StaticTools.isConnected(ctx)){
				String data = getAllClickedEntities();
				DataHandler.sendClickedEvents(ctx, data, this);
			}
		}

		// At 101 rows the log is wiped, whatever happened to the send attempt above. This keeps an
		// offline log near one hundred rows.
		if(total > 100)
		{
			deleteALLclickedEntities();
		}
	}

	/** Get all clicked events**/
	public String getAllClickedEntities() 
	{
		StringBuilder sb = new StringBuilder();
		String selectQuery = "SELECT  * FROM " + TABLE_CEVENTS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows
		if (cursor.moveToFirst()) 
		{
			do 
			{
				// Emits entityID|timestamp for each row with a trailing comma. For example, ids a
				// and b give "a|1000,b|2000,". An empty table yields an empty string.
				sb.append(cursor.getString(1)).append("|").append(cursor.getString(2)).append(",");
			} while (cursor.moveToNext());
		}
		cursor.close();
		if(db!=null && db.isOpen()){
			db.close();
		}
		// return data

		return sb.toString();
	}

	/** Delete all clicked events**/
	public void deleteALLclickedEntities() 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Dropping and recreating the table clears every row, and ids restart in the new table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CEVENTS);
		String CREATE_CLICKEDEVENTS_TABLE = "CREATE TABLE " + TABLE_CEVENTS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + 
				KEY_ENTITY_ID + " TEXT," +
				KEY_ENTITY_DATE + " TEXT" + ")";

		db.execSQL(CREATE_CLICKEDEVENTS_TABLE);
		if(db!=null && db.isOpen()){
			db.close();
		}
	}



	/** Get prev installed apps**/
	public ArrayList<String> getPrevInstalledApps() 
	{
		ArrayList<String> apps = new ArrayList<String>();
		String selectQuery = "SELECT  * FROM " + TABLE_INSTAPPS;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows
		if (cursor.moveToFirst()) 
		{
			do 
			{
				// Index 1 is the name column, given the table's column order.
				apps.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();

		if(db!=null && db.isOpen())
		{
			db.close();
		}
		return apps;
	}


	/** Add installed Apps**/
	public void addInstalledApps(ArrayList<String> apps) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// A null or empty list skips all work.
		if(apps!=null && apps.size()>0){
			for(String app:apps){
				// Looks up each app with a parameterized query and inserts only names not yet
				// stored, so existing rows keep their first date.
				String countQuery = "SELECT  * FROM " + TABLE_INSTAPPS+ " WHERE "+KEY_INSTAPPS_NAME+" = ?";
				if(db.isOpen()){
					Cursor cursor = db.rawQuery(countQuery, new String[]{app});
					int total = cursor.getCount();
					cursor.close();
					if(total==0)
					{
						ContentValues values = new ContentValues();
						values.put(KEY_INSTAPPS_NAME, app);
						values.put(KEY_INSTAPPS_DATE, String.valueOf(System.currentTimeMillis()));
						// Because the name is unique, CONFLICT_REPLACE makes a duplicate replace
						// the old row instead of failing.
						db.insertWithOnConflict(TABLE_INSTAPPS, null, values,SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
			}
			if(db!=null && db.isOpen())
			{
				db.close();
			}
		}
	}

	public void addInstalledAppFromTalterel(String app) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		if(app!=null && app.length()>0){
			// Strips the store details-page prefix in either scheme, so a store link and a bare
			// package name map to the same row.
			app = app.replace("https://play.google.com/store/apps/details?id=", "");
			app = app.replace("http://play.google.com/store/apps/details?id=", "");
			String countQuery = "SELECT  * FROM " + TABLE_INSTAPPS+ " WHERE "+KEY_INSTAPPS_NAME+" = ?";
			Cursor cursor = db.rawQuery(countQuery, new String[]{app});
			int total = cursor.getCount();
			cursor.close();
			if(total==0)
			{
				ContentValues values = new ContentValues();
				values.put(KEY_INSTAPPS_NAME, app);
				values.put(KEY_INSTAPPS_DATE, String.valueOf(System.currentTimeMillis()));
				// A plain insert; the lookup above keeps the unique name from clashing.
				db.insert(TABLE_INSTAPPS, null, values);
			}
			if(db!=null && db.isOpen())
			{
				db.close();
			}
		}
	}


	public void deleteInstalledApp(String app)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		if(app!=null && app.length()>0){
			// Deletes by exact name match; a name that isn't stored removes nothing.
			db.delete(TABLE_INSTAPPS, KEY_INSTAPPS_NAME + " = ?", new String[]{app});
			if(db!=null && db.isOpen())
			{
				db.close();
			}
		}
	}
}
