/*
 * Stand-in for SQLCipher's SQLiteDatabase (net.sqlcipher.database): SQLCipher's native library can't
 * load on this JVM, so this hands every call on to Android's own SQLite. The password is not
 * applied: the database file is NOT encrypted.
 */
package net.sqlcipher.database;

import android.database.Cursor;

import java.io.File;

public class SQLiteDatabase {

    /** SQLCipher's cursor factory; none is used here. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }
}
