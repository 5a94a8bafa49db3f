/*
 * Shared base for the account-creation requests: subclasses supply the URL, pattern and values,
 * and this class parses the reply into a Profile.
 */
package com.caldato.baseapp.http.impl.AccountManagement.SignUpRequests;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;
import com.caldato.baseapp.http.model.Profile;

import org.json.JSONObject;

public abstract class SignUpRequest extends BaseHTTPRequest
{
	public SignUpRequest ( String urlPattern, String params,  HTTPAsyncTask.HTTPType httpType )
    {
         super(urlPattern, params, httpType);         
    }
    
   
    @Override
    protected Object parseResponse ( String response )
    {
        try
        {
            // Malformed JSON or an exception from Profile.fromJSONObject is printed and returns
            // null, so a null result signals that the sign-up reply could not be read.
            JSONObject jsonResponse = new JSONObject ( response );
            return Profile.fromJSONObject( jsonResponse );

        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return null;
        }
    }
    
    @Override
    protected String getPostData ()
    {
        return null;
    }

}
