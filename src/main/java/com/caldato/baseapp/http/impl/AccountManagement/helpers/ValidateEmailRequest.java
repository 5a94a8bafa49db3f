/*
 * Asks the server whether an email address is acceptable and turns its reply into text for the
 * user. The constructors fix the endpoint, the entry=%s format and POST. getParams supplies the
 * address and paramsAddon appends the token when one was given. parseResponse maps the known codes
 * in the reply's "message" to localized strings.
 */
package com.caldato.baseapp.http.impl.AccountManagement.helpers;

import com.caldato.baseapp.App;
import com.caldato.baseapp.R;
import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.impl.BaseHTTPRequest;

import org.json.JSONObject;

public class ValidateEmailRequest extends BaseHTTPRequest {

    //region Fields

    private String email;
    /**
     * Optional; null leaves the request without a token parameter.
     */
    private String token;

    //endregion

    //region Ctor

    public ValidateEmailRequest(String email) {
        this(email, null);
    }

    public ValidateEmailRequest(String email, String token) {
        super(URL, PARAMS_FORMAT, HTTPAsyncTask.HTTPType.POST);
        this.email = email;
        this.token = token;
    }
    //endregion

    @Override
    protected Object[] getParams() {
        // One value, for the single placeholder in PARAMS_FORMAT.
        return new Object[]{email};
    }

    //region Parsing

    @Override
    protected Object parseResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);

            // Known codes become localized text; any other message is returned as sent, e.g.
            // {"message":"ok"} yields "ok". A reply without "message" makes getString throw, and
            // the catch turns that into null, as it does for a body that is not JSON.
            if (responseObject.has(KEY_MESSAGE)) {
                if (responseObject.getString(KEY_MESSAGE).equals(KEY_EMAIL_SYNTAX_ERR)) {
                    return App.getInstance().getResources().getString(R.string.email_syntax_err);
                } else if (responseObject.getString(KEY_MESSAGE).equals(KEY_EMAIL_TAKEN_ERR)) {
                    return App.getInstance().getResources().getString(R.string.email_taken_err);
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
            // Replaces the inherited addon instead of extending it, so the base class addon is
            // left out whenever a token is present.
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

    /**
     * Server codes that parseResponse swaps for localized strings.
     */
    private static final String KEY_EMAIL_TAKEN_ERR = "email-taken-err";

    private static final String KEY_EMAIL_SYNTAX_ERR = "email-syntax-err";

    private static final String URL = "https://www.recipes-host.example/api/entry-validator/email";

    private static final String PARAMS_FORMAT = "entry=%s";

    //endregion

}
