/*
 * Creates an account by POST from an email, a password and a subscribe choice, sending all three
 * as pattern values.
 */
package com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests;

import com.caldato.baseapp.http.HTTPAsyncTask;

public class SignUpViaCredentialsRequest extends SignUpRequest {

    private String login;
    private String password;
    private boolean subscribe;

    public SignUpViaCredentialsRequest ( String login, String password, Boolean subscribe )
    {
        super(
                "https://www.recipeapi.example/api/account/add",
                "email=%s&password=%s&subscribe=%s",
                HTTPAsyncTask.HTTPType.POST
        );
        this.login = login;
        this.password = password;
        // A null subscribe throws NullPointerException here, because the Boolean is unboxed into a
        // boolean field. getParams later sends the value as "true" or "false".
        this.subscribe = subscribe;
    }

    @Override
    protected Object[] getParams ()
    {
        return new Object[] { login, password, String.valueOf (subscribe) };
    }

}
