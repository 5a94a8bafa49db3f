/*
 * Sends a POST to the change-email endpoint with the new address and the session token, listed by
 * getParams in the same order as the placeholders of "email=%s&token=%s". The server's reply is
 * returned as the raw string, without parsing.
 */
package com.caldato.baseapp.http.impl.AccountManagement;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class ChangeEmailRequest extends BaseHTTPRequest
{
    private String email;
    private String token;



    public ChangeEmailRequest ( String mail, String token )
    {
    	super(
                "https://www.recipeapi.example/api/account/change-email",
                "email=%s&token=%s",
                HTTPAsyncTask.HTTPType.POST
        );
        this.email = mail;
        this.token = token;
    }

    @Override
    protected Object[] getParams ()
    {
        return new Object[] { email, token };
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
