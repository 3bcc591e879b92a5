/*
 * Manages datasets that live on a search cluster as indices or, when partitioned, as index
 * templates, and keeps one metadata record per dataset through the inherited MetaManager methods.
 * Two connection sources are used: the inherited context for metadata and serviceContext for the
 * data cluster, and each operation releases what it took in a finally block. Writes go to metadata
 * first and then to the cluster, and a cluster failure triggers a compensating metadata step. Bulk
 * operations record an outcome per name instead of stopping at the first failure, and callers
 * reach an instance only through the privilege-checking proxy that newInstance builds.
 */
package com.galrotix.aus.meta.dataset;

import com.google.gson.JsonObject;
import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataOperationException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.BulkOperateResultBean;
import com.galrotix.aus.common.model.DatasetStatistics;
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.dataset.model.DatasetBean;
import com.galrotix.aus.meta.dataset.model.FieldBean;
import com.galrotix.aus.meta.privilege.PrivilegeValidation;
import com.galrotix.aus.meta.privilege.PrivilegeValidationProxy;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Title: DatasetManager
 * @Package: com.galrotix.aus.meta.dataset
 * @Description:
 *                  dataset数据集操作管理类实现
 */
public class DatasetManager extends MetaManager<DatasetBean> implements DatasetManagerI {
    private static final Logger log = LoggerFactory.getLogger(DatasetManager.class);
    /**
     * Connection source for the cluster that holds the dataset indices and templates, kept apart
     * from the inherited context used for metadata records; every method that takes a connection
     * from it hands it back in a finally block.
     */
    protected ESConnectionContext serviceContext = new ESConnectionContext(new AusServiceConfiguration());
    /**
     * Built during class initialisation, so the shared instance is already the proxy and calls on
     * it pass through PrivilegeValidationProxy.
     */
    public static DatasetManagerI instance = newInstance();

    /**
     * Private, so a manager can only be obtained through newInstance, which hands out the proxy
     * and never the bare object.
     */
    private DatasetManager() {
        super(ResourceType.DATASET, DatasetBean.class);
    }

    public static DatasetManagerI getInstance() {
        return instance;
    }

    /**
     * Each call builds a new manager with its own serviceContext and wraps it in a JDK dynamic
     * proxy that implements DatasetManagerI alone, so interface calls run through the
     * PrivilegeValidationProxy handler first. Calls the manager makes on itself inside other
     * methods, such as get, query, create, delete and isExists, do not go through the handler.
     */
    public static DatasetManagerI newInstance() {
        DatasetManager manager = new DatasetManager();
        return (DatasetManagerI) Proxy.newProxyInstance(
                manager.getClass().getClassLoader(),
                new Class[]{DatasetManagerI.class},
                new PrivilegeValidationProxy<>(manager));
    }


    /**
     * 列出索引分词器
     */
    public List<String> listAnalyzers(String operator) throws AusException {
        // A fixed list: operator plays no part in the result, and nothing is read from the
        // cluster.
        return Arrays.asList(new String[]{"not_analyzed", "aus_default", "standard", "simple", "whitespace", "stop", "ik"});
    }

