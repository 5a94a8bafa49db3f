/*
 * Updates profile fields by POST. The version and the token fill the fixed pattern, and
 * paramsAddon appends only the fields that were given, so unset fields are left out. The reply
 * parses into a Profile, or into the caught exception on failure.
 */
package com.caldato.baseapp.http.impl.AccountManagement;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;
import com.caldato.baseapp.http.model.Profile;

import org.json.JSONObject;

public class UpdateProfileRequest extends BaseHTTPRequest
{
	private String token;
    private String userName;
    private String firstName;
    private String lastName;
    private String gender;
    private int version;
    private String facebookToken;
    private String activityLevel;
    private String dateOfBirth;
    private int weightKg;
    private int heightCm;
    
    
    /**
     * Pass null for any string field, and 0 for weightKg or heightCm, to leave that field out;
     * version and token are always sent.
     */
    public UpdateProfileRequest (  String userName, 
    		                       String firstName,
   							       String lastName,
   							       String gender,
   							       int version,
   							       String facebookToken,
   							       String activityLevel,
   							       String dateOfBirth,
   							       int weightKg,
   							       int heightCm,
   							       String token )
    {
        super(
                 "https://www.recipeapi.example/api/account/update",
                 "version=%s&token=%s",
                 HTTPAsyncTask.HTTPType.POST
         );	
        
        this.token = token;
    	this.userName = userName;
    	this.firstName = firstName;
    	this.lastName = lastName;
    	this.gender = gender;
    	this.version = version;
    	this.facebookToken = facebookToken;
    	this.activityLevel = activityLevel;
    	this.dateOfBirth = dateOfBirth;
    	this.weightKg = weightKg;
    	this.heightCm = heightCm;
    	
    }
    
    @Override
    protected String paramsAddon ()
    {
        // Each field that is present adds an "&name=value" pair in a fixed order. String values go
        // through encodeParam, and numbers are appended as plain digits. Example: userName "cook",
        // all other strings null, weightKg 0 and heightCm 170 give "&userName=" +
        // encodeParam("cook") + "&heightCm=170". With every field unset, the result is "".
        StringBuilder sb = new StringBuilder ();

        if ( userName != null )
        {
            sb.append ( "&userName=" ).append (
                    encodeParam ( userName ) );
        }

        if ( firstName != null )
        {
                sb.append ( "&firstName=" ).append (
                        encodeParam ( firstName ) );
        }

        if ( lastName != null )
        {
            sb.append ( "&lastName=" ).append (
                    encodeParam ( lastName ) );
        }
        
        if ( gender!= null )
        {
            sb.append ( "&gender=" ).append (
                    encodeParam ( gender ) );
        }
        
        if ( facebookToken != null )
        {
            sb.append ( "&fb_access_token=" ).append (
                    encodeParam ( facebookToken ) );
        }
        
        if ( activityLevel != null )
        {
            sb.append ( "&activityLevel=" ).append (
                    encodeParam ( activityLevel ) );
        }
        
        if ( dateOfBirth != null )
        {
            sb.append ( "&dateOfBirth=" ).append (
                    encodeParam ( dateOfBirth ) );
        }
        
        // A weight of zero or below counts as not given and is skipped; the same rule applies to
        // height below.
        if ( weightKg > 0 )
        {
        	   sb.append ( "&weightKg=" ).append ( weightKg);
        }
        
        if ( heightCm > 0 )
        {
        	sb.append ( "&heightCm=" ).append (heightCm );
        }

        return sb.toString ();
    }
    
    @Override
    protected Object[] getParams ()
    {
        // version is an int sent as its decimal text, so 3 becomes "3". The order matches
        // "version=%s&token=%s".
        return new Object[] { String.valueOf(version), token };
    }


    @Override
    protected Object parseResponse ( String response )
    {
        try
        {
            // Unlike ProfileRequest, a failure returns the caught Exception itself rather than
            // null. Callers must check the result's type before using it as a Profile.
            JSONObject jsonResponse = new JSONObject ( response );
            return Profile.fromJSONObject(jsonResponse);

        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return e;
        }
    }

    @Override
    protected String getPostData ()
    {
        return null;
    }

}
