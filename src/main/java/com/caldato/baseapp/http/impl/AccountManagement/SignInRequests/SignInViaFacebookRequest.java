/*
 * Signs in with a Facebook access token by posting it to the account authentication endpoint. The
 * body template has one placeholder, and getParams supplies the one value for it: the token given
 * to the constructor.
 */
package com.caldato.baseapp.http.impl.AccountManagement.SignInRequests;

import com.caldato.baseapp.http.HTTPAsyncTask;

public class SignInViaFacebookRequest extends SignInRequest
{
    private String facebookToken;

    public SignInViaFacebookRequest ( String facebookToken )
    {
        super(
                "https://www.recipeapi.example/api/account/authenticate",
                "fb_access_token=%s",
                HTTPAsyncTask.HTTPType.POST
        );
        this.facebookToken = facebookToken;
    }

    @Override
    protected Object[] getParams ()
    {
        return new Object[] { facebookToken };
    }
}
