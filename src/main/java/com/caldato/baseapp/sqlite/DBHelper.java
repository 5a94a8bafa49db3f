/*
 * Creates and migrates the SQLite database that holds searches, result pages, recipes and
 * bookmarks. onCreate builds all four tables through each table class's init. onUpgrade drops and
 * rebuilds the tables whose layout changed between versions, which discards the rows they held.
 */
package com.caldato.baseapp.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "recipes";
    /**
     * Raising this number makes the platform call onUpgrade on a database created at a lower
     * version, passing both numbers.
     */
    public static final int DATABASE_VERSION = 6;
    private static final String TAG = DBHelper.class.getSimpleName();

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "DB Create");
        // The order follows the references: pages point at searches, and recipes point at pages.
        TableSearches.init(db);
        TablePages.init(db);
        TableRecipes.init(db);
        TableBookmarks.init(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "DB Version: " + oldVersion + " " + newVersion);
        // Each step from the old version up to the new one runs in turn, so an upgrade across
        // several versions applies all of them. Each rebuilds only the tables whose layout changed
        // in that step.
        if (oldVersion < 2) {
            // A database below version 2 has no bookmarks table yet, so only these three are
            // dropped. A plain drop table fails if the table is missing.
            db.execSQL("drop table recipes");
            db.execSQL("drop table pages");
            db.execSQL("drop table searches");
            TableSearches.init(db);
            TablePages.init(db);
            TableRecipes.init(db);
        }
        if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL("drop table searches");
            TableSearches.init(db);
        }
        if (oldVersion <= 3 && newVersion >= 4) {
            db.execSQL("drop table recipes");
            TableRecipes.init(db);
            TableBookmarks.init(db);
        }
        if (oldVersion <= 4 && newVersion >= 5) {
            db.execSQL("drop table searches");
            TableSearches.init(db);
        }
        if (oldVersion <= 5 && newVersion >= 6) {
            db.execSQL("drop table recipes");
            TableRecipes.init(db);
        }
    }
}
