/*
 * Builds a user-facing error from a server JSON error body. fromJSONObject reads the error code
 * and then picks a message. It first looks for a string resource named after the code and optional
 * param, or after the server message. Failing that it uses the raw server message, and last a
 * generic "server not responding" text. It then reads the numeric status. getStringResourceByName
 * does the by-name resource lookup in the app's own package.
 */
package com.caldato.baseapp.http.model;

import android.util.Log;

import com.caldato.baseapp.App;
import com.caldato.baseapp.R;
import com.caldato.baseapp.utils.JsonUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse {
    private int code;
    /**
     * Taken from errorCode when present, otherwise from error; stays null if neither is there.
     */
    private String error;
    private String message;

    //region Getters

    public String getMessage() {
        return message;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    protected void setError(String error) {
        this.error = error;
    }

    //endregion

    private ErrorResponse() {

    }

    public static ErrorResponse fromJSONObject(JSONObject object) {
        try {
            ErrorResponse errorResponse = new ErrorResponse();
            //region Error
            if (JsonUtil.hasValidKey(object, KEY_ERROR_CODE)) {
                errorResponse.setError(object.getString(KEY_ERROR_CODE));
            } else if (JsonUtil.hasValidKey(object, KEY_ERROR)) {
                errorResponse.setError(object.getString(KEY_ERROR));
            }
            //endregion
            //region Message
            String errorResourceIdentifier = null;
            String errorServerMessage;
            // The resource name is the error code, plus "_" and the param when present; e.g.
            // errorCode "EMAIL-TAKEN" with param "Login" gives "EMAIL-TAKEN_Login", later looked
            // up as email_taken_login.
            if (JsonUtil.hasValidKey(object, KEY_ERROR_CODE)) {
                errorResourceIdentifier = object.getString(KEY_ERROR_CODE);
                if (JsonUtil.hasValidKey(object, KEY_PARAM)) {
                    errorResourceIdentifier += "_" + object.getString(KEY_PARAM);
                }
            }

            // Only without an error code does the server message itself serve as the resource
            // name.
            if (errorResourceIdentifier == null && JsonUtil.hasValidKey(object, KEY_MESSAGE)) {
                errorResourceIdentifier = object.getString(KEY_MESSAGE);
            }

            if (JsonUtil.hasValidKey(object, KEY_MESSAGE)) {
                errorServerMessage = object.getString(KEY_MESSAGE);
            } else {
                errorServerMessage = null;
            }

            // Fallback order is a matching resource, then the server message, then the generic
            // text. With neither a code nor a message, the generic text is used directly.
            if (errorResourceIdentifier != null) {
                String errorString = getStringResourceByName(errorResourceIdentifier.toLowerCase(Locale.ROOT));
                if (errorString != null) {
                    errorResponse.setMessage(errorString);
                } else {
                    if (errorServerMessage != null) {
                        errorResponse.setMessage(errorServerMessage);
                    } else {
                        Log.e(ErrorResponse.class.getSimpleName(), "no resource for error - " + errorResourceIdentifier);
                        errorResponse.setMessage(App.getInstance().getString(R.string.server_not_responding));
                    }
                }
            } else {
                errorResponse.setMessage(App.getInstance().getString(R.string.server_not_responding));
            }
            //endregion Message
            //region Code
            if (JsonUtil.hasValidKey(object, KEY_HTTP_STATUS)) {
                errorResponse.setCode(object.getInt(KEY_HTTP_STATUS));
            } else if (JsonUtil.hasValidKey(object, KEY_CODE)) {
                errorResponse.setCode(object.getInt(KEY_CODE));
            }
            //endregion

            return errorResponse;
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException, such as a non-numeric status for getInt, yields null instead of a
            // partly filled object.
            return null;
        }
    }

    /**
     * Return the string resource with the given name
     *
     * @param resName name of desired string resource
     * @return the string resource, or null if there is none with that name
     */
    private static String getStringResourceByName(String resName) {
        String packageName = App.getInstance().getPackageName();
        // Hyphens become underscores because Android resource names cannot contain them;
        // getIdentifier returns 0 when no string resource has that name.
        int resId = App.getInstance().getResources().getIdentifier(resName.replace('-', '_'), "string", packageName);

        if (resId == 0) {
            return null;
        } else {
            return App.getInstance().getString(resId);
        }
    }

    //region Constants

    //Constants fields
    private final static String KEY_MESSAGE = "message";
    private final static String KEY_CODE = "code";
    private static final String KEY_HTTP_STATUS = "httpStatus";
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_ERROR = "error";
    private static final String KEY_PARAM = "param";

    //endregion

}
