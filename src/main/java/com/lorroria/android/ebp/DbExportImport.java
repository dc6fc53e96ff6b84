package com.lorroria.android.ebp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.lorroria.android.ebp.helpers.DBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * This class is solely for backup and recover sql database from it's original
 * directory to sdcard and from sdcard to it's original directory.
 */

public class DbExportImport {

    private static final String TAG = "com.lorroria.android.ebp.DbExportImport";
    private Context context;
    private static final String PACKAGE_NAME = "com.lorroria.android.ebp";
    private static final String DATABASE_NAME = "SuperCallBlocker";
    private static File DATABASE_DIRECTORY;
    private static File IMPORT_FILE;
    private static final String DATABASE_TABLE = "BlackList";
    private static final File DATA_DIRECTORY_DATABASE = new File(Environment
            .getDataDirectory()
            + "/data/"
            + PACKAGE_NAME
            + "/databases/"
            + DATABASE_NAME); // Get data directory for this application from system

    /**
     * Default constructor
     * 
     * @param context
     */
    public DbExportImport(Context context) {
        this.context = context;
        DATABASE_DIRECTORY = new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.export_directory_name));
        IMPORT_FILE = new File(DATABASE_DIRECTORY,
                context.getString(R.string.export_file_name));
    }

    /**
     * This static method will check that the import file's black list table
     * contains all the columns defined application wide which are necessary
     * for this application to work. If a requested column is not found then
     * the tested db is considered not valid.
     * 
     * @param testFile the database file to check
     * @return true if the database is valid
     */
    private static boolean checkDbIsValid(File testFile) {
        boolean pass = true;
        SQLiteDatabase tempDatabase = null;
        Cursor cursor = null;

        try {
            tempDatabase = SQLiteDatabase.openDatabase(testFile.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            cursor = tempDatabase.query(true, DATABASE_TABLE, null, null, null,
                    null, null, null, null);
            for (String key : DBAdapter.ALL_COLUMN_KEYS) {

                cursor.getColumnIndexOrThrow(key);

            }
        } catch (IllegalArgumentException ex) {
            pass = false;
        } catch (SQLiteException sqlite) {
            pass = false;
        } catch (Exception e) {
            pass = false;
        } finally {
            if (cursor != null)
                cursor.close();
            if (tempDatabase != null)
                tempDatabase.close();
        }

        return pass;
    }

    /**
     * Copy from source file, to the destination file. use channels to achieve
     * this.
     * 
     * @param src
     * @param dst
     * @throws IOException
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * This is a code shortener which simply checks SDcard availability and
     * return a boolean value based on the state.
     * 
     * @return true if found, false if not on current device.
     */
    private static boolean SdIsPresent() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Backup current database for this app to the sdcard, always overwrite it
     * 
     * @return true for success, false for failure.
     */
    protected boolean exportDb() {

        if (!SdIsPresent()) {
            return false;
        }

        File exportDbFile = new File(DATABASE_DIRECTORY,
                context.getString(R.string.export_file_name));

        if (!DATABASE_DIRECTORY.exists()) {
            // Make it, if it doesn't already exist
            DATABASE_DIRECTORY.mkdirs();
        }

        try {
            exportDbFile.createNewFile();
            DbExportImport.copyFile(DATA_DIRECTORY_DATABASE, exportDbFile);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * It will read the backup file from the standard directory location in
     * sdcard and copy it over the application's database.
     * 
     * @return true if imported successfully
     */
    protected boolean restoreDb() {

        if (!SdIsPresent()) {
            return false;
        }

        // before importing check if needed tables and keys are in the table or
        // not
        if (!DbExportImport.checkDbIsValid(IMPORT_FILE)) {
            return false; // If db is not valid then stop importing and return
                          // false;
        }

        if (!IMPORT_FILE.exists()) {
            return false;
        }

        try {
            DATA_DIRECTORY_DATABASE.createNewFile();
            DbExportImport.copyFile(IMPORT_FILE, DATA_DIRECTORY_DATABASE);
        } catch (IOException e) {
            return false;
        }

        return true;
    }
}
