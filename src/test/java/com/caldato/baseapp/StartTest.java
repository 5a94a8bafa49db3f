/*
 * Checks two things: that the splash screen, run against the replacement server, leads to a home
 * screen whose fresh-picks strip gets items, and that upgrading an older database schema reaches
 * the current version with the tables the app queries.
 */
package com.caldato.baseapp;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.caldato.baseapp.sqlite.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.lucasr.twowayview.TwoWayView;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startFetchesFreshlyPickedAndOpensHome() throws Exception {
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        TestUtil.waitFor(() -> Shadows.shadowOf(splash.get()).getNextStartedActivity() != null || splash.get().isFinishing());
        Intent next = Shadows.shadowOf(splash.get()).peekNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        final TwoWayView picks = (TwoWayView) home.findViewById(R.id.freshPicks);
        // Polls until the adapter reports at least one item; on a timeout waitFor throws
        // AssertionError before the assert is reached.
        TestUtil.waitFor(() -> picks.getAdapter() != null && picks.getAdapter().getCount() > 0);
        assertTrue(picks.getAdapter().getCount() > 0);
    }

    @Test
    public void anOldDatabaseTakesEveryLaterStep() {
        // Each starting version gets its own in-memory database, because create(null) makes a new
        // unnamed one.
        for (int old : new int[]{1, 3}) {
            SQLiteDatabase db = SQLiteDatabase.create(null);
            // Only _id exists in each table, so the upgrade path itself has to supply the data and
            // recipe_uri columns and the bookmarks table.
            db.execSQL("create table recipes(_id integer)");
            db.execSQL("create table pages(_id integer)");
            db.execSQL("create table searches(_id integer)");
            new DBHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, old, DBHelper.DATABASE_VERSION);
            // Preparing the select throws SQLiteException if a named column or table is missing;
            // closing the cursor at once keeps the loop from leaking it.
            db.rawQuery("select data, recipe_uri from recipes, bookmarks", null).close();
            db.close();
        }
    }
}
