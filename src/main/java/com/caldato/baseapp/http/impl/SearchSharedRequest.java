/*
 * Loads one page of a shared search, whose response also carries a selected recipe next to the
 * hits. The whole URL is built before the superclass constructor runs; with a null template,
 * getUrl appends only the empty urlAddon and paramsAddon. On page 1 the selected recipe is placed
 * ahead of the hits. The search record, page and recipes are then cached in one transaction as in
 * a plain search, but without filters. The result is the {search, page} pair, or two nulls on a
 * JSON error.
 */
package com.caldato.baseapp.http.impl;

import android.text.TextUtils;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.sqlite.DBUtil;
import com.caldato.baseapp.sqlite.TablePages;
import com.caldato.baseapp.sqlite.TableRecipes;
import com.caldato.baseapp.sqlite.TableSearches;
import com.caldato.baseapp.sqlite.model.PageModel;
import com.caldato.baseapp.sqlite.model.RecipeModel;
import com.caldato.baseapp.sqlite.model.SearchModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSharedRequest extends BaseHTTPRequest {

    private long page;
    private long searchId;
    private String query;

    public SearchSharedRequest(long page, long searchId, String query, String token) {
        // The URL comes from a static helper because it is needed in the super call before any
        // field is set; the token is used only there and is not stored.
        super(formatSearchUrl(page, searchId, query, token), null, HTTPAsyncTask.HTTPType.GET);
        this.query = query;
        this.page = page;
        this.searchId = searchId;
    }

    private static String formatSearchUrl(long page, long searchId, String query, String token) {
        PageModel pageModel = new PageModel(searchId, page);
        StringBuilder url = new StringBuilder();
        // The query, with its scheme prefix removed, becomes a path segment followed by from and
        // to, e.g. query "x" with from 0 and to 20 ends in /x/0/20.
        url.append("https://www.caldato.com/shared").append("/").append(query.replace("edamam-search://", "")).append("/").append(pageModel.getFrom()).append("/").append(pageModel.getTo());

        if (!TextUtils.isEmpty(token)) {
            // A non-empty token adds an override flag and the encoded token as the only query
            // parameters.
            url.append("?override").append("&").append("token").append("=").append(encodeParam(token));
        }

        return url.toString();
    }

    @Override
    protected Object parseResponse(String response) {
        try {
            JSONObject responseJSON = new JSONObject(response);
            JSONArray results = responseJSON.getJSONArray("hits");
            List<RecipeModel> recipeModelList = new ArrayList<>();

            // selected is required; a response without it throws, and the request returns the null
            // pair.
            JSONObject selectedObject = responseJSON.getJSONObject("selected");
            RecipeModel selectedRecipe = RecipeModel.fromJSONObject(selectedObject.getJSONObject("recipe"));
            if (selectedObject.has("bookmarked")) {
                selectedRecipe.setBookmarked(selectedObject.getBoolean("bookmarked"));
            }
            selectedRecipe.setResponseOrder(0);

            // On page 1 the selected recipe takes order 0 and leads the list; later pages leave it
            // out.
            if (page == 1) {
                recipeModelList.add(selectedRecipe);
            }

            for (int i = 0; i < results.length(); i++) {
                RecipeModel recipeModel = RecipeModel.fromJSONObject(results.getJSONObject(i).getJSONObject("recipe"));
                if (results.getJSONObject(i).has("bookmarked")) {
                    recipeModel.setBookmarked(results.getJSONObject(i).getBoolean("bookmarked"));
                }

                // Hits move up by one on page 1 to follow the selected recipe, e.g. the third hit
                // gets 3 on page 1 but 2 on page 2.
                recipeModel.setResponseOrder(page > 1 ? i : i + 1);

                recipeModelList.add(recipeModel);
            }

            DBUtil.beginTransaction();

            // The lookup and all writes below share one transaction, so any JSON error rolls them
            // back together.
            SearchModel dbSearchModel = DBUtil.executeDBRequest(new TableSearches.GetSearchByID(searchId));
            if (dbSearchModel != null) {
                dbSearchModel.setTime(System.currentTimeMillis());
                dbSearchModel.setElementsCount(responseJSON.getInt("count"));

                DBUtil.executeDBRequest(new TableSearches.UpdateSearch(dbSearchModel));
            } else {
                // A new search is stored without filters, unlike a plain search.
                dbSearchModel = new SearchModel(System.currentTimeMillis(), query, null);
                dbSearchModel.setElementsCount(responseJSON.getInt("count"));

                DBUtil.executeDBRequest(new TableSearches.RemoveSearchesByText(query));
                DBUtil.executeDBRequest(new TableSearches.AddSearch(dbSearchModel));
            }

            PageModel page = null;
            if (recipeModelList.size() != 0) {
                page = new PageModel(searchId, this.page);
                // On page 1 the selected recipe is counted, so 10 hits with from 0 give to 11.
                page.setTo(page.getFrom() + recipeModelList.size());

                // An earlier copy of this page number is deleted with its recipes, so a refetch
                // replaces it.
                PageModel dbPageModel = DBUtil.executeDBRequest(new TablePages.GetPageBySearchAndPageNumber(dbSearchModel, this.page));
                if (dbPageModel != null) {
                    DBUtil.executeDBRequest(new TableRecipes.DeleteRecipesByPage(dbPageModel));
                    DBUtil.executeDBRequest(new TablePages.DeletePage(dbPageModel));
                }

                DBUtil.executeDBRequest(new TablePages.AddPage(page, dbSearchModel));
                DBUtil.executeDBRequest(new TableRecipes.AddRecipes(recipeModelList, page));
            }

            DBUtil.setTransactionSuccessful();

            return new Object[]{dbSearchModel, page};
        } catch (JSONException e) {
            e.printStackTrace();

            return new Object[]{null, null};
        } finally {
            // Ends the transaction on every path; it rolls back unless setTransactionSuccessful
            // was reached.
            if (DBUtil.inTransaction()) {
                DBUtil.endTransaction();
            }
        }
    }

    @Override
    protected String getPostData() {
        return null;
    }

    @Override
    protected Object[] getParams() {
        // getUrl calls this only when a template is set, and the template here is null.
        return null;
    }
}
