package com.caldato.baseapp.http;

import android.content.Context;

import com.caldato.baseapp.App;
import com.caldato.baseapp.R;
import com.caldato.baseapp.utils.AppUtils;

import java.util.HashMap;

/**
 * This is base abstract class of http requests.
 * All http request classes should be extended from this class.
 */
public abstract class HTTPServiceProxy implements HTTPTaskListener {

    /**
     * Holds only the latest task. execute replaces it once the previous task is no longer in
     * progress.
     */
    private HTTPAsyncTask task;

    private HTTPServiceProxyListener listener;

    private HTTPAsyncTask.HTTPType type;

    /**
     * Stays null until the first addHeader. Each BaseRequest is given this same map, not a copy.
     */
    private HashMap<String, String> mHeaders;

    /**
     * Every time when you create the service proxy instance, you should mention the type of http call (type of http request)
     *
     * @param type type of http request
     */
    public HTTPServiceProxy(HTTPAsyncTask.HTTPType type) {
        this.type = type;
    }

    /**
     * add your custom http header
     *
     * @param name  - header name
     * @param value - header value
     */
    public void addHeader(String name, String value) {
        if (mHeaders == null) mHeaders = new HashMap<>();
        mHeaders.put(name, value);
    }

    /**
     * Compose request and prepare header
     */
    private BaseRequest getPreparedRequest() {
        BaseRequest request = new BaseRequest();
        request.setAdditionalHeaders(mHeaders);
        return request;
    }

    /**
     * Create instance of client task
     */
    private void initTask() {
        // getUrl and getPostData are read at this moment, so subclasses must have them ready
        // before execute is called.
        task = new HTTPAsyncTask(this, getUrl(), getPostData(), type, getPreparedRequest());
    }

    /**
     * If current HTTP service is executing - cancel them
     */
    public void cancel() {
        // cancel(true) may interrupt the running request. AsyncTask then calls onCancelled instead
        // of onPostExecute, so no response callback reaches the listener.
        if (task != null)
            task.cancel(true);
    }

    /**
     * Execute http service
     * @param mContext context used to check connectivity and read resources
     */
    public void execute(Context mContext) {
        // Without connectivity no task is created. The failure is reported through onError as a
        // system error with the localized message.
        if (!AppUtils.isInternetAvailable(mContext)) {
            onError(new Exception(mContext.getResources().getString(R.string.no_connection)));
        } else {
            if (task == null) {
                initTask();
                task.execute();
                // true only for the first task of this proxy. Later runs report false.
                onStartService(true);
            } else if (task.isInProgress()) {
                onInProgress();
            } else {
                initTask();
                task.execute();
                onStartService(false);
            }
        }
    }

    /**
     * Set listener
     *
     * @param listener listener of service events
     */
    public void setTaskListener(HTTPServiceProxyListener listener) {
        this.listener = listener;
    }

    /**
     * DeAttach event listener
     */
    public void detachTaskListener() {
        this.listener = null;
    }

    public void onStartService(boolean newTask) {
        if (hasListener()) {
            listener.onStartService(this, newTask);
        }
    }

    public void onInProgress() {
        if (hasListener()) {
            listener.onInProgress(this);
        }
    }

    @Override
    public void onError(Exception error) {
        if (hasListener()) {
            listener.onSystemError(this, error);
        }
    }

    @Override
    public Object parseResponse(String responseCode, String response) {
        // Called on the background thread. An empty body, a body that parseError recognizes, or no
        // listener gives null, which routes the result to onErrorResponse.
        if (hasListener()) {
            if (response.length() == 0)
                return null;
            if (parseError(responseCode, response) != null)
                return null;

            return parseResponse(response);
        } else {
            return null;
        }
    }

    @Override
    public void onResponse(Object response) {
        if (hasListener()) {
            listener.onResponse(this, response);
        }
    }

    @Override
    public void onErrorResponse(String responseCode, String text) {
        if (hasListener()) {
            // An empty body is reported as a successful response with null content.
            if (text.length() == 0) {
                listener.onResponse(this, null);
            } else {
                Object error = parseError(responseCode, text);
                // A body that neither parses nor is recognized by parseError is a server error.
                if (error != null) {
                    listener.onError(this, error);
                } else {
                    listener.onError(this, App.getInstance().getString(R.string.s_server_error));
                }
            }
        }
    }

    private boolean hasListener() {
        return listener != null;
    }

    protected abstract Object parseResponse(String responseString);

    protected abstract Object parseError(String responseCode, String responseString);

    protected abstract String getUrl();

    protected abstract String getPostData();
}
