/*
 * Defines the searches table schema and a set of DBRequest subclasses that read, insert, update
 * and delete its rows, each run through DBUtil.executeDBRequest. Read requests map each cursor row
 * to a SearchModel with SearchModel.generateMapObject and close the cursor before returning; a
 * null cursor or an empty result gives an empty list, zero or null. Both removal requests first
 * look up the matching searches, delete their recipes and pages, and only then delete the search
 * rows. Write requests reuse one compiled statement per request class, compiled on first use and
 * rebound on each call; AddSearch and UpdateSearch hand off to each other depending on whether the
 * model already has an id.
 */
package com.caldato.baseapp.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.caldato.baseapp.sqlite.DBUtil.DBRequest;
import com.caldato.baseapp.sqlite.model.SearchModel;

import java.util.ArrayList;
import java.util.List;

import static com.caldato.baseapp.sqlite.DBUtil.executeDBRequest;

public class TableSearches {

    /**
     * ID reuses the platform's standard _id column name, and the other constants name the
     * remaining columns.
     */
    public static final String ID = BaseColumns._ID;
    public static final String TIME = "time";
    public static final String SEARCH = "search";
    public static final String REFINES = "refines";
    public static final String ELEMENTS_COUNT = "elements_count";

    /**
     * Static, so one value is shared by every caller for the life of the process; it starts at
     * zero until setSearchesLimit is called.
     */
    private static int searchesLimit;

    private TableSearches() {

    }

    /**
     * Run only on a database without a searches table, because a plain "create table" fails if the
     * table exists; AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
     */
    public static void init(SQLiteDatabase db) {
        String sql;
        sql = "create table searches(";
        sql += TableSearches.ID + " integer primary key autoincrement,";
        sql += TableSearches.TIME + " integer,";
        sql += TableSearches.SEARCH + " text,";
        sql += TableSearches.REFINES + " text,";
        sql += TableSearches.ELEMENTS_COUNT + " integer);";
        db.execSQL(sql);
    }

    public static int getSearchesLimit() {
        return searchesLimit;
    }

    public static void setSearchesLimit(int searchesLimit) {
        TableSearches.searchesLimit = searchesLimit;
    }

    public static class RemoveSearchesByText extends DBRequest<Void> {
        private String text;
        /**
         * Static, so every instance shares one statement, compiled against the database passed on
         * the first call.
         */
        private static SQLiteStatementWrapper statement = new SQLiteStatementWrapper();

        public RemoveSearchesByText(String text) {
            this.text = text;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // Recipes and pages are removed before the search rows, because once those rows are
            // deleted this lookup finds nothing. Each row with the same text but a different
            // refines value is handled in turn.
            List<SearchModel> searches = executeDBRequest(new TableSearches.GetSearchesByText(text));
            for (SearchModel s : searches) {
                //removing recipes for search
                executeDBRequest(new TableRecipes.DeleteRecipesBySearch(s));
                //removing pages for search
                executeDBRequest(new TablePages.DeletePagesBySearch(s));
            }

            if (!statement.isCompiled()) {
                statement.compileStatement(db, "delete from searches where search = ?");
            }
            // Clearing first keeps a value bound by an earlier call from carrying over into this
            // one.
            statement.clearBindings();
            statement.bindString(1, text);

            statement.execute();
            return null;
        }
    }

    public static class GetSearchesCount extends DBRequest<Integer> {

        @Override
        protected Integer execute(SQLiteDatabaseWrapper db) {
            // Counting the primary key counts every row, since an autoincrement id is never null;
            // the alias lets the value be read by name below.
            String sql = "select count(" + TableSearches.ID + ") as count from searches";
            Cursor cursor = db.rawQuery(sql, null);
            //query failed
            if (cursor == null) {
                return 0;
            }
            //cursor is empty
            if (!cursor.moveToFirst()) {
                cursor.close();
                return 0;
            }
            // A count query returns exactly one row, so once moveToFirst succeeds this branch is
            // the one taken, with zero for an empty table.
            if (!cursor.isAfterLast()) {
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                cursor.close();
                return count;
            }

            cursor.close();
            return 0;
        }
    }

    public static class GetSearches extends DBRequest<List<SearchModel>> {

