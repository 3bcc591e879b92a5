/*
 * Static helpers that run Elasticsearch transport-client requests for index, template and alias
 * administration, single-document CRUD and bulk indexing. Nearly every method sends one request,
 * blocks on the result with get() or actionGet(), and returns the acknowledgement, id or document.
 * Failures are logged and rethrown as DataOperationException, or as DataExistException,
 * DataNotExistException or AusException, each carrying an ErrorCode and the affected index.
 * Document supplies index, type, id and a JSON source string. Bulk writes go through a one-off
 * BulkProcessor, a caller-owned processor from getBulkProcessor that must end with
 * closeBulkProcessor, or a single BulkRequest in bulk.
 */
package com.galrotix.aus.common.elastic;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataExistException;
import com.galrotix.aus.common.exception.DataNotExistException;
import com.galrotix.aus.common.exception.DataOperationException;
import com.galrotix.aus.common.exception.DataOperationException.OP;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.DatasetStatistics;
import com.galrotix.aus.common.tool.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesResponse;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesResponse;
import org.elasticsearch.action.admin.indices.close.CloseIndexResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.admin.indices.open.OpenIndexResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateResponse;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetRequestBuilder;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.client.Requests;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.cluster.metadata.IndexTemplateMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.indices.IndexClosedException;
import org.elasticsearch.index.engine.DocumentMissingException;
import org.elasticsearch.index.engine.VersionConflictEngineException;
import org.elasticsearch.rest.RestStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientAccessUtil {

	private static final Logger log = LoggerFactory .getLogger(ClientAccessUtil.class);
	
	/**
	 * One Gson instance shared by all callers; with HTML escaping disabled, characters such as < >
	 * & = are written as-is instead of as unicode escapes.
	 */
	public static Gson gson=new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * Private so that the class is used only through its static methods.
	 */
	private ClientAccessUtil() {
		
	}

	/**
	 * Reads every concrete index name from cluster state metadata, which lists real indices and
	 * not alias names. With isTemplate true, only names for which TextUtil.checkReg accepts the
	 * pattern ^templateName_.* are kept. templateName goes into the pattern unescaped, so any
	 * regex characters in it act as regex.
	 */
	public static String[] listIndices(Client client, boolean isTemplate, String templateName) {

		String[] indeicesName = client.admin().cluster().prepareState().execute().actionGet().getState().getMetaData()
				.getConcreteAllIndices();

		List<String> indeicesList = new ArrayList<>();
		String reg = "^" + templateName + "_.*";
		for (String index : indeicesName) {
			if (isTemplate) {
				if (TextUtil.checkReg(reg, index)) {
					indeicesList.add(index);
				}
			}
		}
		// When isTemplate is false the loop above adds nothing, and the full cluster list is
		// returned unfiltered.
		if (isTemplate) {
			return indeicesList.toArray(new String[indeicesList.size()]);
		} else {
			return indeicesName;
		}
	}

	/**
	 * Closes the index and returns the master's acknowledgement. Any failure, not only a missing
	 * index, is reported as INDEX_NOT_FOUND with OP.OFFLINE.
	 */
	public static boolean offlineIndex(Client client, String indexName) throws DataOperationException {
		try {
			CloseIndexResponse response = client.admin().indices().prepareClose(indexName).get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.INDEX_NOT_FOUND, indexName, OP.OFFLINE);
		}
	}

	/**
	 * Reopens a closed index. As in offlineIndex, every failure is mapped to INDEX_NOT_FOUND, here
	 * with OP.ONLINE.
	 */
	public static boolean onlineIndex(Client client, String indexName) throws AusException {
		try {
			OpenIndexResponse response = client.admin().indices().prepareOpen(indexName).get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.INDEX_NOT_FOUND, indexName, OP.ONLINE);
		}
	}
	
	/**
	 * Returns document count and store size for the given indices together. With no names it
	 * returns zeros without contacting the cluster, and a missing or closed index also yields
	 * zeros instead of an error.
	 */
	public static DatasetStatistics getIndexCount(Client client, String... indexName) throws DataOperationException {
		if (indexName.length == 0) {
			return new DatasetStatistics(0, 0);
		}

		try {
			IndicesStatsResponse indicesStatsResponse = client.admin().indices().prepareStats(indexName)
					.all().execute().actionGet();

			// Primaries only, so replicas do not multiply the figures: two indices holding 100 and
			// 50 primary documents give a count of 150 whatever the replica setting.
			long count = indicesStatsResponse.getPrimaries().getDocs().getCount();
			long size = indicesStatsResponse.getPrimaries().getStore().getSizeInBytes();
			return new DatasetStatistics(count, size);
		} catch (IndexNotFoundException | IndexClosedException e) {
			return new DatasetStatistics(0, 0);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, "", OP.QUERY);
		}
	}

	/**
	 * Counts data nodes only, so nodes that hold no data are left out of the number.
	 */
	public static int getClusterNodesNum(Client client) throws DataOperationException {
		try {
			ClusterHealthResponse health = client.admin().cluster().prepareHealth().get();
			return health.getNumberOfDataNodes();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, "", OP.QUERY);
		}
	}

	/**
	 * Without force, an existing template with this name is left untouched and true is returned
	 * without comparing its contents. With force, the put replaces it. The template matches index
	 * names templateName_* and sends its mapping under a type named templateName: for "user",
	 * indices such as "user_a" get the "user" mapping.
	 */
	public static boolean createTemplate(Client client, String templateName, Settings.Builder settings,
			String templateSource, boolean force) throws DataOperationException {
		try {
			// 判断模板是否存在
			if (!force) {
				// A non-empty list from the get-templates call is taken to mean the template
				// already exists.
				GetIndexTemplatesResponse getRes = client.admin().indices().prepareGetTemplates(templateName).get();
				List<IndexTemplateMetaData> indexTemplateMetaData = getRes.getIndexTemplates();
				if (indexTemplateMetaData.size() > 0) {
					log.warn("template already exist.");
					// As in the String variant, an existing template is kept and reported as success.
					return true;
				}
			}
			PutIndexTemplateResponse response = client.admin().indices().preparePutTemplate(templateName)
					.setSettings(settings).addMapping(templateName, templateSource, XContentType.JSON)
					.setTemplate(templateName + "_*").get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, templateName, OP.CREATE);
		}
	}
	
	/**
	 * The builder is serialized to JSON while the request is built, so its objects must already be
	 * closed when it is passed in.
	 */
	public static boolean createTemplate(Client client, String templateName, XContentBuilder  settings,
			String templateSource, boolean force) throws DataOperationException {
		try {
			// 判断模板是否存在
			if (!force) {
				GetIndexTemplatesResponse getRes = client.admin().indices().prepareGetTemplates(templateName).get();
				List<IndexTemplateMetaData> indexTemplateMetaData = getRes.getIndexTemplates();
				if (indexTemplateMetaData.size() > 0) {
					log.warn("template already exist.");
					// As in the String variant, an existing template is kept and reported as success.
					return true;
				}
			}
			// Same as the Settings.Builder variant, except that the settings come from an
			// XContentBuilder.
			PutIndexTemplateResponse response = client.admin().indices().preparePutTemplate(templateName)
					.setSettings(settings.string(), XContentType.JSON).addMapping(templateName, templateSource, XContentType.JSON)
					.setTemplate(templateName + "_*").get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, templateName, OP.CREATE);
		}
	}
	
	/**
	 * Idempotent: a template that does not exist yields true with a warning. The existence check
	 * and the delete are separate requests, so a template removed by someone else in between makes
	 * the delete fail, and that failure becomes a DataOperationException.
	 */
	public static boolean deleteTemplate(Client client, String templateName) throws DataOperationException {
		try {
			GetIndexTemplatesResponse getRes = client.admin().indices().prepareGetTemplates(templateName).get();
			List<IndexTemplateMetaData> list = getRes.getIndexTemplates();
			if (list == null || list.size() <= 0) {
				log.warn("tempalte {} not exist. need not to delete", templateName);
				return true;
			}
			DeleteIndexTemplateResponse response = client.admin().indices().prepareDeleteTemplate(templateName).get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, templateName, OP.DELETE);
		}
	}

	/**
	 * templateSource is the whole template body. Unlike the other two variants, no index pattern
	 * or mapping type is added here, so the body must supply its own pattern.
	 */
	public static boolean createTemplate(Client client, String templateName, String templateSource, boolean force)
			throws DataOperationException {
		try {
			// 判断模板是否存在
			if (!force) {
				GetIndexTemplatesResponse getRes = client.admin().indices().prepareGetTemplates(templateName).get();
				List<IndexTemplateMetaData> indexTemplateMetaData = getRes.getIndexTemplates();
				if (indexTemplateMetaData.size() > 0) {
					log.warn("template already exist.");
					return true;
				}
			}
			PutIndexTemplateResponse response = client.admin().indices().preparePutTemplate(templateName)
					.setSource(templateSource).get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, templateName, OP.CREATE);
		}
	}

	/**
	 * Returns the cluster's answer directly. Any failure of the request, as opposed to a "false"
	 * answer, becomes a DataOperationException with OP.EXIST.
	 */
	public static boolean isIndexExists(Client client, String index) throws DataOperationException {
		try {
			IndicesExistsResponse response = client.admin().indices().prepareExists(index).get();
			return response.isExists();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, index, OP.EXIST);
		}
	}
	
	/**
	 * Exists when the get-templates call returns at least one entry for the name.
	 */
	public static boolean isTemplateExists(Client client, String templateName) throws DataOperationException {
		try {
			int count = 0;
			GetIndexTemplatesResponse getRes = client.admin().indices().prepareGetTemplates(templateName).get();
			count = getRes.getIndexTemplates().size();
			if (count <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, templateName, OP.EXIST);
		}
	}

	/**
	 * 创建索引
	 * 
	 * @param index
	 *            索引名称
	 * @param indexFullyDescriptor
	 * @return 成功返回true,否则false
	 */
	@SuppressWarnings("unchecked")
	public static boolean createIndex(Client client, String index, String indexFullyDescriptor)
			throws DataOperationException {
		// indexFullyDescriptor is the complete JSON create body, for example settings and mappings
		// together, passed as-is. Any failure, including an index that already exists, surfaces as
		// DataOperationException.
		try {
			CreateIndexRequest request = Requests.createIndexRequest(index)
					.source(indexFullyDescriptor, XContentType.JSON);
			CreateIndexResponse response = client.admin().indices().create(request).get();
			return response.isAcknowledged();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, index, OP.CREATE);
		}
	}
	
	/**
	 * The single mapping is registered under a type named after the index, so index "orders" gets
	 * type "orders". updateMappings uses the same index-name convention, and so does the Map
	 * insert when it is given no type.
	 */
	public static boolean createIndex(Client client, String index, Settings.Builder  settings, String mappings)
			throws DataOperationException {
		try {
			CreateIndexResponse response = client.admin().indices().prepareCreate(index)
					.setSettings(settings)
					.addMapping(index, mappings, XContentType.JSON)
					.get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, index, OP.CREATE);
		}
	}
	
	/**
	 * 创建索引
	 * 
	 * @param index
	 * @param settings
	 * @param mappings
	 * @return
	 * @throws DataOperationException
	 */
	public static boolean createIndex(Client client, String index, XContentBuilder   settings, String mappings)
			throws DataOperationException {
		// Same as the Settings.Builder overload: one mapping whose type name is the index name.
		try {
			CreateIndexResponse response = client.admin().indices().prepareCreate(index)
					.setSettings(settings)
					.addMapping(index, mappings, XContentType.JSON)
					.get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, index, OP.CREATE);
		}
	}

	/**
	 * sample: Map<String, String> source = new HashMap<>(); source.put("index.number_of_replicas", "1");
	 * 
	 * @param client
	 * @param indexName
	 * @param settings
	 * @return
	 * @throws DataOperationException
	 */
	public static boolean updateSettings(Client client, String indexName, Settings.Builder settings)
			throws DataOperationException {
		// Only dynamic settings such as the replica count can be changed on an open index. Static
		// settings generally need the index closed first, which offlineIndex and onlineIndex
		// provide.
		try {
			UpdateSettingsResponse response = client.admin().indices().prepareUpdateSettings(indexName)
					.setSettings(settings).get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexName, OP.UPDATE);
		}
	}

	/**
	 * Same update with the settings given as a map. Failures are logged only at debug level, as
	 * the cause code, before being wrapped.
	 */
	public static boolean updateSettings(Client client, String indexName, Map<String, Object> settings)
			throws DataOperationException {
		try {
			UpdateSettingsResponse response = client.admin().indices().prepareUpdateSettings(indexName)
					.setSettings(settings).get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexName, OP.UPDATE);

		}
	}

	/**
	 * Fetches the settings of indexName and then its mappings for the given type. The method
	 * returns nothing to the caller, and a failure of either request becomes a
	 * DataOperationException with OP.QUERY.
	 */
	public static void getSettingsAndMappings(Client client, String indexName, String type)
			throws DataOperationException {
		try {
			ImmutableOpenMap<String, Settings> setttingMap = client.admin().indices().prepareGetSettings(indexName)
					.get().getIndexToSettings();
			Iterator<?> iter = setttingMap.iterator();
			while (iter.hasNext()) {
				ObjectObjectCursor<?, ?> entry = (ObjectObjectCursor<?, ?>) iter.next();
				Settings s = (Settings) entry.value;
				Map<String, String> hm = s.getAsMap();

				Iterator<?> iterhm = hm.entrySet().iterator();
				while (iterhm.hasNext()) {
					Map.Entry entry0 = (Map.Entry) iterhm.next();
					String key = (String) entry0.getKey();
					String value = (String) entry0.getValue();

				}
			}

			GetMappingsResponse responseMap = client.admin().indices().prepareGetMappings(indexName).setTypes(type).get();

			ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> mappingMap = responseMap.mappings();
			Iterator<?> iter1 = mappingMap.iterator();
			while (iter1.hasNext()) {
				ObjectObjectCursor<?, ?> entry1 = (ObjectObjectCursor<?, ?>) iter1.next();
				String mappingKey = (String) entry1.key;
				ImmutableOpenMap<String, MappingMetaData> maps = (ImmutableOpenMap<String, MappingMetaData>) entry1.value;
				Iterator<?> iter2 = maps.iterator();
				while (iter2.hasNext()) {
					ObjectObjectCursor<?, ?> entry2 = (ObjectObjectCursor<?, ?>) iter2.next();
					MappingMetaData value = (MappingMetaData) entry2.value;
					Map<String, Object> map = value.getSourceAsMap();

					Iterator<?> iter3 = map.entrySet().iterator();
					while (iter3.hasNext()) {
						Map.Entry entry = (Map.Entry) iter3.next();
						String key = (String) entry.getKey();
						Object defintion = entry.getValue();
					}

					value.source();

				}

			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexName, OP.QUERY);

		}
	}

	/**
	 * Puts the mapping source on the type named after the index, which matches how createIndex
	 * with settings and mappings registers it.
	 */
	@SuppressWarnings("unchecked")
	public static boolean updateMappings(Client client, String indexName, String source) throws DataOperationException {

		try {
			PutMappingResponse response = client.admin().indices().preparePutMapping(indexName).setType(indexName)
					.setSource(source, XContentType.JSON).get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexName, OP.UPDATE);
		}
	}

	/**
	 * Deletes the index and returns the acknowledgement. A missing index is raised as AusException
	 * with INDEX_NOT_FOUND, and every other failure as DataOperationException.
	 */
	public static boolean deleteIndex(Client client, String index) throws AusException {
		try {
			DeleteIndexRequest request = Requests.deleteIndexRequest(index);
			DeleteIndexResponse response = client.admin().indices().delete(request).get();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			// delete(request).get() is a plain Future.get, so the server error comes back wrapped.
			// Its class name appears in the wrapper's message, which is why the text is matched
			// here instead of using instanceof.
			if (e.getMessage().contains("IndexNotFoundException")) {
				throw new AusException(ErrorCode.INDEX_NOT_FOUND, index, OP.DELETE);
			} else {
				throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, index, OP.DELETE);
			}
		}
	}

	/**
	 * insert a document; fails if a document with the given id already exists
	 * 
	 * @param client
	 * @param doc
	 * @return
	 * @throws AusException
	 */
	public static String insert(Client client, Document doc) throws AusException {

		// doc.getSource() is sent as JSON text. With an id the result equals that id, and without
		// one it is the id Elasticsearch generated.
		try {

			IndexResponse response = null;

			// With an id, a get runs first so that an existing document raises DataExistException
			// instead of being overwritten, and the write is a create, so one written in between
			// fails as well. Without an id Elasticsearch generates one, which is what the method
			// returns.
			if (doc.getId() != null) {
				GetResponse getResponse = client.prepareGet(doc.getIndex(), doc.getType(), doc.getId()).get();
				if (getResponse.isExists()) {
					throw new DataExistException(ErrorCode.DATA_EXIST_EXCEPTION,
							doc.getIndex() + "." + doc.getType());
				}
				response = client.prepareIndex(doc.getIndex(), doc.getType(), doc.getId()).setCreate(true)
						.setSource(doc.getSource(), XContentType.JSON).get();
			} else {
				response = client.prepareIndex(doc.getIndex(), doc.getType()).setSource(doc.getSource(), XContentType.JSON).get();
			}
			return response.getId();
		} catch (Exception e) {
			log.error(AusException.getCausedCode(e));
			// The DataExistException thrown inside the try lands in this same catch, so it is
			// rethrown as a new DataExistException, as is the version conflict of a refused create.
			// Every other failure becomes DataOperationException.
			if (e instanceof DataExistException || e instanceof VersionConflictEngineException) {
				throw new DataExistException(ErrorCode.DATA_EXIST_EXCEPTION, doc.getIndex() + "." + doc.getType());
			} else {
				throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, doc.getIndex(), OP.INSERT);
			}
		}
	}
	
	/**
	 * Unlike the Document variant, a given id overwrites any existing document, because there is
	 * no existence check and no create flag. A null type falls back to the index name, and a null
	 * id lets Elasticsearch generate one, which is returned.
	 */
	public static String insert(Client client,String indexName,String type, String id, Map<String,?> data) throws AusException {

		try {

			IndexResponse response = null;

			if(type==null) {
			type=indexName;
			}
			if (id != null) {
				response = client.prepareIndex(indexName, type, id).setSource(data).get();
			} else {
				response = client.prepareIndex(indexName, type).setSource(data).get();
			}
			return response.getId();
		} catch (Exception e) {
			 e.printStackTrace();
			log.error(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexName, OP.INSERT);
		}
	}

	/**
	 * insert data (index, type, id)
	 * 
	 * @param client
	 * @param doc
	 * @return
	 * @throws DataOperationException
	 */

	public static String upsert(Client client, Document doc) throws DataOperationException {
		// With an id, the source is merged into the stored document when one exists, and otherwise
		// written whole as a new one. For example, stored {"a":1,"b":2} plus source {"b":3} gives
		// {"a":1,"b":3}, and if nothing is stored it gives {"b":3}. Without an id nothing is
		// written and null is returned.
		String docID = null;
		try {

			if (doc.getId() != null) {
				IndexRequest indexRequest = new IndexRequest(doc.getIndex(), doc.getType(), doc.getId())
						.source(doc.getSource(), XContentType.JSON);

				UpdateRequest updateRequest = new UpdateRequest(doc.getIndex(), doc.getType(), doc.getId())
						.doc(doc.getSource(), XContentType.JSON).upsert(indexRequest);
				// client.update(...).get() is a Future.get, so errors arrive wrapped. All of them
				// end as DataOperationException with OP.UPSERT regardless.
				UpdateResponse response = client.update(updateRequest).get();
				docID = response.getId();
				log.debug("Created id {}", docID);
			} else {
				log.warn("doc id is null, for safe will not insert it ");
			}

			return docID;
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, doc.getIndex(), OP.UPSERT);

		}
	}

	/**
	 * insert data (index, type, id)
	 * 
	 * @param client
	 * @param data
	 * @return
	 * @throws DataOperationException
	 */

	public static int bulkInsert(Client client, List<Document> data) throws DataOperationException {
		// A private processor is built, filled, flushed and closed within this call. The value
		// returned is data.size(), so it counts null entries and items that the listener later
		// reports as failed.
		int sucess = data.size();
		// Holds the index of the last document added, so an error report names the index reached
		// so far.
		String indexname = "";
		BulkProcessor bulkProcessor = null;
		try {

			// A bulk is sent after 15000 actions, 1 GB of data or 5 seconds, whichever comes
			// first. One concurrent request lets one bulk be in flight while the next fills.
			bulkProcessor = BulkProcessor.builder(client, new BulkProcessor.Listener() {
				@Override
				public void beforeBulk(long executionId, BulkRequest request) {
					log.debug("Going to execute new bulk composed of {} actions", request.numberOfActions());
				}

				@Override
				public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
					// Item-level failures are only logged with the size of the bulk. They never
					// reach the caller, whose count has already been fixed.
					if (response.hasFailures()) {
						log.warn("bulk insert {} error", request.numberOfActions());
					}
				}

				@Override
				public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
					log.warn("Error executing bulk", failure);
				}
			}).setBulkActions(15000).setBulkSize(new ByteSizeValue(1, ByteSizeUnit.GB))
					.setFlushInterval(TimeValue.timeValueSeconds(5)).setConcurrentRequests(1).build();

			for (Document doc : data) {
				if (doc != null) {
					indexname = doc.getIndex();
					if (doc.getId() != null) {
						bulkProcessor.add(
								new IndexRequest(doc.getIndex(), doc.getType(), doc.getId()).source(doc.getSource(), XContentType.JSON));
					} else {
						bulkProcessor.add(new IndexRequest(doc.getIndex(), doc.getType()).source(doc.getSource(), XContentType.JSON));
					}

				}
			}

			// flush sends what is still buffered. awaitClose then waits up to 10 minutes for
			// in-flight bulks and reports whether they finished in time, a result this method does
			// not use.
			bulkProcessor.flush();
			bulkProcessor.awaitClose(10, TimeUnit.MINUTES);
			return sucess;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The processor is closed before the error is rethrown, so it does not stay open after
			// a failed call.
			if (bulkProcessor != null) {
				bulkProcessor.close();
			}
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexname, OP.BULK_INSERT);
		}
	}
	
	
	/**
	 * Adds the documents to a processor owned by the caller. flush hands the buffered batch over,
	 * and with concurrent requests above zero that happens asynchronously, so a return here does
	 * not mean the data is stored. An empty list sends nothing and returns 0.
	 */
	public static int bulkInsert(BulkProcessor bulkProcessor, List<Document> data) throws DataOperationException {
		int sucess = data.size();
		if (data.size() > 0) {
			// The error report uses the first document's index, or "" when that entry is null.
			String indexname = data.get(0) == null ? "" : data.get(0).getIndex();

			try {
				for (Document doc : data) {
					if (doc != null) {
						if (doc.getId() != null) {
							bulkProcessor.add(
									new IndexRequest(doc.getIndex(), doc.getType(), doc.getId()).source(doc.getSource(), XContentType.JSON));
						} else {
							bulkProcessor.add(new IndexRequest(doc.getIndex(), doc.getType()).source(doc.getSource(), XContentType.JSON));
						}

					}
				}
				bulkProcessor.flush();

			} catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexname, OP.BULK_INSERT);
			}
		}
		return sucess;
	}
	
	
	/**
	 * Builds a processor that sends a bulk once bulkActionSize actions or bulkByteSizeMB megabytes
	 * are buffered, or flushIntervalSeconds have passed. concurrentRequest 0 makes each bulk run
	 * synchronously in the calling thread. The caller owns the result and should finish with
	 * closeBulkProcessor so that buffered items are sent.
	 */
	public static BulkProcessor getBulkProcessor(Client client, int bulkActionSize, int bulkByteSizeMB,
		int flushIntervalSeconds, int concurrentRequest) {
		return BulkProcessor.builder(client, new BulkProcessor.Listener() {
			@Override
			public void beforeBulk(long executionId, BulkRequest request) {
				log.debug("Going to execute new bulk composed of {} actions", request.numberOfActions());
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
				if (response.hasFailures()) {
					log.warn("bulk insert {} error", request.numberOfActions());
				}
			}

			@Override
			public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
				log.warn("Error bulk insert ", failure);
			}
		}).setBulkActions(bulkActionSize).setBulkSize(new ByteSizeValue(bulkByteSizeMB, ByteSizeUnit.MB))
				.setFlushInterval(TimeValue.timeValueSeconds(flushIntervalSeconds)).setConcurrentRequests(concurrentRequest).build();
	}

	/**
	 * Each map key becomes a document id and its value the source, all in one index and type. The
	 * returned count is the number of entries, and flush sends them without waiting for the
	 * outcome.
	 */
	public static int bulkInsert(BulkProcessor bulkProcessor, String indexName, String typeName,
			Map<String, Map<String, ?>> data) throws DataOperationException {
		try {
			int sucess = data.size();
			data.forEach((id,source)->{
				bulkProcessor.add(new IndexRequest(indexName, typeName, id).source(source));
			});
			bulkProcessor.flush();
			return sucess;
		} catch (Exception e) {
			log.error(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexName, OP.BULK_INSERT);
		}
	}
	
	
	/**
	 * Adds one document and flushes at once, so every call sends whatever is buffered, including
	 * this document, as a bulk.
	 */
	public static int bulkInsert(BulkProcessor bulkProcessor, String indexName,String id, String typeName,
			Map<String,?> data) throws DataOperationException {
		try {
			int sucess = 1;
			bulkProcessor.add(new IndexRequest(indexName, typeName, id).source(data));
			
			bulkProcessor.flush();
			return sucess;
		} catch (Exception e) {
			log.error(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexName, OP.BULK_INSERT);
		}
	}
	
	/**
	 * Flushes and waits up to 10 minutes for outstanding bulks. Errors are only logged, so callers
	 * cannot tell whether everything was sent.
	 */
	public static void closeBulkProcessor(BulkProcessor bulkProcessor) {
		try {
			bulkProcessor.flush();
			bulkProcessor.awaitClose(10, TimeUnit.MINUTES);
		} catch (Exception e) {
			log.error(AusException.getCausedCode(e));
		}
	}

	/**
	 * Sends all documents in a single synchronous bulk request, with no splitting by count or
	 * size. A null entry causes an exception and the whole call fails before anything is sent.
	 */
	public static void bulk(Client client, List<Document> data) throws DataOperationException {
		String indexname = "";
		try {

			BulkRequestBuilder bulkRequest = client.prepareBulk();

			for (Document doc : data) {
				indexname = doc.getIndex();
				if (doc.getId() != null) {

					bulkRequest.add(new IndexRequest(doc.getIndex(), doc.getType(), doc.getId()).source(doc.getSource(), XContentType.JSON));
				} else {
					bulkRequest.add(new IndexRequest(doc.getIndex(), doc.getType()).source(doc.getSource(), XContentType.JSON));
				}
			}

			// A failure of the whole request raises an exception, and so does a failed item, after
			// the other items have been written.
			BulkResponse bulkResponse = bulkRequest.get();
			if (bulkResponse.hasFailures()) {
				BulkItemResponse[] responses = bulkResponse.getItems();

				// Only the first failed item is raised, and the error carries that item's index.
				// The messages of later failures are not reported.
				for (int i = 0; i < responses.length; i++) {
					BulkItemResponse response = responses[i];
					if (response.isFailed()) {
						indexname = response.getIndex();
						throw new Exception(response.getFailureMessage());
					}
				}

			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, indexname, OP.BULK_INSERT);
		}
	}

	public static void updateNested(Client client, Document doc) {
	}

	// retries the update while version conflicts occur, at most cnt times
	private static boolean processUpdateConflict(Client client, Document doc, int cnt) throws AusException {
		// Each conflicting attempt lowers cnt by one, and cnt reaching 0 returns false without
		// another request. Called from update with 5: the first attempt there plus five here gives
		// six tries in total before false is returned.
		if (cnt > 0) {
			try {
				client.prepareUpdate(doc.getIndex(), doc.getType(), doc.getId()).setDoc(doc.getSource(), XContentType.JSON).get();
				return true;
			} catch (Exception e) {
				log.debug(AusException.getCausedCode(e));
				if (e instanceof VersionConflictEngineException) {				
					cnt--;
					return processUpdateConflict(client, doc, cnt);
				} else if (e instanceof DocumentMissingException) {
					throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION,
							doc.getIndex() + "." + doc.getType());
				} else {
					throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, doc.getIndex(), OP.UPDATE);
				}
			}		
		}
		return false;
	}

	/**
	 * Merges the source into the stored document. A missing document raises DataNotExistException,
	 * and a version conflict is retried through processUpdateConflict, which returns false if
	 * every retry also conflicts.
	 */
	public static boolean update(Client client, Document doc) throws AusException {
		try {

			client.prepareUpdate(doc.getIndex(), doc.getType(), doc.getId()).setDoc(doc.getSource(), XContentType.JSON).get();
			return true;
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			if (e instanceof VersionConflictEngineException) {				
				return processUpdateConflict(client, doc, 5);
			} else if (e instanceof DocumentMissingException) {
				throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION,
						doc.getIndex() + "." + doc.getType());
			} else {
				throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, doc.getIndex(), OP.UPDATE);
			}
		}
	}

	/**
	 * Returns a new Document that holds the source as it was before the update, while the caller's
	 * doc is left unchanged. The get and the update are separate requests, so a write landing
	 * between them is not in the returned source. A missing document makes the update throw, which
	 * becomes DataNotExistException.
	 */
	public static Document updateAndGetOld(Client client, Document doc) throws AusException {
		
		try {
			GetResponse getResponse = client.prepareGet(doc.getIndex(), doc.getType(), doc.getId()).get();
			client.prepareUpdate(doc.getIndex(), doc.getType(), doc.getId()).setDoc(doc.getSource(), XContentType.JSON).get();
			return new Document(doc.getIndex(), doc.getType(), doc.getId(), getResponse.getSourceAsString());
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));			
			if (e instanceof DocumentMissingException) {
				throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION,
						doc.getIndex() + "." + doc.getType());
			} else {
				throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, doc.getIndex(), OP.UPDATE);
			}
		}
		
	}

	/**
	 * Updates the document, then reads it back with a realtime get and replaces the caller's doc
	 * source with the full merged source. A missing document is not told apart here and surfaces
	 * as DataOperationException.
	 */
	public static Document updateAndGetNew(Client client, Document doc) throws DataOperationException {
		try {
			client.prepareUpdate(doc.getIndex(), doc.getType(), doc.getId()).setDoc(doc.getSource(), XContentType.JSON).get();
			GetResponse get = client.prepareGet(doc.getIndex(), doc.getType(), doc.getId()).get();
			doc.setSource(get.getSourceAsString());
			return doc;
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, doc.getIndex(), OP.UPDATE);
		}

	}

	/**
	 * Fills the caller's doc with the stored source and returns that same object. A document that
	 * does not exist raises no error, and its source becomes null.
	 */
	public static Document getByID(Client client, Document doc) throws DataOperationException {
		try {
			GetResponse response = client.prepareGet(doc.getIndex(), doc.getType(), doc.getId()).get();
			doc.setSource(response.getSourceAsString());
			return doc;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, doc.getIndex(), OP.QUERY);
		}

	}

	/**
	 * One multi-get for all documents, with results in request order. A document that does not
	 * exist yields an entry with a null source. An item that fails as a whole, such as one naming
	 * a missing index, has no response, and the resulting exception becomes
	 * DataOperationException.
	 */
	public static List<Document> getByIds(Client client, Document[] docs) throws DataOperationException {
		List<Document> list = new ArrayList<>();
		try {
			MultiGetRequestBuilder builder = client.prepareMultiGet();
			for (Document doc : docs) {
				builder.add(doc.getIndex(), doc.getType(), doc.getId());
			}
			MultiGetResponse response = builder.get();

			response.forEach(item -> {
				list.add(new Document(item.getIndex(), item.getType(), item.getId(),
						item.getResponse().getSourceAsString()));
			});

			return list;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, docs.toString(), OP.QUERY);
		}

	}

	/**
	 * Same as the array variant, but every id is looked up in one index and type.
	 */
	public static List<Document> getByIds(Client client, String index, String type, String[] ids)
			throws DataOperationException {
		List<Document> list = new ArrayList<>();
		try {
			MultiGetRequestBuilder builder = client.prepareMultiGet();
			builder.add(index, type, ids);

			MultiGetResponse response = builder.get();

			response.forEach(item -> {
				list.add(new Document(item.getIndex(), item.getType(), item.getId(),
						item.getResponse().getSourceAsString()));
			});
			return list;
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, ids.toString(), OP.QUERY);
		}

	}

	/**
	 * True only for HTTP status OK. A document that does not exist comes back as NOT_FOUND and
	 * gives false, not an exception.
	 */
	public static boolean delete(Client client, Document doc) throws DataOperationException {
		try {
			DeleteResponse response = client.prepareDelete(doc.getIndex(), doc.getType(), doc.getId()).get();
			return response.status() == RestStatus.OK ? true : false;
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, doc.getIndex(), OP.DELETE);
		}

	}

	/**
	 * Reads the document, copies its source into the caller's doc, then deletes it and returns the
	 * doc. Absence raises DataNotExistException before anything is deleted. A delete that does not
	 * return OK is turned into DataOperationException through the generic branch below.
	 */
	public static Document deleteAndGet(Client client, Document doc) throws AusException {
		try {
			GetResponse getResponse = client.prepareGet(doc.getIndex(), doc.getType(), doc.getId()).get();

			if (!getResponse.isExists()) {
				throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION,
						doc.getIndex() + "." + doc.getType());
			}

			doc.setSource(getResponse.getSourceAsString());

			DeleteResponse response = client.prepareDelete(doc.getIndex(), doc.getType(), doc.getId()).get();
			if (response.status() == RestStatus.OK) {
				return doc;
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			// AusException instances raised above pass through unchanged, and anything else is
			// wrapped with OP.DELETE.
			if (e instanceof AusException) {
				throw (AusException) e;
			} else {
				throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, doc.getIndex(), OP.DELETE);
			}

		}

	}

	/**
	 * 数据持久化
	 * 
	 * @param client
	 * @param index
	 * @throws DataOperationException
	 */
	public static void flush(Client client, String... index) throws DataOperationException {
		// Calling with no index names flushes all indices. An error names the indices in
		// Arrays.toString form, for example "[a, b]", and is reported with OP.UPDATE.
		try {
			client.admin().indices().prepareFlush(index).get();

			return;
		} catch (Exception e) {
			log.debug(AusException.getCausedCode(e));
			throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, Arrays.toString(index),
					OP.UPDATE);

		}
	}

	/**
	 * 添加别名
	 * 
	 * @param client
	 * @param indexName
	 * @param aliasName
	 * @return
	 */
	public static boolean addAlias(Client client, String indexName, String aliasName) {
		// Failures are only logged, without a stack trace, and reported as false, so this method
		// never throws.
		try {
			IndicesAliasesResponse response = client.admin().indices().prepareAliases()
					.addAlias(indexName, aliasName).execute().actionGet();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage());
			return false;
		}
	}

	/**
	 * 删除别名
	 * 
	 * @param client
	 * @param indexName
	 * @param aliasName
	 * @return
	 */
	public static boolean removeAlias(Client client, String indexName, String aliasName) {
		// Like addAlias, every failure is logged and turned into false.
		try {
			IndicesAliasesResponse response = client.admin().indices().prepareAliases()
					.removeAlias(indexName, aliasName).execute().actionGet();
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error(e.getMessage());
			return false;
		}
	}

	/**
	 * 通过别名查找索引名称
	 * 
	 * @param client
	 * @param aliasName
	 * @return
	 */
	public static Set<String> getIndexNameByAlias(Client client, String aliasName) {
		// Collects the keys of the alias response, which are the index names holding the alias.
		// Nothing is caught, so Elasticsearch errors reach the caller as runtime exceptions.
		Set<String> allIndices = new HashSet<String>();
		IndicesAdminClient iac = client.admin().indices();
		ImmutableOpenMap<String, List<AliasMetaData>> map = iac.getAliases(new GetAliasesRequest(aliasName))
				.actionGet().getAliases();
		map.keysIt().forEachRemaining(allIndices::add);
		return allIndices;
	}

	/**
	 * 添加唯一别名/别名切换
	 * 
	 * @param client
	 * @param indexName
	 *            :索引名称
	 * @param aliasName
	 *            :别名
	 * @return:true:执行成功/false:执行失败
	 */
	public static boolean addUniqueAlias(Client client, String indexName, String aliasName) {
		// Moves the alias onto indexName. For example, with alias "cur" on idx_1 and indexName
		// idx_2, the request removes "cur" from idx_1 and adds it to idx_2. Alias actions in one
		// request apply together, so readers never see the alias on zero or two indices during the
		// switch. Errors are not caught here, unlike addAlias.
		Set<String> allIndices = new HashSet<String>();
		IndicesAdminClient iac = client.admin().indices();
		/*
		 * 1、通过别名获取 2、批量删除 3、添加新索引别名
		 */
		ImmutableOpenMap<String, List<AliasMetaData>> map = iac.getAliases(new GetAliasesRequest(aliasName))
				.actionGet().getAliases();
		map.keysIt().forEachRemaining(allIndices::add);
		String[] indices = allIndices.toArray(new String[allIndices.size()]);
		IndicesAliasesResponse response = null;
		if (indices != null && indices.length > 0) {
			response = client.admin().indices().prepareAliases().removeAlias(indices, aliasName)
					.addAlias(indexName, aliasName).execute().actionGet();
		} else {
			// When no index holds the alias yet, only the add action is sent.
			response = client.admin().indices().prepareAliases().addAlias(indexName, aliasName).execute()
					.actionGet();
		}
		return response.isAcknowledged();
	}
	
}
