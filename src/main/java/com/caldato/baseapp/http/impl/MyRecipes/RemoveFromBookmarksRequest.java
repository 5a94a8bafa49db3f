/*
 * Builds a GET request that removes a recipe, named by its URI, from the bookmarks of the token's
 * holder, and hands the server's reply back as the raw response string.
 */
package com.caldato.baseapp.http.impl.MyRecipes;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class RemoveFromBookmarksRequest extends BaseHTTPRequest {

    //region Fields

    private String token;
    private String recipeUri;

    //endregion

    //region Ctor

    public RemoveFromBookmarksRequest(String recipeUri, String token) {
        super(URL, PARAMS_FORMAT, HTTPAsyncTask.HTTPType.GET);
        this.token = token;
        this.recipeUri = recipeUri;
    }

    //endregion

    @Override
    protected Object[] getParams() {
        // Order matters: the recipe URI fills the first %s of PARAMS_FORMAT and the token fills
        // the second.
        return new Object[]{recipeUri, token};
    }

    @Override
    protected String getPostData() {
        return null;
    }

    //region Parsing

    @Override
    protected Object parseResponse(String response) {
        // No parsing; callers get the body exactly as received.
        return response;
    }

    //endregion Parsing

    //region Constants

    private static final String URL = "https://www.recipes-host.example/api/my-recipes/remove";

    private static final String PARAMS_FORMAT = "uri=%s&token=%s";

    //endregion

}
