/*
 * Asks the server by POST to send the confirmation email again for the account behind the given
 * session token, and returns the reply text unparsed.
 */
package com.caldato.baseapp.http.impl.AccountManagement;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class ResendConfirmationEmailRequest extends BaseHTTPRequest
{
	private String token;

    
    public ResendConfirmationEmailRequest ( String token )
    {
    	 super(
                 "https://www.recipeapi.example/api/account/resend-conf-email",
                 "token=%s",
                 HTTPAsyncTask.HTTPType.POST
         );
         this.token = token;
    }
    
    @Override
    protected Object[] getParams ()
    {
        // One value for the one placeholder in "token=%s"; a null token is still passed along as
        // is.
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
        return response;
    }

}
