/*
 * Wraps one SQLite database that holds two tables: BlackList, with one row per unique phone number
 * and an optional caller name, and BlockedLog, where each blocked call or message is a row whose
 * Call_SMS column says which kind it is. Callers construct a DBAdapter, call open to get the
 * writable database, use the query and change methods, then call close. Every method reads mDb,
 * which stays null until open runs. Calls and messages share the log table and one id sequence, so
 * per-kind queries, counts and clears match on Call_SMS, while deleting a single entry by _id
 * serves both kinds.
 */
package com.lorroria.android.ebp.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {
	
	public static final String KEY_PHONE_NUMBER = "PhoneNumber";
	public static final String KEY_CALLER_NAME = "CallerName";
	public static final String KEY_BLK_ROWID = "_id";
	public static final String KEY_BLK_CALL_SMS = "Call_SMS";
	public static final String KEY_BLK_NUMBER = "Number";
	public static final String KEY_BLK_NAME = "Name";
	public static final String KEY_BLK_DATE = "Date";
	public static final String KEY_BLK_TIME = "Time";
	public static final String KEY_BLK_SMS_BODY = "SMS_Body";
	public static final String KEY_ROWID = "_id";
	
	private static final String DATABASE_NAME = "SuperCallBlocker";
	private static final String DATABASE_TABLE = "BlackList";
	private static final String DATABASE_BLK_TABLE = "BlockedLog";
	private static final int DATABASE_VERSION = 1;

	/**
	 * PhoneNumber is UNIQUE, so inserts reject a second row with the same number and
	 * updateReminder skips it.
	 */
	private static final String DATABASE_CREATE =
	        "create table BlackList (_id integer primary key autoincrement, "
	        + "PhoneNumber text UNIQUE not null, CallerName text);";
	
	/**
	 * Call_SMS is a text column, so the kind filters below compare it against a quoted string.
	 */
	private static final String DATABASE_CREATE_BLK =
	        "create table BlockedLog (_id integer primary key autoincrement, "
	        + "Call_SMS text, Number text, Name text, Date text, Time text, SMS_Body text);";

	/**
	 * Same columns in the same order as the projection fetchAllReminders uses.
	 */
	public static String[] ALL_COLUMN_KEYS = new String[]{
		KEY_ROWID, KEY_PHONE_NUMBER, KEY_CALLER_NAME
	};

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // DATABASE_VERSION decides which callback runs. A device with no database gets
            // onCreate, and one with a lower stored version gets onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE_BLK);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops both tables and recreates them empty, so every blacklist entry and
            // log row is lost when the version changes.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BLK_TABLE);
            onCreate(db);            
        }
    }


    public DBAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    public DBAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase creates the database and runs onCreate the first time it is called.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    public void close() {
        mDbHelper.close();
    }
    
    public long createReminder(String phoneNumber, String callerName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PHONE_NUMBER, phoneNumber);
        initialValues.put(KEY_CALLER_NAME, callerName);

        // insert returns the new row id, or -1 when the row cannot be added, for example when
        // phoneNumber already exists under the UNIQUE rule.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    
    public boolean deleteReminder(long rowId) {

        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public Cursor fetchAllReminders() {

        // Sorting by _id descending puts the newest entries first, so ids 3, 7 and 12 come back as
        // 12, 7, 3.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PHONE_NUMBER, KEY_CALLER_NAME}, null, null, null, null, KEY_ROWID + " DESC");
    }    

    public Cursor fetchAllNumbers() {

        return mDb.query(DATABASE_TABLE, new String[] {KEY_PHONE_NUMBER}, null, null, null, null, null);
    }    
    
    public Cursor fetchReminder(long rowId) throws SQLException {

        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                        KEY_PHONE_NUMBER, KEY_CALLER_NAME}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            // Moves onto the single matching row. With no match the cursor stays empty and
            // moveToFirst returns false.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchCallerName(String phoneNumber) throws SQLException {

    	// The number is bound as an argument rather than pasted into the SQL text, and the result
    	// is empty when the number is not listed.
    	return mDb.query(DATABASE_TABLE, new String[] {KEY_CALLER_NAME}, KEY_PHONE_NUMBER + "=?", new String[] {String.valueOf(phoneNumber)}, null, null, null, null);
    }    
    
    public boolean updateReminder(long rowId, String phoneNumber, String callerName) {
        ContentValues args = new ContentValues();
        args.put(KEY_PHONE_NUMBER, phoneNumber);
        args.put(KEY_CALLER_NAME, callerName);

        // CONFLICT_IGNORE turns a change to a number already held by another row into a no-op, so
        // the method returns false instead of throwing. It also returns false when rowId does not
        // exist.
        return mDb.updateWithOnConflict(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null, SQLiteDatabase.CONFLICT_IGNORE) > 0;
    }
    
    public boolean clearBlacklist() {

        // The "1" condition matches every row and lets delete report how many rows it removed, so
        // clearing an empty table returns false.
        return mDb.delete(DATABASE_TABLE, "1", null) > 0;
    }    
    
    public long countBlacklist() {
    	return DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);
    }    

    // Blocked Log
    
    
    public long insertBlockedLog(String Call_SMS, String number, String name, String date, String time, String SMS_Body) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BLK_CALL_SMS, Call_SMS);
        initialValues.put(KEY_BLK_NUMBER, number);
        initialValues.put(KEY_BLK_NAME, name);
        initialValues.put(KEY_BLK_DATE, date);
        initialValues.put(KEY_BLK_TIME, time);
        initialValues.put(KEY_BLK_SMS_BODY, SMS_Body);

        return mDb.insert(DATABASE_BLK_TABLE, null, initialValues);
    }    
    
    // Call_SMS is '2130837508' for blocked calls and '2130837510' for blocked SMS
    public Cursor fetchAllBlockedCalls() {

        // Unlike the SMS query, this projection leaves out SMS_Body. _id is kept for the list
        // adapter and also gives the newest-first order.
        return mDb.query(DATABASE_BLK_TABLE, new String[] {KEY_BLK_ROWID, KEY_BLK_NUMBER, KEY_BLK_NAME, KEY_BLK_DATE, KEY_BLK_TIME}, KEY_BLK_CALL_SMS + "='2130837508'", null, null, null, KEY_BLK_ROWID + " DESC");
    }
    
    public Cursor fetchAllBlockedSMS() {

        return mDb.query(DATABASE_BLK_TABLE, new String[] {KEY_BLK_ROWID, KEY_BLK_NUMBER, KEY_BLK_NAME, KEY_BLK_DATE, KEY_BLK_TIME, KEY_BLK_SMS_BODY}, KEY_BLK_CALL_SMS + "='2130837510'", null, null, null, KEY_BLK_ROWID + " DESC");
    }
    
    public boolean deleteBlockedLog(long rowId) {

        // Deletes by _id alone without checking Call_SMS, so both lists can use it; ids are unique
        // across the whole log.
        return mDb.delete(DATABASE_BLK_TABLE, KEY_BLK_ROWID + "=" + rowId, null) > 0;
    }    
    
    public boolean clearBlockedCalls() {

    	return mDb.delete(DATABASE_BLK_TABLE, KEY_BLK_CALL_SMS + "='2130837508'", null) > 0;
    }    
    
    public boolean clearBlockedSMS() {

    	return mDb.delete(DATABASE_BLK_TABLE, KEY_BLK_CALL_SMS + "='2130837510'", null) > 0;
    }    
    
    public long countBlockedLog() {
    	// Counts every log row of both kinds, unlike the two per-kind counters below.
    	return DatabaseUtils.queryNumEntries(mDb, DATABASE_BLK_TABLE);
    }    
    
    public int countblockedCalls() {

    	// Only _id is fetched because just the number of matching rows is needed, and the cursor
    	// is closed before the count is returned.
    	Cursor cBlockedCalls = mDb.query(DATABASE_BLK_TABLE, new String[] {KEY_BLK_ROWID}, KEY_BLK_CALL_SMS + "='2130837508'", null, null, null, null);
    	int blockedCalls = cBlockedCalls.getCount();
    	cBlockedCalls.close();
    	return blockedCalls;
    }    
    
    public int countblockedSMS() {

    	// Same counting as countblockedCalls, but it matches the message value of Call_SMS.
    	Cursor cBlockedSMS = mDb.query(DATABASE_BLK_TABLE, new String[] {KEY_BLK_ROWID}, KEY_BLK_CALL_SMS + "='2130837510'", null, null, null, null);
    	int blockedSMS = cBlockedSMS.getCount();
    	cBlockedSMS.close();
    	return blockedSMS;
    } 

}
