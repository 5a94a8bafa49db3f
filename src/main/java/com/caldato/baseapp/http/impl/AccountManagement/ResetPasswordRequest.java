/*
 * Requests a password-reset email by POST, naming the account only by its email address, so no
 * session token is involved. The reply comes back as the raw string.
 */
package com.caldato.baseapp.http.impl.AccountManagement;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class ResetPasswordRequest extends BaseHTTPRequest
{
	private String email;

    
    public ResetPasswordRequest ( String emailIn )
    {
    	super(
                "https://www.recipeapi.example/api/password/send-reset-email",
                "email=%s",
                HTTPAsyncTask.HTTPType.POST
        );
         this.email = emailIn;
    }
    
    @Override
    protected Object[] getParams ()
    {
        // The address is the only value, matching the single placeholder of "email=%s".
        return new Object[] { email };
    }


    @Override
    protected String getPostData ()
    {
        return null;
    }
    
    @Override
    protected Object parseResponse ( String response )
    {
        return response;
    }

}
