/*
 * Creates the bookmarks table and offers requests that clear it, test whether a recipe is
 * bookmarked, remove a bookmark and add one. Bookmarks are matched only by the recipe's uri text.
 * AddBookmark runs GetInBookmarks first, so adds made through it keep at most one row per uri.
 */
package com.caldato.baseapp.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldato.baseapp.sqlite.model.RecipeModel;

public class TableBookmarks {

    private TableBookmarks() {
    }

    public static void init(SQLiteDatabase db) {
        db.execSQL("create table bookmarks(" +
                "_id integer primary key autoincrement," +
                "recipe_uri text not null" +
                ");");
    }


    public static class DeleteBookmarks extends DBUtil.DBRequest<Void> {

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            db.execSQL("delete from bookmarks");
            return null;
        }
    }

    public static class GetInBookmarks extends DBUtil.DBRequest<Boolean> {

        private RecipeModel recipe;

        public GetInBookmarks(RecipeModel recipe) {
            this.recipe = recipe;
        }

        @Override
        protected Boolean execute(SQLiteDatabaseWrapper db) {
            // Counts the rows with the recipe's uri. A null cursor from a failed query reads as
            // not bookmarked.
            Cursor c = db.rawQuery("select count(_id) as count from bookmarks where recipe_uri=?", new String[]{recipe.getUri()});
            if (c == null) return false;
            if (!c.moveToFirst()) {
                c.close();
                return false;
            }
            // The body returns on its first pass, so only the single count row is read. Any
            // nonzero count, such as 2, gives true.
            while (!c.isAfterLast()) {
                int count = c.getInt(c.getColumnIndex("count"));
                c.close();
                return count != 0;
            }
            c.close();
            return false;
        }
    }

    public static class RemoveBookmark extends DBUtil.DBRequest<Void> {
        private RecipeModel recipe;

        public RemoveBookmark(RecipeModel recipe) {
            this.recipe = recipe;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // The uri goes in as a bind argument, and every row with that uri is removed.
            db.execSQL("delete from bookmarks where recipe_uri=?", new String[]{recipe.getUri()});
            return null;
        }
    }

    public static class AddBookmark extends DBUtil.DBRequest<Void> {

        private RecipeModel recipe;
        /**
         * One compiled insert is shared by all AddBookmark instances and reused until the database
         * wrapper closes it.
         */
        private static SQLiteStatementWrapper statement = new SQLiteStatementWrapper();

        public AddBookmark(RecipeModel recipe) {
            this.recipe = recipe;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            if (DBUtil.executeDBRequest(new GetInBookmarks(recipe))) return null;
            if (!statement.isCompiled()) {
                statement.compileStatement(db,
                        "insert into bookmarks(recipe_uri)values(?)");
            }
            // The shared statement still holds the previous call's value, so the bindings are
            // cleared first.
            statement.clearBindings();
            statement.bindString(1, recipe.getUri());
            statement.execute();
            return null;
        }
    }
}
