/*
 * Shared base for the sign-in requests: subclasses choose how the credentials travel, while this
 * class turns the JSON reply into a three-element array holding the token, its expiry and a
 * reactivation flag.
 */
package com.caldato.baseapp.http.impl.AccountManagement.SignInRequests;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public abstract class SignInRequest extends BaseHTTPRequest
{
	/**
	 * Pattern used to read tokenInfo.expirationTime; it is package-visible, so the sign-in
	 * subclasses can reuse it.
	 */
	static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ";

    public SignInRequest ( String urlPattern, String params,  HTTPAsyncTask.HTTPType httpType )
    {
         super(urlPattern, params, httpType);         
    }
    
    @Override
    protected Object parseResponse ( String response )
    {
    	try
        {
            // The result is {token String, expiry as epoch milliseconds Long, reactivated
            // Boolean}. The flag is true only when "status" exists and equals "reactivated" in any
            // letter case. A missing tokenInfo, token or expirationTime, or a time string that
            // does not match the pattern, throws and ends in null.
            JSONObject jsonResponse = new JSONObject ( response );

            boolean reactivated = jsonResponse.has( "status" ) && jsonResponse.getString( "status" )
                    .equalsIgnoreCase( "reactivated" );
            JSONObject tokenInfo = jsonResponse.getJSONObject( "tokenInfo" );

            return new Object[] {
                    tokenInfo.getString( "token" ),
                    new SimpleDateFormat( DEFAULT_DATE_FORMAT, Locale.getDefault() )
                            .parse( tokenInfo.getString( "expirationTime" ) ).getTime(),
                    reactivated
            };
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
