/*
 * Writes records to a data service over HTTP through a DataServiceClient. A caller builds it with
 * a host and port, logs in to get a token, inserts one record or a batch, then logs out and closes
 * it. Each insert puts the dataset name, token and data in a transport entity and serializes it
 * with Gson. It then encrypts that JSON with RSA, using the token decoded from Base64 as the
 * public key, and Base64-encodes the ciphertext. Finally it posts the ciphertext, with the token
 * beside it, to the matching endpoint. A call succeeds only when the reply's code is 200.
 */
package com.galrotix.aus.datain.sdk;

import com.google.gson.Gson;
import com.galrotix.aus.common.configuration.Configuration;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.log.LogUtil;
import com.galrotix.aus.common.model.ResultBean;
import com.galrotix.aus.common.tool.RSACoder;
import com.galrotix.aus.datain.transport.model.BulkInsertByDocumentEntity;
import com.galrotix.aus.datain.transport.model.BulkInsertEntity;
import com.galrotix.aus.datain.transport.model.BulkInsertEntityWithID;
import com.galrotix.aus.datain.transport.model.EncodedEntity;
import com.galrotix.aus.datain.transport.model.EncodedEntityWithDocument;
import com.galrotix.aus.datain.transport.model.EncodedEntityWithID;
import com.galrotix.aus.datain.transport.model.InsertEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWriter implements AutoCloseable{

	private final static Logger log = LoggerFactory.getLogger(DataWriter.class);

	private Gson gson = new Gson();

	private DataServiceClient client = null;

	/**
	 * Set by login(); every insert and logout() refuses to run while it is null. It also serves as
	 * the Base64 form of the encryption key.
	 */
	private String token = null;

	/**
	 * Ends in a slash so that the relative paths in TransportRestAPI can be appended directly; for
	 * port 20001 it ends in :20001/.
	 */
	private final String BASE_URL;

	/**
	 * Constructor
	 */
	public DataWriter(Configuration conf){
		client = new DataServiceClient();
		String host = (String)conf.get("datain.transport.host", "0.0.0.0");
		int port = (Integer)conf.get("datain.transport.port", 20001);
		BASE_URL = "http://" + host + ":" + port + "/";
	}

	/**
	 * Constructor
	 */
	public DataWriter(String host, int port){
		client = new DataServiceClient();
		BASE_URL = "http://" + host + ":" + port + "/";
	}

	/**
	 * Log in
	 */
	public boolean login(String userName, String password){
		Map<String,String> params = new HashMap<>(2);
		params.put("userName",userName);
		params.put("password",password);
		// The credentials travel as query parameters of a GET. A null result or any code other
		// than 200 leaves token unchanged and returns false.
		ResultBean<?> rz = client.get(BASE_URL+ TransportRestAPI.LOGIN_URL,params,null);
		if(rz ==null || rz.getCode() != 200){
			log.error("WRONG userName or password.");
			return false;
		}
		// The reply's data is taken as the token string, so any other type fails this cast.
		token = (String) rz.getData();
		return true;
	}

	/**
	 * Insert a tuple with ID
	 */
	public boolean insert(String datasetName, String id, Map<String, ?> source){
		if(token == null){
			log.error("login firstly!");
			return false;
		}

		InsertEntity entity = new InsertEntity();
		entity.setDatasetName(datasetName);
		entity.setToken(token);
		entity.setId(id);
		entity.setData(source);
		String json = gson.toJson(entity);
		System.out.println(json);

		String encodedJson = null;
		try {
			// The token is Base64-decoded into the public key bytes for RSACoder. The ciphertext
			// is Base64-encoded so that it can travel as a JSON string. Any encryption error
			// aborts the insert and returns false.
			encodedJson = Base64.encodeBase64String(RSACoder.encryptByPublicKey(json.getBytes(),Base64.decodeBase64(token)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// The outer entity carries the token unencrypted beside the ciphertext.
		EncodedEntity encodedEntity = new EncodedEntity();
		encodedEntity.setData(encodedJson);
		encodedEntity.setToken(token);
		json = gson.toJson(encodedEntity);

		ResultBean<?> rz = client.post(BASE_URL+TransportRestAPI.INSERT_URL, json,null);

		// Only code 200 counts as success; a null result and the -1 code from a failed request
		// both fall through to false.
		if(rz != null && rz.getCode() == 200){
			log.debug("Insert a tuple successfully!");
			return true;
		}

		log.error("Insert Failed");
		return false;
	}

	/**
	 * Insert a tuple
	 */
	public boolean insert(String datasetName, Map<String, ?> source){
		if(token == null){
			log.error("login firstly!");
			return false;
		}

		InsertEntity entity = new InsertEntity();
		entity.setDatasetName(datasetName);
		entity.setToken(token);
		// Unlike the overload above, this one sets no id on the entity.
		entity.setData(source);
		String json = gson.toJson(entity);
		System.out.println(json);

		String encodedJson = null;
		try {
			encodedJson = Base64.encodeBase64String(RSACoder.encryptByPublicKey(json.getBytes(),Base64.decodeBase64(token)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		EncodedEntity encodedEntity = new EncodedEntity();
		encodedEntity.setData(encodedJson);
		encodedEntity.setToken(token);
		json = gson.toJson(encodedEntity);

		ResultBean<?> rz = client.post(BASE_URL+TransportRestAPI.INSERT_URL, json,null);

		if(rz != null && rz.getCode() == 200){
			log.debug("Insert a tuple successfully!");
			return true;
		}

		log.error("Insert Failed");
		return false;
	}

	/**
	 * Insert tuples
	 */
	public boolean bulkInsert(String datasetName, List<Map<String, ?>> data){
		if(token == null){
			log.error("login firstly!");
			return false;
		}

		BulkInsertEntity entity = new BulkInsertEntity();
		entity.setDatasetName(datasetName);
		entity.setToken(token);
		entity.setData(data);
		// The whole list is serialized into one JSON string and encrypted in a single call.
		String json = gson.toJson(entity);

		String encodedJson = null;
		try {
			encodedJson = Base64.encodeBase64String(RSACoder.encryptByPublicKey(json.getBytes(),Base64.decodeBase64(token)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		EncodedEntity encodedEntity = new EncodedEntity();
		encodedEntity.setData(encodedJson);
		encodedEntity.setToken(token);
		json = gson.toJson(encodedEntity);

		ResultBean rz = client.post(BASE_URL+TransportRestAPI.BULK_INSERT_URL,json,null);

		if(rz != null && rz.getCode() == 200){
			log.debug("Insert tuples successfully!");
			return true;
		}

		log.error("Insert Failed");
		return false;
	}

	/**
	 * Insert tuples with documents
	 */
	public boolean bulkInsert(String datasetName, Document[] data){
		if(token == null){
			log.error("login firstly!");
			return false;
		}

		BulkInsertByDocumentEntity entity = new BulkInsertByDocumentEntity();
		entity.setDatasetName(datasetName);
		entity.setToken(token);
		// Arrays.asList wraps the caller's array without copying it, so Gson serializes that array
		// as it stands.
		entity.setData(Arrays.asList(data));
		String json = gson.toJson(entity);

		String encodedJson = null;
		try {
			encodedJson = Base64.encodeBase64String(RSACoder.encryptByPublicKey(json.getBytes(),Base64.decodeBase64(token)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		EncodedEntityWithDocument encodedEntity = new EncodedEntityWithDocument();
		encodedEntity.setData(encodedJson);
		encodedEntity.setToken(token);
		json = gson.toJson(encodedEntity);

		ResultBean rz = client.post(BASE_URL+TransportRestAPI.BULK_INSERT_BY_DOCUMENTS_URL,json,null);

		if(rz != null && rz.getCode() == 200){
			log.debug("Insert tuples successfully!");
			return true;
		}

		log.error("Insert Failed");
		return false;
	}

	/**
	 * Insert tuples with IDs
	 */
	public boolean bulkInsert(String datasetName, Map<String,Map<String, ?>> data){
		if(token == null){
			log.error("login firstly!");
			return false;
		}

		BulkInsertEntityWithID entity = new BulkInsertEntityWithID();
		entity.setDatasetName(datasetName);
		entity.setToken(token);
		entity.setData(data);
		// The map is serialized as a JSON object whose keys map to the records' field objects.
		String json = gson.toJson(entity);

		String encodedJson = null;
		try {
			encodedJson = Base64.encodeBase64String(RSACoder.encryptByPublicKey(json.getBytes(),Base64.decodeBase64(token)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		EncodedEntityWithID encodedEntity = new EncodedEntityWithID();
		encodedEntity.setData(encodedJson);
		encodedEntity.setToken(token);
		json = gson.toJson(encodedEntity);

		ResultBean rz = client.post(BASE_URL+TransportRestAPI.BULK_INSERT_WITH_ID_URL,json,null);

		if(rz != null && rz.getCode() == 200){
			log.debug("Insert tuples successfully!");
			return true;
		}

		log.error("Insert Failed");
		return false;
	}

	/**
	 * Log out
	 */
	public void logout(){
		if(token == null){
			log.error("login firstly!");
			return;
		}

		Map<String,String> params = new HashMap<>(1);
		// The token is sent as a query parameter, and it is not cleared afterwards, whatever the
		// reply.
		params.put("token",token);
		ResultBean<?> rz = client.get(BASE_URL+ TransportRestAPI.LOGOUT_URL,params,null);
		if(rz != null && rz.getCode() == 200){
			log.info("Logout out.");
		} else {
			log.error("Logout failed");
		}
	}

	@Override
	public void close() throws IOException {
		// DataServiceClient.close() catches its own IOException, so this body never throws the
		// checked exception that the signature declares.
		client.close();
	}

	public static void main(String[] args){
		try {
			// Sends log4j output to standard out at INFO; a failure here is ignored so the demo
			// still runs.
			PropertyConfigurator.configure(LogUtil.getStdoutProperties(Level.INFO));
		}
		catch (Exception ignored) {
		}

		// try-with-resources calls close() on the way out, even after an exception.
		try(DataWriter dataWriter = new DataWriter("localhost",20001)) {
			dataWriter.login("admin", "admin");

			HashMap<String, Object> data = new HashMap<>();
			data.put("username","demo user");
			data.put("registerTime","2017-01-02 12:00:");

			HashMap<String, Object> data2 = new HashMap<>();
			data2.put("username","demo user2");
			data2.put("registerTime","2017-01-02 12:00:0");

			Gson gson = new Gson();
			Document document = new Document("stategridtest", "stategridtest", gson.toJson(data));
			Document document2 = new Document("stategridtest", "stategridtest", gson.toJson(data));
			Document[] toInsert = new Document[2];
			toInsert[0] = document;
			toInsert[1] = document2;

			List<Map<String, ?>> list = new ArrayList<>();
			list.add(data);
			list.add(data2);

			Map<String,Map<String, ?>> map = new HashMap<>();
			map.put("3",data);
			map.put("4",data);
			// Sends the two maps as one batch through the list overload.
			dataWriter.bulkInsert("stategridtest",list);

			dataWriter.logout();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
