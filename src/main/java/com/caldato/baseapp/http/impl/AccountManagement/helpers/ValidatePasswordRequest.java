/*
 * Asks the server whether a password is acceptable and turns its reply into text for the user. The
 * constructors fix the endpoint, the entry=%s format and POST. getParams supplies the password and
 * paramsAddon appends the token when one was given. parseResponse replaces the one known code with
 * a localized string.
 */
package com.caldato.baseapp.http.impl.AccountManagement.helpers;

import com.caldato.baseapp.App;
import com.caldato.baseapp.R;
import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

import org.json.JSONObject;

public class ValidatePasswordRequest extends BaseHTTPRequest {

    //region Fields

    private String password;
    /**
     * Optional; null leaves the request without a token parameter.
     */
    private String token;

    //endregion

    //region Ctor

    public ValidatePasswordRequest(String password) {
        this(password, null);
    }

    public ValidatePasswordRequest(String password, String token) {
        super(URL, PARAMS_FORMAT, HTTPAsyncTask.HTTPType.POST);
        this.password = password;
        this.token = token;
    }

    //endregion

    @Override
    protected Object[] getParams() {
        // One value, for the single placeholder in PARAMS_FORMAT.
        return new Object[]{password};
    }

    //region Parsing

    @Override
    protected Object parseResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);

            // Only pass-short-err is translated; any other message comes back verbatim. A missing
            // "message" key or a body that is not JSON ends in the catch and yields null.
            if (responseObject.has(KEY_MESSAGE)) {
                if (responseObject.getString(KEY_MESSAGE).equals(KEY_PASSWORD_SHORT_ERR)) {
                    return App.getInstance().getResources().getString(R.string.pass_short_err);
                }
            }
            return responseObject.getString(KEY_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //endregion

    //region Params

    @Override
    protected String paramsAddon() {
        if (this.token == null) {
            return super.paramsAddon();
        } else {
            // Replaces the inherited addon instead of extending it when a token is present.
            return "&token=" + this.encodeParam(this.token);

        }
    }

    @Override
    protected String getPostData() {
        return null;
    }

    //endregion

    //region Constants

    private static final String KEY_MESSAGE = "message";

    private static final String KEY_PASSWORD_SHORT_ERR = "pass-short-err";

    private static final String URL = "https://www.recipes-host.example/api/entry-validator/password";

    private static final String PARAMS_FORMAT = "entry=%s";

    //endregion

}
