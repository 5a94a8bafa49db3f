/*
 * Holds one compiled SQLiteStatement and binds values to it, turning a null argument into SQL
 * NULL. A wrapper counts as compiled while it holds a statement. compileStatement releases any
 * previous statement before asking the database wrapper to compile and register a new one. close
 * drops the statement, so the next use compiles again.
 */
package com.caldato.baseapp.sqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

public class SQLiteStatementWrapper {

    private SQLiteStatement statement;

    public boolean isCompiled() {
        return statement != null;
    }

    public void compileStatement(SQLiteDatabaseWrapper db, String sql) throws SQLException {
        if (isCompiled()) {
            // The old statement is released before it is replaced, so it does not stay open.
            close();
        }
        db.compileStatement(this, sql);
    }

    public void setStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void execute() {
        statement.execute();
    }

    public void bindDouble(int index, Double value) {
        if (value == null) {
            bindNull(index);
            return;
        }
        statement.bindDouble(index, value);
    }

    public void bindLong(int index, Long value) {
        if (value == null) {
            bindNull(index);
            return;
        }
        statement.bindLong(index, value);
    }

    /**
     * This Integer overload widens to long, so int-valued fields bind without conversion by the
     * caller. Null still becomes NULL.
     */
    public void bindLong(int index, Integer value) {
        if (value == null) {
            bindNull(index);
            return;
        }
        statement.bindLong(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindString(int index, String value) {
        if (value == null) {
            bindNull(index);
            return;
        }
        statement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] blob) {
        if (blob == null) {
            bindNull(index);
            return;
        }
        statement.bindBlob(index, blob);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void close() {
        statement.releaseReference();
        statement.close();
        // Setting the field to null makes isCompiled false, so the table requests recompile after
        // SQLiteDatabaseWrapper.close.
        statement = null;
    }
}
