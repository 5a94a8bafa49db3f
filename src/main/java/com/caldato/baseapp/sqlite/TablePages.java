/*
 * Defines the pages table, with one row per result page of a saved search holding its page number
 * and from and to indexes. It also offers requests that delete, look up and insert those rows.
 * Each request runs through DBUtil.executeDBRequest against the shared wrapper. Lookups map the
 * first matching row with PageModel.generateMapObject, or return null when the query fails or
 * finds nothing. AddPage writes the new row id back into the model, and AddRecipe binds that id as
 * the recipes' page_id.
 */
package com.caldato.baseapp.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.SearchModel;

public class TablePages {

    public static final String ID = "_id";
    public static final String SEARCH_ID = "search_id";
    public static final String PAGE = "page";
    /**
     * The names fromIndex and toIndex keep clear of from and to, which are SQL keywords and would
     * need quoting.
     */
    public static final String FROM = "fromIndex";
    public static final String TO = "toIndex";

    private TablePages() {
    }

    public static void init(SQLiteDatabase db) {
        // search_id cannot be null. SQLite checks the foreign key only when foreign key support is
        // switched on for the connection.
        db.execSQL("create table pages(" +
                "_id integer primary key autoincrement," +
                "search_id integer not null," +
                "page integer," +
                "fromIndex integer," +
                "toIndex integer," +
                "foreign key(search_id) references searches(_id)" +
                ");");
    }

    public static class DeletePages extends DBUtil.DBRequest<Void> {

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // Only pages are removed. Recipe rows are cleared by the TableRecipes requests.
            db.execSQL("delete from pages");
            return null;
        }
    }

    public static class DeletePage extends DBUtil.DBRequest<Void> {

        private PageModel page;

        public DeletePage(PageModel page) {
            this.page = page;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // The id is bound as a string. The integer affinity of the column converts it, so id 7
            // matches "7".
            db.execSQL("delete from pages where _id=?", new String[]{String.valueOf(page.getId())});
            return null;
        }
    }

    public static class DeletePagesBySearch extends DBUtil.DBRequest<Void> {

        private SearchModel search;

        public DeletePagesBySearch(SearchModel search) {
            this.search = search;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // DeleteRecipesBySearch finds its rows by joining through these pages, so it has to
            // run before this request, or those recipes are no longer matched.
            db.execSQL("delete from pages where search_id=?", new String[]{String.valueOf(search.getId())});
            return null;
        }
    }

    public static class GetPageByID extends DBUtil.DBRequest<PageModel> {

        private long pageID;

        public GetPageByID(long pageID) {
            this.pageID = pageID;
        }

        @Override
        protected PageModel execute(SQLiteDatabaseWrapper db) {
            // A failed query gives a null cursor, and an empty result fails moveToFirst. Both
            // cases return null.
            Cursor c = db.rawQuery("select * from pages where _id=?", new String[]{String.valueOf(pageID)});
            if (c == null) return null;
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }
            while (!c.isAfterLast()) {
                PageModel page = PageModel.generateMapObject(c);
                c.close();
                return page;
            }
            c.close();
            return null;
        }
    }

    public static class GetPageBySearchAndPageNumber extends DBUtil.DBRequest<PageModel> {

        private SearchModel search;
        private long page;

        public GetPageBySearchAndPageNumber(SearchModel search, long page) {
            this.search = search;
            this.page = page;
        }

        @Override
        protected PageModel execute(SQLiteDatabaseWrapper db) {
            // The bind order follows the placeholders: the page number first, then the search id.
            Cursor c = db.rawQuery("select * from pages where page=? and search_id=?", new String[]{String.valueOf(page), String.valueOf(search.getId())});
            if (c == null) return null;
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }
            // There is no unique constraint on page and search_id. If several rows match, only the
            // first one is mapped before returning.
            while (!c.isAfterLast()) {
                PageModel page = PageModel.generateMapObject(c);
                c.close();
                return page;
            }
            c.close();
            return null;
        }
    }


    public static class AddPage extends DBUtil.DBRequest<Void> {

        private PageModel page;
        private SearchModel search;
        /**
         * Shared by all AddPage calls. It is compiled on first use and again after the wrapper
         * closes it.
         */
        private static SQLiteStatementWrapper statement = new SQLiteStatementWrapper();

        public AddPage(PageModel page, SearchModel search) {
            this.page = page;
            this.search = search;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            if (!statement.isCompiled()) {
                statement.compileStatement(db,
                        "insert into pages(search_id,page,fromIndex,toIndex)values(?,?,?,?)");
            }
            statement.clearBindings();
            // Without a search, search_id is bound as NULL.
            if (search != null) {
                statement.bindLong(1, search.getId());
            } else {
                statement.bindNull(1);
            }
            statement.bindLong(2, page.getPage());
            statement.bindLong(3, page.getFrom());
            statement.bindLong(4, page.getTo());
            statement.execute();
            // last_insert_rowid is read right after execute. Another insert on this connection in
            // between would give the page that row's id.
            page.setId(db.getLastInsertID());
            return null;
        }
    }
}
