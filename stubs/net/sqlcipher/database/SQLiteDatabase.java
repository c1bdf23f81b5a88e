/*
 * Stand-in for SQLCipher's SQLiteDatabase: SQLCipher ships only Android-device native libraries, which
 * the JVM under Robolectric cannot load, so this hands on to android.database.sqlite, unencrypted.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase
{
    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database)
    {
        this.database = database;
    }

    public static void loadLibs(Context context)
    {
    }

    public void execSQL(String sql)
    {
        database.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return database.rawQuery(sql, selectionArgs);
    }
}
