/*
 * Defines the recipes table, where each row belongs to a result page through page_id, or to no
 * page when page_id is null. It also offers requests to delete, read and save recipes. Reads by
 * search join recipes to pages on page_id and filter on the page's search_id. Saving goes through
 * AddRecipes, which sends each recipe to AddRecipe or UpdateRecipe by its id. A null or negative
 * id inserts and stores the new rowid in the model; any other id updates that row. The data blob
 * is left out of the list cursor and is read through GetRecipeData or GetRecipeByID.
 */
package com.caldato.baseapp.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.sqlite.model.SearchModel;

import java.util.List;

public class TableRecipes {

    public static final String ID = "_id";
    public static final String PAGE_ID = "page_id";
    public static final String LABEL = "label";
    public static final String IMAGE = "image";
    public static final String SOURCE = "source";
    public static final String URI = "uri";
    public static final String SOURCE_URL = "source_url";
    public static final String SHARE_URL = "share_url";
    public static final String SOURCE_ICON = "source_icon";
    public static final String CALORIES = "calories";
    public static final String TOTAL_WEIGHT = "total_weight";
    public static final String YIELD = "yield";
    /**
     * TOTAL_DAILY maps to the column named daily, so the constant name and column name differ.
     */
    public static final String TOTAL_DAILY = "daily";
    public static final String PAGE_LOCATION = "page_location";

    public static final String DATA = "data";

    private TableRecipes() {
    }

    public static void init(SQLiteDatabase db) {
        // A null page_id marks recipes saved without a page; the null-page branches below select
        // those rows. page_location holds the recipe's position, taken from its response order.
        db.execSQL("create table recipes(" +
                "_id integer primary key autoincrement," +
                "page_id integer," +
                "label text," +
                "image text," +
                "source text," +
                "source_icon text," +
                "uri text," +
                "source_url text," +
                "share_url text," +
                "calories double," +
                "total_weight double," +
                "yield double," +
                "daily double," +
                "data BLOB," +
                "page_location integer," +
                "foreign key(page_id) references pages(_id)" +
                ");");
    }