        /**
         * A negative limit means no limit clause: GetSearches(10) appends " limit 10" and returns
         * at most ten rows, while GetSearches(-1) returns them all.
         */
        int limit = -1;

        public GetSearches(int limit) {
            this.limit = limit;
        }

        @Override
        protected List<SearchModel> execute(SQLiteDatabaseWrapper db) {
            // Skips rows whose search text is null or empty and puts the most recent time first,
            // so a limit keeps the newest searches.
            String sql = "select * from searches where search is not null and search <> '' order by " + TableSearches.TIME + " desc";

            if (limit >= 0) {
                sql += " limit " + limit;
            }
            Cursor cursor = db.rawQuery(sql, null);
            List<SearchModel> res = new ArrayList<SearchModel>();
            //query failed
            if (cursor == null) {
                return res;
            }
            //cursor is empty
            if (!cursor.moveToFirst()) {
                cursor.close();
                return res;
            }

            // Converts rows until the cursor moves past the last one.
            while (!cursor.isAfterLast()) {
                res.add(SearchModel.generateMapObject(cursor));
                cursor.moveToNext();
            }

            cursor.close();
            return res;
        }
    }

    /**
     * Used by RemoveOldSearches to find rows strictly older than the given time; a row whose time
     * equals the bound is not returned.
     */
    private static class GetOldSearches extends DBRequest<List<SearchModel>> {
        private long time;

        public GetOldSearches(long time) {
            this.time = time;
        }

        @Override
        protected List<SearchModel> execute(SQLiteDatabaseWrapper db) {
            String sql = "select * from searches where " + TableSearches.TIME + "<" + "?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(time)});
            List<SearchModel> res = new ArrayList<SearchModel>();
            //query failed
            if (cursor == null) {
                return res;
            }
            //cursor is empty
            if (!cursor.moveToFirst()) {
                cursor.close();
                return res;
            }

            while (!cursor.isAfterLast()) {
                res.add(SearchModel.generateMapObject(cursor));
                cursor.moveToNext();
            }

            cursor.close();
            return res;
        }
    }

    public static class RemoveOldSearches extends DBRequest<Void> {

        private static SQLiteStatementWrapper statement = new SQLiteStatementWrapper();

        private long time;

        public RemoveOldSearches(long time) {
            this.time = time;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // The lookup and the final delete use the same bound, so the search rows deleted at
            // the end are the ones whose recipes and pages were just removed.
            List<SearchModel> searches = executeDBRequest(new GetOldSearches(time));
            for (SearchModel s : searches) {
                //removing recipes for search
                executeDBRequest(new TableRecipes.DeleteRecipesBySearch(s));
                //removing pages for search
                executeDBRequest(new TablePages.DeletePagesBySearch(s));
            }

            // Static statement shared by all instances, built on the first call.
            if (!statement.isCompiled()) {
                statement.compileStatement(db, "delete from searches where " + TableSearches.TIME + "<?");
            }
            statement.clearBindings();
            statement.bindLong(1, time);

            statement.execute();
            return null;
        }
    }

    /**
     * Matches the exact search text regardless of refines, so one text can return several rows.
     */
    private static class GetSearchesByText extends DBRequest<List<SearchModel>> {

        private String search;

        public GetSearchesByText(String search) {
            this.search = search;
        }

        @Override
        protected List<SearchModel> execute(SQLiteDatabaseWrapper db) {
            String sql = "select * from searches where " + TableSearches.SEARCH + "=?";
            Cursor cursor = db.rawQuery(sql, new String[]{search});
            List<SearchModel> res = new ArrayList<SearchModel>();
            //query failed
            if (cursor == null) {
                return res;
            }
            //cursor is empty
            if (!cursor.moveToFirst()) {
                cursor.close();
                return res;
            }

            while (!cursor.isAfterLast()) {
                res.add(SearchModel.generateMapObject(cursor));
                cursor.moveToNext();
            }

            cursor.close();
            return res;
        }
    }

    public static class GetSearchesByTextAndRefines extends DBRequest<SearchModel> {

        private SearchModel search;

        public GetSearchesByTextAndRefines(SearchModel search) {
            this.search = search;
        }

