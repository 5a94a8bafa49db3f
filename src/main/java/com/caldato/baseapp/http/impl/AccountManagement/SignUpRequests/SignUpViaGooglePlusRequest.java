/*
 * Creates an account by POST where the given token goes in a custom header, while the password and
 * the subscribe choice fill "password=%s&subscribe=%s".
 */
package com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests;

import com.caldato.baseapp.http.HTTPAsyncTask;

public class SignUpViaGooglePlusRequest extends SignUpRequest {

    private String mPassword;
    private boolean mSubscribe;

    public SignUpViaGooglePlusRequest ( String googlePlusToken, String password, Boolean subscribe )
    {
        super(
                "https://www.recipeapi.example/api/account/add",
                "password=%s&subscribe=%s",
                HTTPAsyncTask.HTTPType.POST
        );
        mPassword = password;
        mSubscribe = subscribe;
        addHeader( "edamam-google-token", googlePlusToken );
    }

    @Override
    protected Object[] getParams ()
    {
        // Two values only; the token is not among them because it already travels as a header.
        return new Object[] { mPassword, String.valueOf (mSubscribe) };
    }

}
