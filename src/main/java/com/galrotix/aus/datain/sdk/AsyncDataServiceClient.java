/*
 * Sends HTTP GET, POST and DELETE requests without blocking and passes each outcome to an
 * IHandler. All instances share one static async client. sent() counts a request and builds the
 * client if none exists, execute starts it and registers a callback, and each callback calls
 * done() before notifying the handler. When the count of unanswered requests reaches zero, done()
 * closes the client and clears the field, so the next request builds a fresh one. The class lock
 * in sent() and done() guards the counter and the client.
 */
package com.galrotix.aus.datain.sdk;

import com.galrotix.aus.common.model.ResultBean;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncDataServiceClient{

    public static final Logger logger = LoggerFactory.getLogger(AsyncDataServiceClient.class);

    /**
     * Shared by every instance; it is null after close() until init() builds a new one.
     */
    private static CloseableHttpAsyncClient httpclient;

    /** requests sent through httpclient that have not called back yet; the last one closes it */
    private static int pending = 0;

    public AsyncDataServiceClient(){
        init();
    }

    private void init(){
        // sent() calls this under the class lock, but the constructor calls it without that lock.
        if(httpclient == null) {
            httpclient = HttpAsyncClientBuilder.create().build();
        }
    }

    public void close(){
        try {
            httpclient.close();
        } catch (IOException ignore) {
        }
        logger.debug("close!");
        // Clearing the field makes the next sent() build a new client instead of reusing the
        // closed one.
        httpclient = null;
    }

    /**
     * Puts url in the path and adds each map entry as a query parameter, in the map's iteration
     * order. A null or empty map gives the bare path. If the URI cannot be built, the error is
     * printed and null is returned.
     */
    public static URI getURI(String url, Map<String, String> params) {
        // 创建URI
        URI uri = null;
        try {
            URIBuilder builder = new URIBuilder().setPath(url);
            if(params==null || params.size()<=0){
                return builder.build();
            }

            Set<Map.Entry<String, String>> set = params.entrySet();
            for(Map.Entry<String, String> entry:set){
                builder.addParameter(entry.getKey(), entry.getValue());
            }
            return builder.build();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return uri;
    }

    public void get(String url, Map<String, String> params, HttpContext context, IHandler handler){
        logger.debug("----get---");
        HttpGet httpGet = new HttpGet(getURI(url, params));
        execute(httpGet, context, handler);
    }

    public void post(String url, String json, HttpContext context, IHandler handler){
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json");
        StringEntity inEntity = new StringEntity(json, ContentType.create("application/json", "UTF-8"));
        httpPost.setEntity(inEntity);
        execute(httpPost, context, handler);
    }

    public void postBatch(String url, List<String> json, HttpContext context, IHandler handler){
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json");
        execute(httpPost, context, handler);
    }

    public void delete(String url, Map<String, String> params, HttpContext context, IHandler handler){
        HttpDelete httpDelete = new HttpDelete(getURI(url, params));
        System.out.println(httpDelete.getURI());
        execute(httpDelete, context, handler);
    }

    public void execute(HttpRequestBase request, final HttpContext context, final IHandler handler){
        final ResultBean<String> result = new ResultBean<>();
        // The request is counted before start and execute. A callback from an earlier request
        // therefore cannot bring the count to zero and close the client between these steps.
        sent();
        httpclient.start();
        httpclient.execute(request, context, new FutureCallback<HttpResponse>(){
            @Override
            public void failed(Exception e) {
                done(); // first, so that a call made from or after the handler finds a client it can use
                handler.failed(e);
            }

            @Override
            public void completed(HttpResponse response) {
                // The HTTP status becomes the result code and the body text becomes the data. If
                // reading the body fails, the code is still set and the data stays null.
                result.setCode(response.getStatusLine().getStatusCode());
                HttpEntity entity = response.getEntity();
                try {
                    String data = entity!=null? EntityUtils.toString(entity,"UTF-8"): null;
                    result.setData(data);
                    EntityUtils.consume(response.getEntity());
                } catch (ParseException e) {
                    logger.warn("Server completed, but header elements cannot be parsed",e);
                } catch (IOException e) {
                    logger.warn("Server completed, but an error occurs reading the input stream",e);
                }
                // With two requests in flight the count goes 2, 1, 0, so only the last answer
                // closes the client.
                done();
                // result is a ResultBean, so this calls the completed(ResultBean) overload rather
                // than the String one.
                handler.completed(result);
            }

            @Override
            public void cancelled() {
                done();
                handler.cancelled();
            }
        });
    }

    /** Counts a request sent through the shared client, making a new client if the last was closed. */
    private void sent() {
        synchronized (AsyncDataServiceClient.class) {
            init();
            pending++;
        }
    }

    /** Closes the shared client once no request sent through it awaits its answer. */
    private void done() {
        synchronized (AsyncDataServiceClient.class) {
            if (--pending == 0) {
                close();
            }
        }
    }

    public static void main(String[] args) {
    }
}
