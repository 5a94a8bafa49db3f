/*
 * Signs in by POST with the given token carried in a custom request header and no pattern values.
 * The token, expiry and flag come from the shared parseResponse.
 */
package com.caldato.baseapp.http.impl.AccountManagement.SignInRequests;

import com.caldato.baseapp.http.HTTPAsyncTask;

public class SignInViaGooglePlusRequest extends SignInRequest
{

	public SignInViaGooglePlusRequest ( String gptoken )
    {
		 super(
                 "https://www.recipeapi.example/api/account/authenticate",
                 null,
                 HTTPAsyncTask.HTTPType.POST
         );
         addHeader( "edamam-google-token", gptoken );
    }

    @Override
    protected Object[] getParams ()
    {
        return null;
    }
}
