// Stand-in for SQLCipher's SQLiteOpenHelper, as SQLiteDatabase here; the password is not used.
package net.sqlcipher.database;

import android.content.Context;

/**
 * Unlike SQLCipher's helper, this extends Android's own helper, so inherited getWritableDatabase
 * returns unencrypted platform databases.
 */
public abstract class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper
{
    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public void onCreate(android.database.sqlite.SQLiteDatabase db)
    {
        onCreate(new SQLiteDatabase(db));
    }

    @Override
    public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
    }

    public SQLiteDatabase getReadableDatabase(String password)
    {
        return new SQLiteDatabase(getReadableDatabase());
    }
}
