/*
 * Builds request URLs for the request subclasses and maps server status codes to results. getUrl
 * fills each subclass's getParams values, URL-encoded, into its format template. It then appends
 * the urlAddon path suffix and the paramsAddon query text. Subclasses supply the response parsing
 * and post data, while parseError here turns a status code into null, an ErrorResponse or a
 * message string.
 */
package com.caldato.baseapp.http.impl;

import android.os.Looper;
import android.util.Log;

import com.caldato.baseapp.App;
import com.caldato.baseapp.AppContext;
import com.caldato.baseapp.R;
import com.caldato.baseapp.http.HTTPAsyncTask;
import com.caldato.baseapp.http.HTTPServiceProxy;
import com.caldato.baseapp.http.model.ErrorResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * base request object
 * 
 */
public abstract class BaseHTTPRequest extends HTTPServiceProxy {

	/**
	 * Format template with one %s per getParams value; a null or blank template means the query
	 * string comes only from paramsAddon.
	 */
	private String urlParams;
	private String baseUrl;

	protected BaseHTTPRequest(String baseUrl, String urlParams, HTTPAsyncTask.HTTPType type) {
		super(type);
		this.urlParams = urlParams;
		this.baseUrl = baseUrl;
	}

	/**
	 * Every element is cast to String and overwritten in place, so it must be a String in a fresh
	 * array, with at least as many values as the template has %s markers.
	 */
	protected abstract Object[] getParams();

	protected String urlAddon() {
		return "";
	}

	protected String paramsAddon() {
		return "";
	}

	@Override
	protected String getUrl() {
		String params = urlParams;
		String additionalParams = paramsAddon();

		if (params != null && !params.trim().equals("")) {
			Object[] paramValues = getParams();
			if (paramValues != null) {
				for (int i = 0; i < paramValues.length; i++) {
					// Each value is encoded before formatting, e.g. "a b&c" becomes "a+b%26c", so
					// user text cannot split the query into extra parameters.
					paramValues[i] = encodeParam((String) paramValues[i]);
				}
				params = String.format(params, paramValues);
			}

			// Extra params are joined to the template part with &, e.g. "q=x" and "y=1" give
			// "q=x&y=1"; text that already starts with & is kept as is.
			if (additionalParams != null && !additionalParams.trim().equals("") && !additionalParams.startsWith("&")) {
				additionalParams = "&" + additionalParams;
			}

			return baseUrl + urlAddon() + "?" + params + additionalParams;

		} else {

			// Without a template the extra params open the query string, e.g. "a=1" becomes
			// "?a=1".
			if (additionalParams != null && !additionalParams.trim().equals("")) {
				additionalParams = "?" + additionalParams;
			}

			Log.d("TAG", "getUrl() " + baseUrl + urlAddon() + additionalParams);
			return baseUrl + urlAddon() + additionalParams;
		}
	}

	/**
	 * A 401 logs the user out before anything else, on the main thread only (onErrorResponse), so that
	 * the profile listeners change their views there. Any 2xx gives null, and other codes parse the
	 * body as an ErrorResponse. A body that is not JSON yields the generic server error string.
	 */
	@Override
	protected Object parseError(String code, String responseString) {
		Object result;

		try {
			int codeInt = Integer.valueOf(code);
			if (codeInt == 401 && Looper.myLooper() == Looper.getMainLooper()) {
				AppContext.getInstance().logoutUser();
			}

			boolean ok = 200 <= Integer.valueOf(code) && Integer.valueOf(code) <= 299;
			if (!ok) {
				JSONObject json = new JSONObject(responseString);
				result = ErrorResponse.fromJSONObject(json);
			} else {
				result = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = App.getInstance().getString(R.string.s_server_error);
		}
		return result;
	}

	/**
	 * If the encoding fails, the raw value is returned unencoded.
	 */
	protected static String encodeParam(String param) {
		try {
			return URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(BaseHTTPRequest.class.getSimpleName(), "can't encode param", e);
		}
		return param;
	}
}
