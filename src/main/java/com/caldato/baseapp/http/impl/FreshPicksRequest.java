/*
 * Fetches the freshly picked feed and replaces the cached recipe list with it. The feed type and
 * topic come from string resources. The items of the response array's first element become recipes
 * in response order. A non-empty result is written in one transaction that runs the page delete
 * with a null page and then adds the new recipes, after which the refresh time is saved in
 * preferences.
 */
package com.caldato.baseapp.http.impl;

import com.caldato.baseapp.App;
import com.caldato.baseapp.R;
import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FreshPicksRequest extends BaseHTTPRequest {

    public FreshPicksRequest() {
        super("https://www.caldato.com/search", "type=%s&topic=%s", HTTPAsyncTask.HTTPType.GET);
    }

    @Override
    protected Object[] getParams() {
        // Resource strings fill the type and topic markers; the base class encodes both.
        return new Object[]{App.getInstance().getResources().getString(R.string.feed), App.getInstance().getResources().getString(R.string.freshly_picked_url)};
    }

    @Override
    protected String paramsAddon() {
        return super.paramsAddon();
    }

    @Override
    protected Object parseResponse(String response) {
        try {
            JSONArray results = new JSONArray(response).getJSONObject(0).getJSONArray("items");
            List<RecipeModel> recipeModelList = new ArrayList<RecipeModel>();
            for (int i = 0; i < results.length(); i++) {
                RecipeModel recipeModel = RecipeModel.fromJSONObject(results.getJSONObject(i));
                // bookmarked is optional; without it the model keeps whatever fromJSONObject set.
                if (results.getJSONObject(i).has("bookmarked")) {
                    recipeModel.setBookmarked(results.getJSONObject(i).getBoolean("bookmarked"));
                }
                recipeModel.setResponseOrder(i);
                recipeModelList.add(recipeModel);
            }

            // An empty feed leaves the cache and update time untouched and returns the same {null,
            // null} pair as a parse failure.
            if (recipeModelList.size() == 0) {
                return new Object[]{null, null};
            }

            DBUtil.beginTransaction();

            DBUtil.executeDBRequest(new TableRecipes.DeleteRecipesByPage(null));
            DBUtil.executeDBRequest(new TableRecipes.AddRecipes(recipeModelList, null));

            DBUtil.setTransactionSuccessful();

            // Reached only after the delete and insert both ran, so the stored time matches the
            // replaced cache.
            SharedPreferencesUtil.setUpdateTimeFreshlyPicked(App.getInstance(), System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            return new Object[]{null, null};
        } finally {
            // Ends any open transaction on every path; a JSONException thrown before
            // setTransactionSuccessful rolls the changes back, and the empty-list return never
            // opened one.
            if (DBUtil.inTransaction()) {
                DBUtil.endTransaction();
            }
        }
        // Success returns the raw response string, not the list, so it differs in type from the
        // Object[] returned on failure.
        return response;
    }

    @Override
    protected String getPostData() {
        return null;
    }
}
