package com.caldato.baseapp.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * How a request is prepared before it is sent and how the response body is read as text.
 */
public interface DataTransferType {

    void prepareRequest(HttpRequestBase httpRequest);

    String prepareResponse(HttpResponse httpResponse) throws IOException;
}
