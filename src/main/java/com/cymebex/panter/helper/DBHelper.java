/*
 * Keeps one shared helper for the SQLCipher database panter.db and reads the email column of its
 * single user table. Callers get the helper through getInstance: the first call creates it, and
 * later calls return that same object whatever context they pass.
 */
package com.cymebex.panter.helper;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "panter.db";
    private static final String DATABASE_PASSWORD = "panter";
    private static DBHelper instance;

    /**
     * Synchronized so that two threads racing on the first call cannot build two helpers.
     */
    public static synchronized DBHelper getInstance(Context context)
    {
        if (instance == null)
        {
            // Only the application context is kept, so the long-lived instance holds no reference
            // to an activity.
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DBHelper(Context context)
    {
        // At version 1, onUpgrade is only reached once this number is raised.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE user (email TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public List<String> getAllEmail()
    {
        List<String> emails = new ArrayList<>();
        // Returns an empty list when the table has no rows; duplicate emails are kept, and a null
        // email is added as null.
        Cursor cursor = getReadableDatabase(DATABASE_PASSWORD).rawQuery("SELECT email FROM user", null);
        while (cursor.moveToNext())
        {
            emails.add(cursor.getString(0));
        }
        cursor.close();
        return emails;
    }
}
