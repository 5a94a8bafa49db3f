/*
 * Fetches the signed-in account with a GET carrying the session token, and turns the JSON reply
 * into a Profile through Profile.fromJSONObject.
 */
package com.caldato.baseapp.http.impl.AccountManagement;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;
import com.caldato.baseapp.http.model.Profile;

import org.json.JSONObject;

public class ProfileRequest extends BaseHTTPRequest
{
	private String token;

    
    public ProfileRequest ( String tokenIn )
    {
    	super(
                "https://www.recipeapi.example/api/account/get",
                "token=%s",
                HTTPAsyncTask.HTTPType.GET
        );
    	token = tokenIn;
    }

    
    @Override
    protected Object[] getParams ()
    {
        return new Object[] { token };
    }


    @Override
    protected Object parseResponse ( String response )
    {
        // Any failure here, whether malformed JSON or an exception from Profile.fromJSONObject, is
        // printed and yields null. Callers must therefore treat a null result as a failed fetch.
        try
        {
            JSONObject jsonResponse = new JSONObject ( response );
            return Profile.fromJSONObject( jsonResponse );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    protected String getPostData ()
    {
        return null;
    }

}
