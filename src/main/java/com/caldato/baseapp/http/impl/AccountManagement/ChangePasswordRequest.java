/*
 * Sends a POST to the change-password endpoint with the current password, the new one and the
 * session token, and returns the server's reply unparsed as the raw string.
 */
package com.caldato.baseapp.http.impl.AccountManagement;

import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

public class ChangePasswordRequest extends BaseHTTPRequest
{
    private String oldPassword;
    private String newPassword;

    private String token;

    public ChangePasswordRequest ( String oldPassword, String newPassword, String token )
    {
    	 super(
                "https://www.recipeapi.example/api/account/change-password",
                "oldPassword=%s&newPassword=%s&token=%s",
                HTTPAsyncTask.HTTPType.POST
        );

         this.oldPassword = oldPassword;
         this.newPassword = newPassword;
         this.token = token;
    }
    
    @Override
    protected Object[] getParams ()
    {
        // The order must match the pattern: old password, then new password, then token. Swapping
        // the first two would send the new password as the old one.
        return new Object[] { oldPassword, newPassword, token };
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
