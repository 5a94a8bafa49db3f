/*
 * Keeps one shared database wrapper behind static methods, and table code runs as DBRequest
 * objects passed to executeDBRequest. init must run first: it creates the wrapper and opens the
 * database once through DBHelper so that creation or upgrade happens. open then reopens the file
 * by path for use, and close releases it.
 */
package com.caldato.baseapp.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.caldato.baseapp.R;

public class DBUtil {

    private static SQLiteDatabaseWrapper db;

    private DBUtil() {
    }

    public static void init(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase sqlDb = null;
        try {
            // The writable open triggers onCreate or onUpgrade. If it fails, a read-only open is
            // tried. Either handle is closed at once, because later access goes through open.
            sqlDb = dbHelper.getWritableDatabase();
        } catch (SQLiteException se) {
            sqlDb = dbHelper.getReadableDatabase();
        } finally {
            if (sqlDb != null) {
                sqlDb.close();
            }
        }
        DBUtil.db = new SQLiteDatabaseWrapper();
        // The history limit resource is handed to TableSearches here, before any request runs.
        TableSearches.setSearchesLimit(context.getResources().getInteger(R.integer.history_limit));
    }

    public static abstract class DBRequest<ReturnType> {
        protected abstract ReturnType execute(SQLiteDatabaseWrapper db);
    }

    public static <ReturnType> ReturnType executeDBRequest(DBRequest<ReturnType> request) {
        return request.execute(db);
    }

    public static void open(Context context) throws SQLiteException {
        db.open(context, DBHelper.DATABASE_NAME);
    }

    public static void beginTransaction() {
        db.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public static void endTransaction() {
        db.endTransaction();
    }

    public static boolean inTransaction() {
        return db.inTransaction();
    }

    public static void close() {
        db.close();
    }


}