    public static class DeleteRecipes extends DBUtil.DBRequest<Void> {

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // Clears every recipe, including those with no page.
            db.execSQL("delete from recipes");
            return null;
        }
    }

    public static class DeleteRecipesByPage extends DBUtil.DBRequest<Void> {

        private PageModel page;

        public DeleteRecipesByPage(PageModel page) {
            this.page = page;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // A null page selects the recipes without a page_id. In SQL, page_id=null would match
            // nothing, so the is null form is used.
            if (page != null) {
                db.execSQL("delete from recipes where page_id=?", new String[]{String.valueOf(page.getId())});
            } else {
                db.execSQL("delete from recipes where page_id is null", new String[]{});
            }
            return null;
        }
    }

    public static class DeleteRecipesBySearch extends DBUtil.DBRequest<Void> {

        private SearchModel search;

        public DeleteRecipesBySearch(SearchModel search) {
            this.search = search;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // The subquery picks the ids of recipes whose page belongs to the search, so it finds
            // rows only while those page rows still exist.
            db.execSQL("delete from recipes where _id in (select r._id from recipes r, pages p where r.page_id=p._id and p.search_id=?)", new String[]{String.valueOf(search.getId())});
            return null;
        }
    }

    public static class GetRecipesCursorBySearch extends DBUtil.DBRequest<Cursor> {

        private SearchModel search;

        public GetRecipesCursorBySearch(SearchModel search) {
            this.search = search;
        }

        @Override
        protected synchronized Cursor execute(SQLiteDatabaseWrapper db) {
            if (search != null) {
                // The column list leaves out data, keeping the blob out of the cursor. The caller
                // owns the returned cursor and closes it. In the ordering, page 1 location 3 comes
                // before page 2 location 0.
                Cursor c = db.rawQuery("select r._id,r.page_id,r.label,r.image,r.source,r.source_icon,r.uri,r.source_url,r.share_url,r.calories,r.total_weight,r.yield,r.daily,r.page_location " +
                                "from recipes r, pages p where r.page_id=p._id and p.search_id=? order by p.page, r.page_location",
                        new String[]{String.valueOf(search.getId())});
                return c;
            } else {
                // Recipes without a page are ordered by page_location alone.
                Cursor c = db.rawQuery("select r._id,r.page_id,r.label,r.image,r.source,r.source_icon,r.uri,r.source_url,r.share_url,r.calories,r.total_weight,r.yield,r.daily,r.page_location " +
                                "from recipes r where r.page_id is null order by r.page_location",
                        new String[]{});
                return c;
            }
        }
    }

    public static class GetRecipeByID extends DBUtil.DBRequest<RecipeModel> {

        private long recipeID;

        public GetRecipeByID(long recipeID) {
            this.recipeID = recipeID;
        }

        @Override
        protected RecipeModel execute(SQLiteDatabaseWrapper db) {
            // select * includes the data blob, so generateMapObject receives a cursor with every
            // column.
            Cursor c = db.rawQuery("select * from recipes where _id=?", new String[]{String.valueOf(recipeID)});
            if (c == null) return null;
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }
            while (!c.isAfterLast()) {
                RecipeModel recipe = RecipeModel.generateMapObject(c);
                c.close();
                return recipe;
            }
            c.close();
            return null;
        }
    }

    public static class GetRecipeData extends DBUtil.DBRequest<byte[]> {

        private RecipeModel recipe;

        public GetRecipeData(RecipeModel recipe) {
            this.recipe = recipe;
        }

        @Override
        protected byte[] execute(SQLiteDatabaseWrapper db) {
            // Only the blob column is fetched, by the recipe's stored id. A missing row or a
            // failed query returns null.
            Cursor c = db.rawQuery("select data from recipes where _id=?", new String[]{String.valueOf(recipe.getId())});
            if (c == null) return null;
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }
            while (!c.isAfterLast()) {
                byte[] blob = c.getBlob(c.getColumnIndex("data"));
                c.close();
                return blob;
            }
            c.close();
            return null;
        }
    }

    public static class AddRecipes extends DBUtil.DBRequest<Void> {

        private List<RecipeModel> recipes;
        private PageModel page;

        public AddRecipes(List<RecipeModel> recipes, PageModel page) {
            this.page = page;
            this.recipes = recipes;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // Each recipe is saved in list order under the same page. No transaction is opened
            // here; callers can wrap this request in DBUtil.beginTransaction and endTransaction so
            // the writes commit together.
            for (RecipeModel recipe : recipes) {
                DBUtil.executeDBRequest(new AddRecipe(recipe, page));
            }
            return null;
        }
    }

    private static class AddRecipe extends DBUtil.DBRequest<Void> {

        private RecipeModel recipe;
        private PageModel page;

        /**
         * One insert statement is shared by every AddRecipe and reused while the database stays
         * open.
         */
        private static SQLiteStatementWrapper statement = new SQLiteStatementWrapper();

        public AddRecipe(RecipeModel recipe, PageModel page) {
            this.recipe = recipe;
            this.page = page;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // An id of 0 or more means the row already exists, so the recipe is updated instead. A
            // null or negative id falls through to the insert.
            if (recipe.getId() != null && recipe.getId() >= 0) {
                DBUtil.executeDBRequest(new UpdateRecipe(recipe, page));
                return null;
            }
            if (!statement.isCompiled()) {
                statement.compileStatement(db,
                        "insert into recipes(page_id,label,image,source,source_icon,uri,source_url,share_url,calories,total_weight,yield,daily,data,page_location)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            }
            statement.clearBindings();
            // Binding page_id as NULL stores the recipe without a page.
            if (page != null) {
                statement.bindLong(1, page.getId());
            } else {
                statement.bindNull(1);
            }
            statement.bindString(2, recipe.getLabel());
            statement.bindString(3, recipe.getImage());
            statement.bindString(4, recipe.getSource());
            statement.bindString(5, recipe.getSourceImage());
            statement.bindString(6, recipe.getUri());
            statement.bindString(7, recipe.getSourceUrl());
            statement.bindString(8, recipe.getShareUrl());
            statement.bindDouble(9, recipe.getCalories());
            statement.bindDouble(10, recipe.getTotalWeight());
            statement.bindDouble(11, recipe.getYield());
            statement.bindDouble(12, recipe.getDaily());
            statement.bindBlob(13, recipe.getBlob());
            // The bind positions follow the insert's column list: data is 13th, and page_location,
            // taken from getResponseOrder, is 14th.
            statement.bindLong(14, recipe.getResponseOrder());
            statement.execute();
            // The new rowid is written back, so a later save of the same model goes to
            // UpdateRecipe.
            recipe.setId(db.getLastInsertID());
            return null;
        }
    }

    private static class UpdateRecipe extends DBUtil.DBRequest<Void> {

        private RecipeModel recipe;
        private PageModel page;

        private static SQLiteStatementWrapper statement = new SQLiteStatementWrapper();

        public UpdateRecipe(RecipeModel recipe, PageModel page) {
            this.recipe = recipe;
            this.page = page;
        }

        @Override
        protected Void execute(SQLiteDatabaseWrapper db) {
            // This mirrors AddRecipe's test: a model without a valid id is inserted instead, so
            // either request accepts any recipe.
            if (recipe.getId() == null || recipe.getId() < 0) {
                DBUtil.executeDBRequest(new AddRecipe(recipe, page));
                return null;
            }
            if (!statement.isCompiled()) {
                statement.compileStatement(db,
                        "update recipes set page_id=?,label=?,image=?,source=?,source_icon=?,uri=?,source_url=?,share_url=?,calories=?,total_weight=?,yield=?,daily=?,data=?,page_location=? where _id=?");
            }
            statement.clearBindings();
            if (page != null) {
                statement.bindLong(1, page.getId());
            } else {
                statement.bindNull(1);
            }
            statement.bindString(2, recipe.getLabel());
            statement.bindString(3, recipe.getImage());
            statement.bindString(4, recipe.getSource());
            statement.bindString(5, recipe.getSourceImage());
            statement.bindString(6, recipe.getUri());
            statement.bindString(7, recipe.getSourceUrl());
            statement.bindString(8, recipe.getShareUrl());
            statement.bindDouble(9, recipe.getCalories());
            statement.bindDouble(10, recipe.getTotalWeight());
            statement.bindDouble(11, recipe.getYield());
            statement.bindDouble(12, recipe.getDaily());
            statement.bindBlob(13, recipe.getBlob());
            statement.bindLong(14, recipe.getResponseOrder());
            // Parameter 15 is the id in the where clause. The other fourteen follow the same order
            // as in AddRecipe.
            statement.bindLong(15, recipe.getId());
            statement.execute();
            return null;
        }
    }
}
