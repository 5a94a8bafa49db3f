package com.caldato.baseapp.http;

/**
 * Events of an HTTPServiceProxy, delivered on the UI thread.
 */
public interface HTTPServiceProxyListener {

    /**
     * newTask is true only for the first task of the proxy.
     */
    void onStartService(HTTPServiceProxy proxy, boolean newTask);

    void onInProgress(HTTPServiceProxy proxy);

    void onResponse(HTTPServiceProxy proxy, Object response);

    /**
     * The error is what the proxy's parseError returned for the server's reply, or the server
     * error text when the reply could be neither parsed nor recognized.
     */
    void onError(HTTPServiceProxy proxy, Object error);

    /**
     * No connection, or an exception while sending or reading the request.
     */
    void onSystemError(HTTPServiceProxy proxy, Exception e);
}
