/*
 * Asks the server for completions of a typed query and turns the returned JSON array of strings
 * into search entries. Each string becomes one entry, stamped with the current time and carrying
 * no filters; a body that is not a JSON array gives null instead of a list.
 */
package com.caldato.baseapp.http.impl;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.sqlite.model.SearchModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AutoCompleteRequest extends BaseHTTPRequest {

    private String requestString;

    public AutoCompleteRequest(String requestString) {
        super("https://www.caldato.com/auto-complete", "q=%s", HTTPAsyncTask.HTTPType.GET);
        this.requestString = requestString;
    }

    @Override
    protected Object[] getParams() {
        // Supplies the one value for the single %s in the template; the base class URL-encodes it
        // before formatting.
        return new Object[]{requestString};
    }

    @Override
    protected Object parseResponse(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            List<SearchModel> searchModelList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                searchModelList.add(new SearchModel(System.currentTimeMillis(), jsonArray.getString(i), null));
            }
            return searchModelList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getPostData() {
        return null;
    }

}
