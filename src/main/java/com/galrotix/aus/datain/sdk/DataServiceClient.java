/*
 * Sends blocking HTTP requests through one client per instance and turns each JSON reply body into
 * a ResultBean. The get, post, postBulk, delete and put methods each build a request, some with a
 * query from getURI or a JSON body, and hand it to execute. execute reads the body as UTF-8 and
 * deserializes it with Gson. The constructor creates the client, and close() sets it to null,
 * after which the instance cannot send requests.
 */
package com.galrotix.aus.datain.sdk;

import com.google.gson.Gson;
import com.galrotix.aus.common.model.ResultBean;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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

public class DataServiceClient {

	private final static Logger log = LoggerFactory.getLogger(DataServiceClient.class);
	
	private CloseableHttpClient httpclient;
	
	private static Gson gson = new Gson();
	
	public DataServiceClient(){
		init();
	}
	
	private synchronized void init(){
		if(httpclient==null)
			httpclient = HttpClients.createDefault();
	}
	
	public void close(){
		try {
			httpclient.close();
		} catch (IOException ignore) {
		}
		httpclient = null;
	}

	/**
	 * Puts url in the path and each map entry in the query. If the URI cannot be built, it prints
	 * the error and returns null.
	 */
	private static URI getURI(String url, Map<String, String> params) {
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

	public ResultBean<?> get(String url, Map<String, String> params, HttpContext context){
		HttpGet httpGet = new HttpGet(getURI(url, params));

		// the query may carry credentials, so only the path is printed
		System.out.println(httpGet.getURI() != null ? httpGet.getURI().getPath() : null);
		return execute(httpGet, context);
	}
	
	public ResultBean<?> post(String url, String message, HttpContext context){
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("Content-Encoding", "gzip");
		// A null message sends the request with no body.
		if(message!=null) {
			StringEntity inEntity = new StringEntity(message, ContentType.create("application/json","UTF-8"));
			httpPost.setEntity(inEntity);
		}
		return execute(httpPost, context);
	}

	public ResultBean<?> postBulk(String url, HttpContext context){
		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json");
		return execute(httpPost, context);
	}
	
	public ResultBean<?> delete(String url, Map<String, String> params, HttpContext context){
		HttpDelete httpDelete = new HttpDelete(getURI(url, params));
		System.out.println(httpDelete.getURI());
		return execute(httpDelete, context);
	}
	
	public ResultBean<?> put(String url, String message, Map<String, String> params, HttpContext context){
		HttpPut httpPut = new HttpPut(getURI(url, params));
		httpPut.addHeader("Content-Type", "application/json");
		if(message!=null) {
			StringEntity inEntity = new StringEntity(message, ContentType.create("application/json","UTF-8"));
			httpPut.setEntity(inEntity);
		}
		System.out.println(httpPut.getURI());
		return execute(httpPut, context);
	}
	
	/**
	 * The result's code and data come from the reply body, not from the HTTP status, so the server
	 * must answer with JSON shaped like ResultBean.
	 */
	private ResultBean<?> execute(HttpRequestBase request, HttpContext context){
		ResultBean<?> result = null;
		// try-with-resources closes the response on every path, including after a read or parse
		// error.
		try (CloseableHttpResponse response = httpclient.execute(request, context)){
			HttpEntity entity = response.getEntity();
			String data = entity!=null? EntityUtils.toString(entity,"UTF-8"): null;
			log.debug("Response : {}", data);
			EntityUtils.consume(response.getEntity());
			// Gson returns null for a null or empty body, so this method can return null without
			// any exception; callers check for that.
			result = gson.fromJson(data, ResultBean.class);
		}catch (Exception e){
			e.printStackTrace();
			// Any failure in sending, reading or parsing gives a ResultBean with code -1, which
			// callers treat as failure because it is not 200.
			if(result == null){
				result = new ResultBean<>();
			}
			result.setCode(-1);
		}
		return result;
	}
	
	public static void main(String[] args) {
		// Sends one GET with two query parameters to a local server, prints the result and closes
		// the client.
		DataServiceClient client = new DataServiceClient();
		HashMap<String, String> map = new HashMap<>();
		map.put("userName", "vip");
		map.put("password", "123456");
		System.out.println(client.get("http://localhost:22222/data/auth/login1", map, null));
		client.close();
	}
	
}
