package com.caldato.baseapp.http;

/**
 * Receives the outcome of an HTTPAsyncTask. parseResponse runs on the background thread, the
 * other methods on the UI thread.
 */
public interface HTTPTaskListener {

    /**
     * Returns the parsed object, or null to have the raw code and body passed to onErrorResponse.
     */
    Object parseResponse(String responseCode, String response);

    void onResponse(Object response);

    void onErrorResponse(String responseCode, String text);

    void onError(Exception error);
}