    /**
     * Returns Properties whose analyzer entry is a JsonObject of the form {aus_default: {pattern:
     * ..., type: pattern}}.
     */
    public Properties getAnalyzer() {


        try {
            XContentFactory.jsonBuilder().startObject()
                    .startObject("analysis")
                    .startObject("filter")
                    .startObject("filter_shingle")
                    .field("type", "shingle")
                    .field("max_shingle_size", 2)
                    .field("min_shingle_size", 2)
                    .field("output_unigrams", false)
                    .endObject()
                    .startObject("filter_stemmer")
                    .field("type", "porter_stem")
                    .field("language", "English")
                    .endObject()
                    .endObject()
                    .startObject("tokenizer")
                    .startObject("my_ngram_tokenizer")
                    .field("type", "nGram")
                    .field("min_gram", 1)
                    .field("max_gram", 1)
                    .endObject()
                    .endObject()
                    .startObject("analyzer")
                    .startObject("ShingleAnalyzer")
                    .field("tokenizer", "my_ngram_tokenizer")
                    .array("filter", "standard", "lowercase", "filter_stemmer", "filter_shingle")
                    .endObject()
                    .endObject()
                    .endObject()
                    .endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // aus_default splits text on any run of listed punctuation, full-width or ASCII, or
        // whitespace. "a，b; c" gives a, b, c. createDataset and modifyDataset write the same
        // pattern, so keep the three in step.
        JsonObject aus = new JsonObject();
        aus.addProperty("pattern", "[，,/#；;、。.|\\s]+");
        aus.addProperty("type", "pattern");


        JsonObject properties = new JsonObject();
        properties.add("aus_default", aus);

        // The stored value is a JsonObject and not a String, so getProperty("analyzer") returns
        // null; callers have to read it with get and cast it.
        Properties p = new Properties();
        p.put("analyzer", properties);

        return p;

    }

    /**
     * 在集群设置的最大分片数与副本数
     */
    public String getMaxSettingNums(String operator) throws AusException {
        log.info("{} getMaxSettingNums {}:{}", operator, META_INDEX, META_TYPE);
        Client serviceClient = null;
        JsonObject nums = new JsonObject();
        try {
            serviceClient = serviceContext.getConnection();
            // Limits scale with the node count. With 3 nodes the result is {maxShardNum: 30,
            // maxReplicationNum: 2}; with one node the replica limit is 0, because a replica needs
            // a node other than its primary's.
            int clusterNodesNum = ClientAccessUtil.getClusterNodesNum(serviceClient);
            nums.addProperty("maxShardNum", clusterNodesNum * 10);
            nums.addProperty("maxReplicationNum", clusterNodesNum - 1);

        } catch (Throwable t) {
            // Any failure, checked or runtime, leaves as the AusException built by
            // AusException.format; the other methods use the same pattern.
            throw AusException.format(t);
        } finally {
            serviceContext.release(serviceClient);
        }
        return nums.toString();
    }

    /**
     * 列出数据集
     */
    public List<DatasetBean> listDataset(String operator) throws AusException {
        log.info("{} listDataset {}:{}", operator, META_INDEX, META_TYPE);
        Client serviceClient = null;
        DatasetStatistics ds = null;
        List<DatasetBean> datasetBeans = null;
        // One request for up to 1000 records starting at offset 0, with no paging loop.
        MetaQueryBean mqb = new MetaQueryBean();
        mqb.setSize(1000);
        mqb.setFrom(0);
        try {
            serviceClient = serviceContext.getConnection();
            // Called on the manager directly, so the proxy handler does not run a second time for
            // it.
            datasetBeans = this.query(operator, mqb);
            for (DatasetBean db : datasetBeans) {
                // A partitioned dataset is backed by a template rather than an index of its own
                // name, so its count and size come from the indices that listIndices returns for
                // the name; a plain dataset is measured on its single index.
                if (db.getIsPartition()) {
                    ds = ClientAccessUtil.getIndexCount(serviceClient, ClientAccessUtil.listIndices(serviceClient, true, db.getDatasetName()));

                } else {
                    ds = ClientAccessUtil.getIndexCount(serviceClient, db.getDatasetName());
                }
                // The live figures are set only on the returned beans; nothing is written back to
                // the metadata records.
                db.setCount(ds.getCount());
                db.setSize(ds.getSize());
            }
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            serviceContext.release(serviceClient);
        }
        return datasetBeans;
    }

    /**
     * 创建数据集
     */
    public void createDataset(String operator, DatasetBean datasetBean) throws AusException {
        log.info("{} create {}:{} {}", operator, META_INDEX, META_TYPE, datasetBean);
        Client metaClient = null;
        Client serviceClient = null;
        try {
            // Both connections are opened before validation because valid needs the node count of
            // the service cluster.
            metaClient = context.getConnection();
            serviceClient = serviceContext.getConnection();
            int clusterNum = ClientAccessUtil.getClusterNodesNum(serviceClient);
            // Bean validation runs before the system CREATE privilege check, so an invalid bean is
            // reported even to an operator who lacks the privilege.
            datasetBean.valid(operator, OperationType.CREATE, clusterNum);
            PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.CREATE);

            //判断数据库是否存在，否创建成功
            if (!datasetBean.getIsPartition() &&
                    ClientAccessUtil.isIndexExists(serviceClient, datasetBean.getDatasetName())) {
                throw new AusException(ErrorCode.INDEX_ALREADY_CREATED, datasetBean.getDatasetName(), OperationType.CREATE);
            }

            if (datasetBean.getIsPartition() &&
                    ClientAccessUtil.isTemplateExists(serviceClient, datasetBean.getDatasetName())) {
                throw new AusException(ErrorCode.TEMPLATE_ALREADY_CREATED, datasetBean.getDatasetName(), OperationType.CREATE);
            }


            // Produces {analysis: {analyzer: {aus_default: {type: pattern, pattern: ...}}},
            // index.number_of_shards: n, index.number_of_replicas: m}, which serves as the
            // settings for both the index and the template.
            XContentBuilder settingsBuilder = XContentFactory.jsonBuilder()
                    .startObject()
                    .startObject("analysis")
                    .startObject("analyzer")
                    .startObject("aus_default")
                    .field("type", "pattern")
                    .field("pattern", "[，,/#；;、。.|\\s]+")
                    .endObject()
                    .endObject()
                    .endObject()
                    .field("index.number_of_shards", datasetBean.getShard())
                    .field("index.number_of_replicas", datasetBean.getReplication())
                    .endObject();


            Settings.builder()
                    .put("index.number_of_shards", datasetBean.getShard().intValue())
                    .put("index.number_of_replicas", datasetBean.getReplication().intValue())
                    .put(new Object[]{"analysis", getAnalyzer()});

            //insert into meta
            ClientAccessUtil.insert(metaClient, getDocumentFromBean(datasetBean));
            ClientAccessUtil.flush(metaClient, "ausmeta");
            HashMap<String, Map<String, HashMap<String, FieldBean>>> templeteMapping = new HashMap<>();
            try {
                if (!datasetBean.getIsPartition()) {
                    // The index takes the changeSchema output {properties: {field: {...}}} as its
                    // mapping; changeSchema rewrites the bean's FieldBeans in place, so afterwards
                    // the schema no longer holds field names.
                    ClientAccessUtil.createIndex(serviceClient, datasetBean.getDatasetName(),
                            settingsBuilder, gson.toJson(changeSchema(datasetBean.getSchema())));
                } else {
                    // For a template the mapping sits one level deeper, under the dataset name:
                    // {name: {properties: {...}}}.
                    templeteMapping.put(datasetBean.getDatasetName(), changeSchema(datasetBean.getSchema()));
                    ClientAccessUtil.createTemplate(serviceClient, datasetBean.getDatasetName(), settingsBuilder, gson.toJson(templeteMapping), false);

                }

            } catch (DataOperationException e) {
                // Only a DataOperationException from the cluster leads here. The inherited delete
                // is called for the dataset name, and the error is rethrown as a CREATE
                // DataOperationException; any other failure goes straight to the outer catch.
                delete(operator, datasetBean.getDatasetName());
                throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, datasetBean.getDatasetName(), DataOperationException.OP.CREATE);
            }
        } catch (
                Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(metaClient);
            serviceContext.release(serviceClient);
        }
    }

    /**
     * Looks only for an index with this exact name, which fits plain datasets; isTemplateExists
     * covers partitioned ones. The system QUERY privilege is demanded even when modifyDataset
     * calls this for the dataset's owner.
     */
    public Boolean isExists(String operator, String datasetName) throws AusException {
        Client serviceClient = null;
        boolean isExist = false;
        // The connection is taken outside the try, so a failure here propagates as thrown instead
        // of passing through AusException.format.
        serviceClient = serviceContext.getConnection();
        try {
            PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.QUERY);
            isExist = ClientAccessUtil.isIndexExists(serviceClient, datasetName);
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            serviceContext.release(serviceClient);
        }
        return isExist;
    }

    /**
     * Same checks as isExists, but against index templates, the store used by partitioned
     * datasets.
     */
    public Boolean isTemplateExists(String operator, String datasetName) throws AusException {
        Client serviceClient = null;
        boolean isExist = false;
        serviceClient = serviceContext.getConnection();
        try {
            PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.QUERY);
            isExist = ClientAccessUtil.isTemplateExists(serviceClient, datasetName);
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            serviceContext.release(serviceClient);
        }
        return isExist;
    }

    /**
     * 删除数据集
     */
    public DeleteResultBean deleteDataset(String operator, String... datasetName) throws AusException {
        log.info("{} delete {}:{} {}", operator, META_INDEX, META_TYPE, Arrays.toString(datasetName));
        Client metaClient = null;
        Client serviceClient = null;
        // Holds per-name results in input order, with the code starting at 0. A name that fails
        // records its error message and may raise the code, and the loop carries on with the next
        // name.
        DeleteResultBean rs = new DeleteResultBean(0, new LinkedHashMap());
        try {
            metaClient = context.getConnection();
            serviceClient = serviceContext.getConnection();
            for (String name : datasetName) {
                try {
                    DatasetBean datasetBean = get(operator, name);

                    //判断数据库是否存在，否删除成功
                    if (datasetBean == null) {
                        throw new AusException(ErrorCode.DOC_NOT_FOUND, META_INDEX + "_" + META_TYPE, name, DataOperationException.OP.DELETE);
                    }
                    // The owner deletes with no privilege check; anyone else needs both the system
                    // and the per-dataset DELETE privilege.
                    if (!operator.equals(datasetBean.getOwner())) {
                        PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.DELETE);
                        PrivilegeValidation.validResourcePrivilege(operator, name, resourceType, OperationType.DELETE);
                    }
                    // The backing store must exist before the metadata record is touched: an index
                    // for plain datasets, a template for partitioned ones.
                    if (!ClientAccessUtil.isIndexExists(serviceClient, name) && !datasetBean.getIsPartition()) {
                        throw new AusException(ErrorCode.INDEX_NOT_FOUND, name, OperationType.DELETE);
                    }
                    if (!ClientAccessUtil.isTemplateExists(serviceClient, name) && datasetBean.getIsPartition()) {
                        throw new AusException(ErrorCode.TEMPLATE_NOT_FOUND, name, OperationType.DELETE);
                    }


                    //根据name的key删除
                    if (!ClientAccessUtil.delete(metaClient, getDocumentFromKey(name))) {
                        throw new AusException(ErrorCode.DOC_NOT_FOUND, META_INDEX + "_" + META_TYPE, name, DataOperationException.OP.DELETE);
                    }
                    log.info("{} delete {}:{} {}", operator, META_INDEX, META_TYPE, name);
                    ClientAccessUtil.flush(metaClient, "ausmeta");

                    //delete dataset,index
                    try {
                        // A false return from deleteTemplate or deleteIndex leaves no entry for
                        // the name and does not change the code.
                        if (datasetBean.getIsPartition()) {
                            if (ClientAccessUtil.deleteTemplate(serviceClient, name)) {
                                rs.getStatus().put(name, ErrorCode.SUCCESS.toString());
                            }
                        } else {
                            if (ClientAccessUtil.deleteIndex(serviceClient, name)) {
                                rs.getStatus().put(name, ErrorCode.SUCCESS.toString());
                            }
                        }

                    } catch (DataOperationException e) {
                        // Only a DataOperationException reaches here. The inherited create runs
                        // with the record read above, and the error is then rethrown as a DELETE
                        // DataOperationException, which the per-name catch records.
                        create(operator, datasetBean);
                        e.printStackTrace();
                        throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, name, DataOperationException.OP.DELETE);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    ErrorCode err = ErrorCode.parse(t);
                    AusException e = AusException.format(t);
                    rs.getStatus().put(name, e.getMessage());
                    // The code ends as the highest error level seen. If one name fails at level 1
                    // and another at level 2, the result code is 2 in either order.
                    rs.setCode(Math.max(rs.getCode(), err.level.value));
                }
            }
            return rs;
        } catch (Throwable t) {
            // Reached when a connection cannot be opened; failures inside the loop are caught per
            // name.
            throw AusException.format(t);
        } finally {
            context.release(metaClient);
            serviceContext.release(serviceClient);
        }
    }

    /**
     * Turns the stored list form {properties: [FieldBean...]} into the mapping form {properties:
     * {fieldName: FieldBean}}. Each FieldBean changes in place: key, name and fieldName become
     * null, a nested schema list becomes a properties map, and string fields indexed as analyzed
     * get fielddata true. Example: [{fieldName: title, type: string, index: analyzed}] becomes
     * {properties: {title: {type: string, index: analyzed, fielddata: true}}}. Of two fields with
     * the same name, only the later one stays in the map. A schema without a properties entry
     * fails with a NullPointerException at the loop.
     */
    public static Map<String, HashMap<String, FieldBean>> changeSchema(HashMap<String, ArrayList<FieldBean>> schema) {


        ArrayList<FieldBean> fields = schema.get("properties");
        HashMap<String, HashMap<String, FieldBean>> fieldsMap = new HashMap<>();
        HashMap<String, FieldBean> fieldMap = new HashMap<>();
        for (FieldBean fb : fields) {
            // The name is read before it is cleared, because it must survive the nulling below to
            // serve as the map key.
            String fieldName = fb.getFieldName();
            fb.setKey(null);
            fb.setName(null);
            if (fb.getSchema() != null) {
                ArrayList<FieldBean> subSchema = fb.getSchema();
                HashMap<String, FieldBean> subFieldMap = new HashMap<>();
                // Only one level of nesting is converted; a sub-field's own schema list is left as
                // it is.
                for (FieldBean subFb : subSchema) {
                    subFb.setKey(null);
                    subFb.setName(null);
                    String subFieldName = subFb.getFieldName();
                    subFb.setFieldName(null);
                    subFieldMap.put(subFieldName, subFb);
                    if ("string".equalsIgnoreCase(subFb.getType())
                            && "analyzed".equalsIgnoreCase(subFb.getIndex())) {
                        subFb.setFielddata(true);
                    }
                }
                fb.setSchema(null);
                fb.setProperties(subFieldMap);
            }
            fb.setFieldName(null);
            if ("string".equalsIgnoreCase(fb.getType())
                    && "analyzed".equalsIgnoreCase(fb.getIndex())) {
                fb.setFielddata(true);
            }

            fieldMap.put(fieldName, fb);
        }
        fieldsMap.put("properties", fieldMap);

        log.info(gson.toJson(fieldsMap));
        return fieldsMap;
    }

    /**
     * 修改数据集
     */
    public void modifyDataset(String operator, DatasetBean datasetBean) throws AusException {
        log.info("{}  modify {}:{} {}", operator, META_INDEX, META_TYPE, datasetBean);
        Client metaClient = null;
        Client serviceClient = null;
        try {
            //原有数据数据集信息
            DatasetBean old = get(operator, datasetBean.getDatasetName());
            if (old == null || !operator.equals(old.getOwner())) {
                PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.MODIFY);
                PrivilegeValidation.validResourcePrivilege(operator, datasetBean.getDatasetName(), resourceType, OperationType.MODIFY);
            }
            // A dataset keeps the partition flag it was created with, whatever the request says.
            if (old != null) {
                datasetBean.setIsPartition(old.getIsPartition());
            }
            // The partition flag taken from the stored record decides which store must exist.
            if (!isExists(operator, datasetBean.getDatasetName()) && !datasetBean.getIsPartition()) {
                throw new AusException(ErrorCode.INDEX_NOT_FOUND, datasetBean.getDatasetName(), OperationType.MODIFY);
            }
            if (!isTemplateExists(operator, datasetBean.getDatasetName()) && datasetBean.getIsPartition()) {
                throw new AusException(ErrorCode.TEMPLATE_NOT_FOUND, datasetBean.getDatasetName(), OperationType.MODIFY);
            }
            metaClient = context.getConnection();
            serviceClient = serviceContext.getConnection();
            // The record as it was, put back if the cluster refuses the new mapping.
            Document oldDoc = getDocumentFromBean(old);
            HashMap<String, ArrayList<FieldBean>> oldSchema = old.getSchema();
            //修改后的数据集信息
            HashMap<String, ArrayList<FieldBean>> newSchema = datasetBean.getSchema();
            //获取字段信息
            ArrayList<FieldBean> oldFields = oldSchema.get("properties");
            ArrayList<FieldBean> newFields = newSchema.get("properties");
            //遍历修改数据字段
            for (Iterator<FieldBean> oldIterator = oldFields.iterator(); oldIterator.hasNext(); ) {
                FieldBean olditem = oldIterator.next();
                for (Iterator<FieldBean> newIterator = newFields.iterator(); newIterator.hasNext(); ) {
                    FieldBean newitem = newIterator.next();
                    //字段重复冲掉原有字段
                    if (newitem.getFieldName().equals(olditem.getFieldName())) {
                        oldIterator.remove();
                    }
                }
            }
            oldFields.addAll(newFields);
            HashMap<String, ArrayList<FieldBean>> hs = new HashMap<>();
            hs.put("properties", oldFields);
            // The request bean now carries the full merged schema, and this is what the metadata
            // record and the mapping receive.
            datasetBean.setSchema(hs);
            // Metadata is updated before the cluster; each cluster branch below puts oldDoc back
            // and rethrows on a DataOperationException.
            ClientAccessUtil.update(metaClient, getDocumentFromBean(datasetBean));
            ClientAccessUtil.flush(metaClient, "ausmeta");

            if (!old.getIsPartition()) {
                try {
                    // changeSchema strips names from the merged FieldBeans in place, after the
                    // metadata update has been sent.
                    ClientAccessUtil.updateMappings(serviceClient, datasetBean.getDatasetName(), gson.toJson(changeSchema(datasetBean.getSchema())));
                } catch (DataOperationException e) {
                    ClientAccessUtil.update(metaClient, oldDoc);
                    throw e;
                }
                // Replicas change only for a value of 0 or more; a negative value leaves the
                // setting alone. The shard count of an existing index is never changed here.
                if (datasetBean.getReplication() >= 0) {
                    Settings.Builder settings = Settings.builder()
                            .put("index.number_of_replicas", datasetBean.getReplication().intValue());
                    ClientAccessUtil.updateSettings(serviceClient, datasetBean.getDatasetName(), settings);
                }
            } else {
                // The template is rewritten whole with the merged mapping, shards, replicas and
                // the aus_default analyzer. Only indices created from it afterwards pick up the change.
                HashMap<String, Map<String, HashMap<String, FieldBean>>> templeteMapping = new HashMap<>();
                templeteMapping.put(datasetBean.getDatasetName(), changeSchema(hs));
                // Flat setting keys are used here, while createDataset builds the same settings as
                // nested JSON.
                Settings.Builder settings = Settings.builder()
                        .put("index.number_of_shards", datasetBean.getShard().intValue())
                        .put("index.number_of_replicas", datasetBean.getReplication().intValue())
                        .put("index.analysis.analyzer.aus_default.type", "pattern")
                        .put("index.analysis.analyzer.aus_default.pattern", "[，,/#；;、。.|\\s]+");

                try {
                    ClientAccessUtil.createTemplate(serviceClient, datasetBean.getDatasetName(), settings, gson.toJson(templeteMapping), true);
                } catch (DataOperationException e) {
                    ClientAccessUtil.update(metaClient, oldDoc);
                    throw e;
                }

            }

        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(metaClient);
            serviceContext.release(serviceClient);
        }
    }

    /**
     * 离线数据集
     */
    public BulkOperateResultBean offlineDataset(String operator, String... datasetNames) throws AusException {
        log.info("{}  offline {}:{} {}", operator, META_INDEX, META_TYPE, Arrays.toString(datasetNames));
        Client metaClient = null;
        Client serviceClient = null;
        BulkOperateResultBean rs = new BulkOperateResultBean(0, new LinkedHashMap());
        try {
            metaClient = context.getConnection();
            serviceClient = serviceContext.getConnection();
            for (String datasetName : datasetNames) {
                try {
                    // The system ADMIN privilege is checked per name, so a refusal is recorded
                    // against each name rather than ending the call.
                    PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.ADMIN);

                    // Only an index is looked for, whatever the dataset's partition flag.
                    if (!ClientAccessUtil.isIndexExists(serviceClient, datasetName)) {
                        throw new AusException(ErrorCode.INDEX_NOT_FOUND, datasetName, OperationType.ADMIN);
                    }
                    DatasetBean datasetBean = DatasetBean.builder()
                            .datasetName(datasetName)
                            .status(DatasetBean.Status.OFFLINE)
                            .build();

                    // Metadata first. If the metadata update returns false, nothing else happens
                    // and the name gets no entry; if the index cannot be taken offline, the status
                    // is set back to ONLINIE and again no entry is recorded.
                    if (ClientAccessUtil.update(metaClient, getDocumentFromBean(datasetBean))) {
                        if (ClientAccessUtil.offlineIndex(serviceClient, datasetName)) {
                            rs.getStatus().put(datasetName, ErrorCode.SUCCESS.toString());
                        } else {
                            datasetBean.setStatus(DatasetBean.Status.ONLINIE);
                            ClientAccessUtil.update(metaClient, getDocumentFromBean(datasetBean));
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    ErrorCode err = ErrorCode.parse(t);
                    AusException e = AusException.format(t);
                    rs.getStatus().put(datasetName, e.getMessage());
                    rs.setCode(Math.max(rs.getCode(), err.level.value));
                }
            }
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(metaClient);
            serviceContext.release(serviceClient);
        }
        return rs;
    }

    /**
     * 数据集上线
     */
    public BulkOperateResultBean onlineDataset(String operator, String... datasetNames) throws AusException {
        log.info("{}  online {}:{} {}", operator, META_INDEX, META_TYPE, Arrays.toString(datasetNames));
        Client metaClient = null;
        Client serviceClient = null;
        BulkOperateResultBean rs = new BulkOperateResultBean(0, new LinkedHashMap());
        try {
            metaClient = context.getConnection();
            serviceClient = serviceContext.getConnection();
            for (String datasetName : datasetNames) {
                try {
                    PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.ADMIN);
                    if (!ClientAccessUtil.isIndexExists(serviceClient, datasetName)) {
                        throw new AusException(ErrorCode.INDEX_NOT_FOUND, datasetName, OperationType.ADMIN);
                    }
                    DatasetBean datasetBean = DatasetBean.builder()
                            .datasetName(datasetName)
                            .status(DatasetBean.Status.ONLINIE)
                            .build();

                    // Mirror of offlineDataset: when onlineIndex returns false, the metadata
                    // status goes back to OFFLINE and the name gets no entry.
                    if (ClientAccessUtil.update(metaClient, getDocumentFromBean(datasetBean))) {
                        if (ClientAccessUtil.onlineIndex(serviceClient, datasetName)) {
                            rs.getStatus().put(datasetName, ErrorCode.SUCCESS.toString());
                        } else {
                            datasetBean.setStatus(DatasetBean.Status.OFFLINE);
                            ClientAccessUtil.update(metaClient, getDocumentFromBean(datasetBean));
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    ErrorCode err = ErrorCode.parse(t);
                    AusException e = AusException.format(t);
                    rs.getStatus().put(datasetName, e.getMessage());
                    rs.setCode(Math.max(rs.getCode(), err.level.value));
                }
            }
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(metaClient);
            serviceContext.release(serviceClient);
        }
        return rs;
    }


    /**
     * Writes the bean to its metadata record only. It takes no operator, makes no privilege check
     * of its own and leaves the cluster index or template untouched.
     */
    public void updateMeta(DatasetBean datasetBean) throws AusException {
        Client client = null;
        try {
            client = context.getConnection();
            ClientAccessUtil.update(client, getDocumentFromBean(datasetBean));
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }

    }


}
