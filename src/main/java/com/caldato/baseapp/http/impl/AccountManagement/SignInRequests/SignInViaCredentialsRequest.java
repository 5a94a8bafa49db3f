/*
 * Signs in by POST with the username and password sent in an HTTP Basic Authorization header
 * instead of as pattern values, so both the pattern and getParams are null.
 */
package com.caldato.baseapp.http.impl.AccountManagement.SignInRequests;

import android.util.Base64;
import android.util.Log;

import com.caldato.baseapp.http.HTTPAsyncTask;

import java.io.UnsupportedEncodingException;

public class SignInViaCredentialsRequest extends SignInRequest {

    private static final String TAG = "SignInViaCredentialsRequest";

    public SignInViaCredentialsRequest ( String username, String password )
    {
    	super( "https://www.recipeapi.example/api/account/authenticate",
           null,
    	   HTTPAsyncTask.HTTPType.POST
        );
        setAuthorizationHeader( username, password );
    }
    
    
    
    @Override
    protected Object[] getParams ()
    {
        return null;
    }
    
    private void setAuthorizationHeader ( String username, String password )
    {
        // The header value is "Basic " followed by the Base64 of "username:password" in UTF-8.
        // NO_WRAP keeps the encoded text on one line, since a line break would split the header.
        // If encoding fails, the error is only logged and no header is added.
        String up = username + ":" + password;
        try
        {
            addHeader( "Authorization", "Basic " + Base64.encodeToString( up.getBytes( "UTF-8" ),
                            Base64.NO_WRAP )
            );
        }
        catch ( UnsupportedEncodingException e )
        {
            Log.e( TAG, "setAuthorizationHeader error", e );
        }
    }
}
