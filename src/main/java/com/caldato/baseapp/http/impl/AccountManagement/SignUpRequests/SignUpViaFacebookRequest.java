/*
 * Creates an account by POST from an access token, a password and the subscribe choice, with an
 * optional email. The constructor used decides both the pattern and how many values getParams
 * returns.
 */
package com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests;

import com.caldato.baseapp.http.HTTPAsyncTask;

public class SignUpViaFacebookRequest extends SignUpRequest
{

    private String facebookToken;
    private String password;
    private boolean subscribe;
    private String email;

    public SignUpViaFacebookRequest ( String facebookToken, String password, Boolean subscribe )
    {
        super(
                "https://www.recipeapi.example/api/account/add",
                "fb_access_token=%s&password=%s&subscribe=%s",
                HTTPAsyncTask.HTTPType.POST
        );
        this.facebookToken = facebookToken;
        this.password = password;
        this.subscribe = subscribe;
    }

    /**
     * In the four-placeholder form, the pattern gains email=%s between password and subscribe.
     */
    public SignUpViaFacebookRequest (
            String facebookToken,
            String password,
            String email,
            Boolean subscribe
    )
    {
        super(
                "https://www.recipeapi.example/api/account/add",
                "fb_access_token=%s&password=%s&email=%s&subscribe=%s",
                HTTPAsyncTask.HTTPType.POST
        );
        this.facebookToken = facebookToken;
        // Never null here, so getParams picks the four-value array even for an empty email.
        this.email = email != null ? email : "";
        this.password = password;
        this.subscribe = subscribe;
    }

    @Override
    protected Object[] getParams ()
    {
        // email stays null only after the three-argument constructor, giving three values for
        // three placeholders. After the four-argument constructor, an email of "" yields {token,
        // password, "", "true"}: four values for four placeholders.
        return (email == null) ?
                new Object[] { facebookToken, password, String.valueOf (subscribe) } :
                new Object[] { facebookToken, password, email, String.valueOf (subscribe) };
    }
}
