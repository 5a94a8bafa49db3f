/*
 * Runs one HTTP request on a background thread and hands the outcome to an HTTPTaskListener on the
 * UI thread. Every instance sends through a single static client whose pooled, thread-safe
 * connection manager is set up once when the class loads. asyncTask picks the method builder by
 * type, and each builder ends in doIt. doIt lets the DataTransferType set headers and read the
 * body, then has the listener parse it while still off the UI thread. postTaskUI then unpacks the
 * three-element result, or, when it is null, reports the exception that asyncTask stored in the
 * error field.
 */
package com.caldato.baseapp.http;

import android.util.Log;

import com.caldato.baseapp.utils.LogUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HTTPAsyncTask extends MyAsyncTask<Object[]> {

    private static final String TAG = "HTTPAsyncTask";

    /**
     * HTTP client object
     */
    private static HttpClient httpclient;

    static {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        HttpClientParams.setCookiePolicy(httpParams, "rfc2109");
        // At most 5 connections are open at once, both in total and per route, so a sixth
        // concurrent request to one host has to wait for a connection to be released.
        ConnManagerParams.setMaxTotalConnections(httpParams, 5);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(5));
        // That wait for a pooled connection lasts at most 5000 ms before the request fails.
        ConnManagerParams.setTimeout(httpParams, 5000L);
        // A server that does not answer fails the request after 30 s, whether connecting or reading.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A thread-safe manager is needed because the one static client is shared by every task,
        // so requests from several threads can reach it.
        ThreadSafeClientConnManager clientConnManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        httpclient = new DefaultHttpClient(clientConnManager, httpParams);
    }

    public enum HTTPType {
        GET, POST, PUT, DELETE
    }

    /**
     * Listener of current HTTP request
     */
    private HTTPTaskListener listener;
    /**
     * Url - target address of HTTP request
     */
    private String url;
    /**
     * raw post data
     */
    private String postData;
    /**
     * type of HTTP request
     */
    private HTTPType type;
    /**
     * data a transfer type
     */
    private DataTransferType dataTransferType;


    /**
     * if occurs exception - it kept here
     */
    private Exception error;

    /**
     * Constructor of AsyncTask. Construct your own task instance in service to execute HTTP requests.
     *
     * @param listener         set the listener for asyncTask response events in order to retrieve results.
     * @param url              url - target address of HTTP request
     * @param postData         raw post data
     * @param type             type of HTTP request
     * @param dataTransferType data a transfer type
     */
    public HTTPAsyncTask(HTTPTaskListener listener, String url, String postData, HTTPType type, DataTransferType dataTransferType) {
        this.listener = listener;
        this.url = url;
        this.type = type;
        this.postData = postData;
        this.dataTransferType = dataTransferType;
    }

    @Override
    protected Object[] asyncTask() {
        Object[] responseData = null;
        try {

            // A null type makes this switch throw NullPointerException, which the last catch turns
            // into a stored error like any other failure.
            switch (type) {
                case GET:
                    responseData = doGet();
                    break;
                case POST:
                    responseData = doPost();
                    break;
                case PUT:
                    responseData = doPut();
                    break;
                case DELETE:
                    responseData = doDelete();
                    break;
                default:
                    responseData = doGet();
                    break;
            }

        } catch (ConnectTimeoutException e) {
            // ConnectTimeoutException and ClientProtocolException are both IOException subclasses
            // and must be caught ahead of it. Every branch records the exception in error and
            // leaves responseData null, which postTaskUI reads as failure.
            e.printStackTrace();
            error = e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            error = e;
        } catch (IOException e) {
            e.printStackTrace();
            error = e;
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }

        return responseData;
    }

    private Object[] doPost() throws IOException {
        HttpPost httpPost = new HttpPost(url);
        // Without post data the POST is sent with no body; otherwise the string is sent as a UTF-8
        // entity.
        if (postData != null) {
            LogUtil.log(postData);
            httpPost.setEntity(new StringEntity(postData, "UTF-8"));
        }

        return doIt(httpPost);
    }

    private Object[] doGet() throws IOException {
        return doIt(new HttpGet(url));
    }

    private Object[] doPut() throws IOException {
        HttpPut httpPut = new HttpPut(url);
        // As in doPost, a null body sends the PUT without an entity.
        if (postData != null) {
            LogUtil.log(postData);
            httpPut.setEntity(new StringEntity(postData, "UTF-8"));
        }
        return doIt(httpPut);
    }

    private Object[] doDelete() throws IOException {
        return doIt(new HttpDelete(url));
    }

    /**
     * Headers from the DataTransferType are applied before execution, and the whole body is read
     * into a string. Parsing then happens here, on the background thread, for every status code,
     * so a 404 whose body the listener parses to a non-null object is later delivered through
     * onResponse.
     */
    private Object[] doIt(HttpRequestBase httpRequestBase) throws IOException {
        //prepare request using specified technology of transferring data
        dataTransferType.prepareRequest(httpRequestBase);

        Log.d(TAG, "URL " + httpRequestBase.getURI());


        HttpResponse httpResponse = httpclient.execute(httpRequestBase);

        //compute response using specified technology of transferring data
        String response = dataTransferType.prepareResponse(httpResponse);

        //get response status
        String responseCode = String.valueOf(httpResponse.getStatusLine().getStatusCode());

        //return in order - response status, parsed response, and response text
        return new Object[]{responseCode, listener.parseResponse(responseCode, response), response};
    }

    @Override
    protected void preTaskUI() {
    }

    @Override
    protected void postTaskUI(Object[] taskResults) {
        // A null result only arises when asyncTask caught an exception; a cancelled task never
        // reaches this method, since AsyncTask calls onCancelled instead.
        if (taskResults != null) {
            // These casts hold only while doIt keeps the status code and the raw text as Strings
            // at indexes 0 and 2.
            String responseCode = (String) taskResults[0];
            Object parsedResponse = taskResults[1];
            String responseString = (String) taskResults[2];
            // Success is decided by whether parsing produced an object, not by the status code.
            if (parsedResponse != null) {
                listener.onResponse(parsedResponse);
            } else {
                listener.onErrorResponse(responseCode, responseString);
            }
        } else {
            listener.onError(error);
        }
    }

}
