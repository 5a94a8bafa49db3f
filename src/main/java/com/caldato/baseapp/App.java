/*
 * Runs once per process start: it publishes the Application as a static instance, initializes and
 * opens the database, then wipes cached data. Recipe, page and bookmark rows are deleted, stored
 * searches are trimmed to a limit, and the external cache directory is emptied. The database work
 * runs in one transaction, so the deletions are committed together or not at all.
 */
package com.caldato.baseapp;

import android.app.Application;

import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TableBookmarks;
import com.caldato.baseapp.sqlite.TablePages;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.sqlite.TableSearches;
import com.caldato.baseapp.sqlite.model.SearchModel;
import com.caldato.baseapp.utils.AppUtils;
import com.caldato.baseapp.utils.SharedPreferencesUtil;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;

public class App extends Application {
    private static final String CACHE_DIR_NAME = "Cache";
    /**
     * Null until onCreate runs, so callers must not use getInstance before the Application is
     * created.
     */
    private static App sInstance;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because clearDBCache passes getInstance() to the preferences helper.
        sInstance = this;
        DBUtil.init(this);
        DBUtil.open(this);
        clearDBCache();
        clearCacheDir();
    }

    private void clearDBCache() {
        // Stores -1 as the freshly picked update time alongside the row deletions.
        SharedPreferencesUtil.setUpdateTimeFreshlyPicked(getInstance(), -1L);
        try {
            DBUtil.beginTransaction();
            DBUtil.executeDBRequest(new TableRecipes.DeleteRecipes());
            DBUtil.executeDBRequest(new TablePages.DeletePages());
            DBUtil.executeDBRequest(new TableBookmarks.DeleteBookmarks());
            // Trimming runs only when the count exceeds the limit; the time of the last search
            // fetched with that limit becomes the cutoff passed to RemoveOldSearches.
            if (DBUtil.executeDBRequest(new TableSearches.GetSearchesCount()).intValue() > TableSearches.getSearchesLimit()) {
                List<SearchModel> list = DBUtil.executeDBRequest(new TableSearches.GetSearches(TableSearches.getSearchesLimit()));
                DBUtil.executeDBRequest(new TableSearches.RemoveOldSearches(list.get(list.size() - 1).getTime()));
            }
            // Reached only when no request above threw.
            DBUtil.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The check avoids ending a transaction when beginTransaction itself failed.
            if (DBUtil.inTransaction()) {
                DBUtil.endTransaction();
            }
        }
    }

    private void clearCacheDir() {
        AppUtils.deleteDirRecursive(getAppExternalCacheDir(), false);
    }

    public File getAppExternalCacheDir() {
        // Universal Image Loader's StorageUtils chooses the cache directory for this context.
        return StorageUtils.getCacheDirectory(this);
    }
}
