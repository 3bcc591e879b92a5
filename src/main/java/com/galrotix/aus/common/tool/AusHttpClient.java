/*
 * Wraps one Apache HTTP client for JSON calls that return a ResultBean. The constructor creates
 * the client, every request shares it, and close releases it, so an instance belongs in
 * try-with-resources as main shows. get, delete and put put their parameters into the query string
 * through getURI, while post and put send an optional UTF-8 JSON body. Every verb funnels into
 * execute, which reads the body and closes the response. It maps transport or parse failures to a
 * result with code -1.
 */
package com.galrotix.aus.common.tool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.galrotix.aus.common.model.ResultBean;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AusHttpClient implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(AusHttpClient.class);

    private CloseableHttpClient httpclient = null;

    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public AusHttpClient() {
        httpclient = HttpClients.createDefault();
    }

    @Override
    public void close() {
        try {
            if (httpclient != null) {
                httpclient.close();
            }
        } catch (IOException e) {

        }
    }

    /**
     * Sets url as the path and appends each entry as a query parameter, so {a=1} on /x gives
     * /x?a=1. A null or empty map adds nothing, and a syntax error prints its trace and yields
     * null.
     */
    private static URI getURI(String url, Map<String, String> params) {
        try {
            URIBuilder builder = new URIBuilder().setPath(url);
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.addParameter(entry.getKey(), entry.getValue());
                }
            }
            return builder.build();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ResultBean<?> get(String url, Map<String, String> params, HttpContext context) {
        HttpGet httpGet = new HttpGet(getURI(url, params));
        // the query may carry credentials, so only the path is printed
        System.out.println(httpGet.getURI() != null ? httpGet.getURI().getPath() : null);
        return execute(httpGet, context);
    }

    public ResultBean<?> post(String url, String json, HttpContext context, boolean gzip) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json");
        // The flag only adds the Content-Encoding header; the entity below is the JSON string as
        // given.
        if (gzip) {
            httpPost.addHeader("Content-Encoding", "gzip");
        }
        // With a null json the POST goes out with headers and no body.
        if (json != null) {
            StringEntity inEntity = new StringEntity(json, ContentType.create("application/json", "UTF-8"));
            httpPost.setEntity(inEntity);
            log.debug(inEntity.toString());
        }
        return execute(httpPost, context);
    }

    public ResultBean<?> postBulk(String url, HttpContext context) {
        // Sends headers only; no entity is attached.
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json");
        return execute(httpPost, context);
    }

    public ResultBean<?> delete(String url, Map<String, String> params, HttpContext context) {

        HttpDelete httpDelete = new HttpDelete(getURI(url, params));
        // Unlike get, this prints the whole URI, query included.
        System.out.println(httpDelete.getURI());
        return execute(httpDelete, context);
    }

    public ResultBean<?> put(String url, String json, Map<String, String> params, HttpContext context) {
        HttpPut httpPut = new HttpPut(getURI(url, params));
        httpPut.addHeader("Content-Type", "application/json");
        if (json != null) {
            StringEntity inEntity = new StringEntity(json, ContentType.create("application/json", "UTF-8"));
            httpPut.setEntity(inEntity);
        }
        return execute(httpPut, context);
    }

    @SuppressWarnings("unchecked")
    private ResultBean<String> execute(HttpRequestBase request, HttpContext context) {
        ResultBean<String> result = null;
        String data = null;
        // try-with-resources closes the response on every path, including the returns inside the
        // catch blocks.
        try (CloseableHttpResponse response = httpclient.execute(request, context)) {
            HttpEntity entity = response.getEntity();
            data = entity != null ? EntityUtils.toString(entity, "UTF-8") : null;
            log.debug("Response : {}", data);
            // The entity has already been read into data; consume makes sure its stream is
            // finished before the response closes.
            EntityUtils.consume(response.getEntity());
            // Parses into the raw ResultBean type, hence the unchecked suppression. If there is no
            // entity, data is null and Gson returns null for null input, so the caller gets null
            // rather than a ResultBean.
            result = gson.fromJson(data, ResultBean.class);
        } catch (IOException e) {
            // An IOException from sending the request or reading the body lands here. The caller
            // sees code -1 with the exception message in desc.
            if (result == null) {
                result = new ResultBean<>();
            }
            result.setDesc(e.getMessage());
            result.setCode(-1);
            return result;
        } catch (JsonSyntaxException e) {
            // 响应不是合法的JSON时，原样返回响应内容
            if (result == null) {
                result = new ResultBean<>();
            }
            result.setCode(-1);
            result.setData(data);
            return result;
        }
        return result;
    }


    public static void main(String[] args) {
        try (AusHttpClient client = new AusHttpClient()) {

            Map<String, String> map = new HashMap<>();
            map.put("userName", "vip");
            map.put("password", "<password>");
            System.out.println(client.get("http://localhost:22222/data/auth/login1", map, null));
        }
    }
}
