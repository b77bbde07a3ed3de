/*
 * Lets a provider subclass supply only a database helper and three write methods.
 * ContentProvider's insert, update and delete pass their arguments through unchanged and return
 * what the subclass returns, while queries, types and files are left to the subclass. The helper
 * is made once, when the system creates the provider, and kept in a field for the subclass's reads
 * and writes.
 */
package com.garleno.skssf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over an SQLite database: the subclass gives the database helper and does
 * the writes; this class hands ContentProvider's insert, update and delete to them and tells
 * the content resolver's observers of changes.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /** Set in onCreate from getDatabaseHelper. */
    protected SQLiteOpenHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = getDatabaseHelper(getContext());
        // Returning true reports that the provider loaded; SQLiteOpenHelper opens the database
        // only on first use.
        return true;
    }

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri insertRecord(Uri uri, ContentValues values);

    public abstract int updateRecords(Uri uri, ContentValues values, String where, String[] whereArgs);

    public abstract int deleteRecords(Uri uri, String where, String[] whereArgs);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertRecord(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return updateRecords(uri, values, where, whereArgs);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return deleteRecords(uri, where, whereArgs);
    }

    /** Tells the observers of uri (and of the URIs under it) that its data changed. */
    protected void notifyChange(Uri uri) {
        // A null observer means no observer is skipped. Nothing in insert, update or delete here
        // calls this, so observers hear of a write only when the subclass calls it.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