        @Override
        protected SearchModel execute(SQLiteDatabaseWrapper db) {
            String sql = "select * from searches where " + TableSearches.SEARCH + "=?";
            Cursor cursor;
            // With a null filter string only the text is compared. A search for "pasta" with no
            // filters can therefore return a "pasta" row that has refines set, and because the
            // query has no order by, which row comes first is not defined.
            if (search.getFiltersString() != null) {
                sql += " and " + TableSearches.REFINES + "=?";
                cursor = db.rawQuery(sql, new String[]{search.getSearch(), search.getFiltersString()});
            } else {
                cursor = db.rawQuery(sql, new String[]{search.getSearch()});
            }
            //query failed
            if (cursor == null) {
                return null;
            }
            //cursor is empty
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            // Only the first matching row is returned, even if several match.
            if (!cursor.isAfterLast()) {
                SearchModel res = SearchModel.generateMapObject(cursor);
                cursor.close();
                return res;
            }

            cursor.close();
            return null;
        }
    }

    public static class GetSearchByID extends DBRequest<SearchModel> {
        private long searchID;

        public GetSearchByID(long searchID) {
            this.searchID = searchID;
        }

        @Override
        protected SearchModel execute(SQLiteDatabaseWrapper db) {
            String sql = "select * from searches where " + TableSearches.ID + "=?";
            // The id is passed as a string argument to fill the single placeholder.
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(searchID)});

            //query failed
            if (cursor == null) {
                return null;
            }
            //cursor is empty
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            if (!cursor.isAfterLast()) {
                SearchModel res = SearchModel.generateMapObject(cursor);
                cursor.close();
                return res;
            }

            cursor.close();
            return null;
        }
    }

    public static class UpdateSearch extends DBRequest<Void> {
        private static SQLiteStatementWrapper statement = new SQLiteStatementWrapper();

        private SearchModel search;

        public UpdateSearch(SearchModel s) {
            this.search = s;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // A null or negative id means the model has not been stored, so it is inserted
            // instead. AddSearch routes to UpdateSearch only for a non-null id of zero or more,
            // the exact opposite test, so the two never bounce back and forth.
            if (search.getId() == null || search.getId() < 0) {
                //nothing to update ->write
                executeDBRequest(new AddSearch(search));
                return null;
            }

            if (!statement.isCompiled()) {
                statement.compileStatement(db, "update searches set " +
                        TableSearches.TIME + "=?," +
                        TableSearches.SEARCH + "=?," +
                        TableSearches.REFINES + "=?," +
                        TableSearches.ELEMENTS_COUNT + " = ?" +
                        " where " + TableSearches.ID + "=?");
            }
            statement.clearBindings();
            // Placeholders are bound in the order they appear in the statement, with the id last
            // to fill the where clause.
            statement.bindLong(1, search.getTime());
            statement.bindString(2, search.getSearch());
            statement.bindString(3, search.getFiltersString());
            statement.bindLong(4, search.getElementsCount());
            statement.bindLong(5, search.getId());
            statement.execute();
            return null;
        }
    }

    public static class AddSearch extends DBRequest<Void> {
        private static SQLiteStatementWrapper statement = new SQLiteStatementWrapper();

        private SearchModel search;

        public AddSearch(SearchModel s) {
            this.search = s;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // A non-null id of zero or more means the row already exists, so it is updated rather
            // than inserted a second time.
            if (search.getId() != null && search.getId() >= 0) {
                //already exists ->update
                executeDBRequest(new UpdateSearch(search));
                return null;
            }

            if (!statement.isCompiled()) {
                statement.compileStatement(db, "insert into searches(" +
                        TableSearches.TIME + "," +
                        TableSearches.SEARCH + "," +
                        TableSearches.REFINES + "," +
                        TableSearches.ELEMENTS_COUNT +
                        ")values(?,?,?,?)");
            }
            statement.clearBindings();
            // Binds in the same column order as the insert's column list.
            statement.bindLong(1, search.getTime());
            statement.bindString(2, search.getSearch());
            statement.bindString(3, search.getFiltersString());
            statement.bindLong(4, search.getElementsCount());

            statement.execute();
            // Writes the new row id back into the model, so a later AddSearch or UpdateSearch on
            // the same object updates this row instead of inserting another.
            search.setId(db.getLastInsertID());
            return null;
        }
    }
}
