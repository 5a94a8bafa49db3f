/*
 * Sets the headers on an outgoing request and turns an HTTP response into a string. prepareRequest
 * puts fixed form, keep-alive, gzip and User-Agent headers on the request, then any extra headers
 * given through setAdditionalHeaders. prepareResponse reads the entity body as UTF-8 and unzips it
 * first when the response declares gzip encoding.
 */
package com.caldato.baseapp.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class BaseRequest implements DataTransferType {

    private HashMap<String, String> mAdditionalHeaders;

    public void setAdditionalHeaders(HashMap<String, String> mAdditionalHeaders) {
        this.mAdditionalHeaders = mAdditionalHeaders;
    }

    @Override
    public void prepareRequest(HttpRequestBase httpRequest) {
        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpRequest.setHeader("Connection", "keep-alive");
        httpRequest.setHeader("Accept-Encoding", "gzip");
        httpRequest.setHeader("User-Agent", "AndroidEdamamSearch/3.4-googleInApp");
        // The extra headers go on after the fixed ones, and setHeader replaces a header of the
        // same name, so an extra entry such as Content-Type overrides the default.
        if (mAdditionalHeaders != null) {
            for (Map.Entry<String, String> entry : mAdditionalHeaders.entrySet()) {
                httpRequest.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String prepareResponse(HttpResponse httpResponse) throws IOException {
        HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity != null) {
            Header contentEncoding = httpEntity.getContentEncoding();
            boolean zipped = false;
            if (contentEncoding != null) {
                HeaderElement[] codecs = contentEncoding.getElements();
                // Stops at the first element named gzip in any letter case; for Content-Encoding
                // "deflate, gzip" the elements are deflate and gzip, and zipped turns true at i =
                // 1.
                for (int i = 0; i < codecs.length && (!zipped); i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        zipped = true;
                    }
                }
            }
            InputStream instream = httpEntity.getContent();
            if (instream != null) {
                if (zipped) instream = new GZIPInputStream(instream);
                Writer writer = new StringWriter();

                char[] buffer = new char[1024];
                try {

                    Reader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                    int n;
                    // Copies the decoded text in chunks of up to 1024 chars until the reader
                    // reports end of stream.
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } catch (UnsupportedEncodingException e) {
                    // UnsupportedEncodingException is a subclass of IOException, so it has to be
                    // caught before it; here it is only printed, and the method goes on to return
                    // whatever the writer holds.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A body cut short is not a complete response, so the caller gets the error.
                    throw e;
                } finally {
                    try {
                        instream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String response = writer.toString();
                instream.close();
                return response;
            }
        }
        // A response with no entity, or an entity with no content stream, yields the empty string
        // rather than null.
        return "";
    }
}
