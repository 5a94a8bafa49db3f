/*
 * Thin layer over one SQLiteDatabase that also tracks the statements compiled on it. Every method
 * except open needs the handle that open sets. Statements compiled through compileStatement are
 * listed, so close can release them before closing the database.
 */
package com.caldato.baseapp.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

final class SQLiteDatabaseWrapper {

    private SQLiteDatabase db = null;
    private List<SQLiteStatementWrapper> statements = new ArrayList<SQLiteStatementWrapper>();

    public long getLastInsertID() {
        // Reads the rowid of the most recent insert on this connection. It returns -1 if the query
        // yields no row; the loop keeps the last value read, and this query gives one row.
        Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
        c.moveToFirst();
        long id = -1;
        while (!c.isAfterLast()) {
            id = c.getLong(c.getColumnIndex("last_insert_rowid()"));
            c.moveToNext();
        }
        c.close();
        return id;
    }

    public void execSQL(String expression) throws SQLException {
        db.execSQL(expression);
    }

    public void execSQL(String expression, Object[] bindArgs) throws SQLException {
        db.execSQL(expression, bindArgs);
    }

    public Cursor rawQuery(String expression, String[] bindArgs) {
        try {
            // Any failure becomes null instead of an exception, so callers test the cursor for
            // null before using it.
            return db.rawQuery(expression, bindArgs);
        } catch (Exception e) {
            return null;
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public void close() {
        for (SQLiteStatementWrapper statement : statements) {
            statement.close();
        }
        // Each statement's close sets it back to uncompiled. Clearing the list lets the same
        // wrapper objects register again when they are recompiled after a later open.
        statements.clear();
        db.close();
    }

    public void open(Context context, String name) throws SQLiteException {
        try {
            db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            // If the read-write open fails, the same path is opened read-only. A failure here
            // propagates to the caller.
            db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        }
    }

    /**
     * Registered here, once, so that close() can release it.
     */
    public void compileStatement(SQLiteStatementWrapper statement, String expression) throws SQLException {
        statement.setStatement(db.compileStatement(expression));
        if (!statements.contains(statement)) statements.add(statement);
    }
}
