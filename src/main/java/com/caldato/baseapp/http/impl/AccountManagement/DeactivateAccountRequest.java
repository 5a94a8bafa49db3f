/*
 * Sends a POST to the deactivate endpoint with only the session token, matching the single
 * placeholder of "token=%s", and returns the server's reply as an unparsed string.
 */
package com.caldato.baseapp.http.impl.AccountManagement;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class DeactivateAccountRequest extends BaseHTTPRequest
{
	private String token;
	
    
    public DeactivateAccountRequest ( String token )
    {
    	 super(
                 "https://www.recipeapi.example/api/account/deactivate",
                 "token=%s",
                 HTTPAsyncTask.HTTPType.POST
         );
         this.token = token;
    }
    
    @Override
    protected Object[] getParams ()
    {
        return new Object[] { token };
    }


    @Override
    protected String getPostData ()
    {
        return null;
    }
    
    @Override
    protected Object parseResponse ( String response )
    {
        // The raw reply is the whole result, so callers interpret its content themselves.
        return response;
    }

}
