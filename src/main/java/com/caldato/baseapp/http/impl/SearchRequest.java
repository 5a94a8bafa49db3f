/*
 * Runs one page of a recipe search and caches the result. The URL carries the page's from/to range
 * and the query, plus every filter selected at construction and an optional token. The response's
 * hits become recipes in response order. One transaction then updates or creates the search record
 * and replaces the page and its recipes. The result is a {search, page} pair, with both null on a
 * parse error.
 */
package com.caldato.baseapp.http.impl;

import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.refine.RefineItem;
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

public class SearchRequest extends BaseHTTPRequest {

    private long page;
    private long searchId;
    private String query;
    private String token;

    /**
     * Read once at construction and used both for the URL filters and for a newly created search
     * record.
     */
    private final List<RefineItem> allSelectedFilters;

    public SearchRequest(long page, long searchId, String query, String token) {
        super("https://www.caldato.com/search", "from=%s&to=%s&q=%s", HTTPAsyncTask.HTTPType.GET);
        this.query = query;
        this.page = page;
        this.searchId = searchId;
        this.token = token;

        allSelectedFilters = AppContext.getInstance().getAllSelectedFilters();
    }

    @Override
    protected Object[] getParams() {
        // PageModel derives the from/to range from the search id and page number; both are passed
        // as strings because getUrl casts every param to String.
        PageModel pageModel = new PageModel(searchId, page);
        return new Object[]{String.valueOf(pageModel.getFrom()), String.valueOf(pageModel.getTo()), query};
    }

    @Override
    protected String paramsAddon() {
        StringBuilder filterParams = new StringBuilder();
        for (RefineItem filterItem : allSelectedFilters) {
            // Each filter adds &key=value with only the value encoded; getUrl keeps the leading &
            // and places this text straight after the template part.
            filterParams.append("&").append(filterItem.getKey()).append("=").append(encodeParam(filterItem.getValue()));
        }

        // The token is sent only when present.
        if (token != null) {
            filterParams.append("&").append("token").append("=").append(encodeParam(token));
        }

        return filterParams.toString();
    }

    @Override
    protected Object parseResponse(String response) {
        try {
            JSONObject responseJSON = new JSONObject(response);
            JSONArray results = responseJSON.getJSONArray("hits");
            List<RecipeModel> recipeModelList = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                // Each hit wraps the recipe under "recipe", with an optional bookmarked flag
                // beside it.
                RecipeModel recipeModel = RecipeModel.fromJSONObject(results.getJSONObject(i).getJSONObject("recipe"));
                if (results.getJSONObject(i).has("bookmarked")) {
                    recipeModel.setBookmarked(results.getJSONObject(i).getBoolean("bookmarked"));
                }
                recipeModel.setResponseOrder(i);
                recipeModelList.add(recipeModel);
            }

            // All reads and writes below share one transaction, so a JSON error such as a missing
            // count rolls the whole update back.
            DBUtil.beginTransaction();

            SearchModel dbSearchModel = DBUtil.executeDBRequest(new TableSearches.GetSearchByID(searchId));
            // A known search only gets a new time and total count; otherwise a new record with the
            // query and filters is added after other searches with the same text are removed.
            if (dbSearchModel != null) {
                dbSearchModel.setTime(System.currentTimeMillis());
                dbSearchModel.setElementsCount(responseJSON.getInt("count"));

                DBUtil.executeDBRequest(new TableSearches.UpdateSearch(dbSearchModel));
            } else {
                dbSearchModel = new SearchModel(System.currentTimeMillis(), query, allSelectedFilters);
                dbSearchModel.setElementsCount(responseJSON.getInt("count"));

                DBUtil.executeDBRequest(new TableSearches.RemoveSearchesByText(query));
                DBUtil.executeDBRequest(new TableSearches.AddSearch(dbSearchModel));
            }

            PageModel page = null;
            // Empty hits store no page, and the returned page stays null.
            if (recipeModelList.size() != 0) {
                page = new PageModel(searchId, this.page);
                // to is set from the actual hit count, e.g. from 20 with 7 hits gives 27,
                // replacing the requested range.
                page.setTo(page.getFrom() + recipeModelList.size());

                PageModel dbPageModel = DBUtil.executeDBRequest(new TablePages.GetPageBySearchAndPageNumber(dbSearchModel, this.page));
                // An earlier copy of this page number is deleted with its recipes before the new
                // one is added, so a refetch replaces the page rather than duplicating it.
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
            // Ends the transaction on every path; without setTransactionSuccessful it rolls back.
            if (DBUtil.inTransaction()) {
                DBUtil.endTransaction();
            }
        }
    }

    @Override
    protected String getPostData() {
        return null;
    }
}
