/*
 * Stores and reads metadata beans of one resource type in Elasticsearch. Each write validates the
 * bean, builds a Document from index, type and id, runs an insert, update, upsert or delete
 * through a client taken from the connection context, flushes the index, and releases the client
 * in a finally block. Reads find documents by the MD5 hash of the name and parse the JSON sources
 * back into beans with the shared Gson. Bulk methods keep going past failed items: they record a
 * message per item and keep the worst error level as the result code. query first limits the
 * search to resources the operator may query, then attaches computed privileges to each returned
 * bean through enrichPrivilege.
 */
package com.galrotix.aus.meta.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.ClientBasicQueryUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataExistException;
import com.galrotix.aus.common.exception.DataNotExistException;
import com.galrotix.aus.common.exception.DataOperationException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.BulkOperateResultBean;
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.model.UserBean;
import com.galrotix.aus.common.tool.MD5Util;
import com.galrotix.aus.meta.privilege.PrivilegeManager;
import com.galrotix.aus.meta.privilege.PrivilegeValidation;
import com.galrotix.aus.meta.privilege.model.AusPrivilegeBean;
import com.galrotix.aus.meta.privilege.model.ResourcePrivilegeBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体类操作接口实现
 *
 */
public class MetaManager<T extends MetaBean> implements MetaManagerI<T> {

    private static final Logger log = LoggerFactory.getLogger(MetaManager.class);


    /**
     * Static and shared by all instances; Gson instances are thread-safe, so concurrent reads can
     * parse through this one object.
     */
    protected static final Gson gson;

    static {
        // 防止gson的toJson()方法将字符转义成ＨＴＭＬ格式
        // setPrettyPrinting 格式化Json结果
        gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    }

    // elasticsearch索引
    protected final String META_INDEX;
    protected final String META_TYPE;
    protected final ResourceType resourceType;
    protected final Class<T> beanClz;

    /**
     * Index and type joined by a colon, built the same way getDataset builds its string.
     */
    protected final String META_DATASET_NAME;
    /**
     * Used only by chown; enrichPrivilege goes through the static PrivilegeManager.instance
     * instead.
     */
    protected PrivilegeManager privilegeManager = new PrivilegeManager();
    /**
     * Hands out clients through getConnection and takes them back through release; every method
     * here pairs the two in try/finally.
     */
    protected ESConnectionContext context;


    /**
     * Each instance gets its own connection context, built from the meta configuration singleton,
     * and copies index and type from the given ResourceType.
     */
    public MetaManager(ResourceType type, Class<T> beanClz) {
        this.context = new ESConnectionContext(AusMetaConfiguration.getInstance());
        this.META_INDEX = type.index;
        this.META_TYPE = type.type;
        this.beanClz = beanClz;
        this.resourceType = type;
        this.META_DATASET_NAME = META_INDEX + ":" + META_TYPE;
    }

    /**
     * The document id comes from the bean's own getId and the source is its JSON, so writes are
     * addressed by whatever id the bean reports.
     */
    protected Document getDocumentFromBean(T metaBean) {
        return new Document(META_INDEX, META_TYPE, metaBean.getId(), metaBean.toJSON());

    }

    /**
     * Carries no source and is used only for lookups and deletes; the id is the MD5 of the name,
     * so the same name always maps to the same document id.
     */
    protected Document getDocumentFromKey(String key) {
        return new Document(META_INDEX, META_TYPE, MD5Util.md5(key), null);
    }


    protected String getDataset() {
        return META_INDEX + ":" + META_TYPE;
    }

    @Override
    public void create(String operator, T metaBean) throws AusException {
        log.info("{} create {}:{} {}", operator, META_INDEX, META_TYPE, metaBean.toJSON());
        Client client = null;
        try {
            client = context.getConnection();
            metaBean.valid(operator, OperationType.CREATE);
            Document doc = getDocumentFromBean(metaBean);
            ClientAccessUtil.insert(client, doc);
            // Flushing right after the write makes the new document visible to a get or query that
            // follows at once.
            ClientAccessUtil.flush(client, doc.getIndex());
        } catch (DataExistException e1) {
            //元数据已存在
            throw new DataExistException(ErrorCode.EXIST_EXCEPTION, resourceType.desc);
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            // Runs on success and failure alike; client can still be null here if getConnection
            // threw.
            context.release(client);
        }
    }

    @SuppressWarnings("unchecked")
    public BulkOperateResultBean bulkCreate(String operator, T[] metaBeans) throws AusException {
        log.info("{} bulk create {}:{} {}", operator, META_INDEX, META_TYPE, metaBeans);
        BulkOperateResultBean rs = new BulkOperateResultBean(0, new LinkedHashMap<>());
        Client client = null;
        try {
            client = context.getConnection();
            for (T bean : metaBeans) {
                try {
                    bean.valid(operator, OperationType.CREATE);
                    Document doc = getDocumentFromBean(bean);
                    ClientAccessUtil.insert(client, doc);
                    ClientAccessUtil.flush(client, doc.getIndex());
                } catch (Throwable t) {
                    ErrorCode err = ErrorCode.parse(t);
                    AusException e = AusException.format(t);
                    // Keyed by bean id in insertion order; if two beans share an id, the later
                    // message replaces the earlier one.
                    rs.getStatus().put(bean.getId(), e.getMessage());
                    // Keeps the most severe level seen: with failures at levels 1 and 3 the result
                    // code is 3, and with no failures it stays 0.
                    rs.setCode(Math.max(rs.getCode(), err.level.value));
                }
            }

        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
        return rs;
    }


    @Override
    public DeleteResultBean delete(String operator, String... names) throws AusException {

        log.info("{} delete {}:{} {}", operator, META_INDEX, META_TYPE, Arrays.toString(names));
        DeleteResultBean rs = new DeleteResultBean(0, new LinkedHashMap<>());
        Client client = null;

        try {
            client = context.getConnection();
            for (String name : names) {
                try {
                    Document doc = getDocumentFromKey(name);
                    // A false return from delete is turned into a not-found error, so it is
                    // recorded like any other per-name failure instead of passing as success.
                    if (!ClientAccessUtil.delete(client, doc)) {
                        throw new AusException(ErrorCode.DOC_NOT_FOUND, META_INDEX + "_" + META_TYPE, name, DataOperationException.OP.DELETE);
                    }
                    ClientAccessUtil.flush(client, doc.getIndex());
                    rs.getStatus().put(name, DataOperationException.OP.DELETE + ErrorCode.SUCCESS.format);
                } catch (Throwable t) {
                    ErrorCode err = ErrorCode.parse(t);
                    AusException e = AusException.format(t);
                    rs.getStatus().put(name, e.getMessage());
                    rs.setCode(Math.max(rs.getCode(), err.level.value));
                }
            }

        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
        return rs;
    }


    @Override
    public void modify(String operator, T metaBean) throws AusException {
        log.info("{} modify {}:{} {}", operator, META_INDEX, META_TYPE, metaBean.toJSON());
        Client client = null;
        try {
            client = context.getConnection();
            metaBean.valid(operator, OperationType.MODIFY);
            Document doc = getDocumentFromBean(metaBean);
            ClientAccessUtil.update(client, doc);
            ClientAccessUtil.flush(client, doc.getIndex());
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }

    /**
     * Delegates to get and then reads the owner by reflection; a missing bean becomes a not-exist
     * error, and every failure is rethrown through AusException.format.
     */
    public String getOwner(String operator, String name) throws AusException {
        log.info("{} getOwner {}:{} {}", operator, META_INDEX, META_TYPE, name);
        try {
            T t = this.get(operator, name);
            if (t == null) {
                throw new DataNotExistException(ErrorCode.NOT_EXIST_EXCEPTION, resourceType.desc);
            }
            return getOwner(t);
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }


    /**
     * Looks up a public no-argument getOwner on the runtime class. A bean type without one, or any
     * exception in the call or the cast, yields null, so callers treat null as having no owner.
     */
    public static String getOwner(MetaBean t) {
        try {
            return (String) (t.getClass().getMethod("getOwner").invoke(t));
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Same reflective pattern as getOwner; null means the bean type has no getVisable or the call
     * failed.
     */
    public static MetaBean.Visable getVisable(MetaBean t) {
        try {
            return (MetaBean.Visable) (t.getClass().getMethod("getVisable").invoke(t));
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Per-item flow is the same as bulkCreate, but validation uses MODIFY rules and each write is
     * an update.
     */
    public BulkOperateResultBean bulkModify(String operator, T[] metaBeans) throws AusException {
        log.info("{} bulk modify {}:{} {}", operator, META_INDEX, META_TYPE, Arrays.toString(metaBeans));
        BulkOperateResultBean rs = new BulkOperateResultBean(0, new LinkedHashMap<>());
        Client client = null;
        try {
            client = context.getConnection();
            for (T metaBean : metaBeans) {
                try {
                    metaBean.valid(operator, OperationType.MODIFY);
                    Document doc = getDocumentFromBean(metaBean);
                    ClientAccessUtil.update(client, doc);
                    ClientAccessUtil.flush(client, doc.getIndex());
                } catch (Throwable t) {
                    ErrorCode err = ErrorCode.parse(t);
                    AusException e = AusException.format(t);
                    rs.getStatus().put(metaBean.getId(), e.getMessage());
                    rs.setCode(Math.max(rs.getCode(), err.level.value));
                }
            }
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
        return rs;
    }

    /**
     * Validated with CREATE rules, not MODIFY, before the upsert.
     */
    public void upsert(String operator, T metaBean) throws AusException {
        log.info("{} upsert {}:{} {}", operator, META_INDEX, META_TYPE, metaBean);
        Client client = null;
        try {
            client = context.getConnection();
            metaBean.valid(operator, OperationType.CREATE);
            Document doc = getDocumentFromBean(metaBean);
            ClientAccessUtil.upsert(client, doc);
            ClientAccessUtil.flush(client, doc.getIndex());
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }

    /**
     * Per-item flow is the same as bulkCreate, using CREATE validation and upsert writes.
     */
    public BulkOperateResultBean bulkUpsert(String operator, T[] metaBeans) throws AusException {
        log.info("{} bulk upsert {}:{} {}", operator, META_INDEX, META_TYPE, Arrays.toString(metaBeans));
        BulkOperateResultBean rs = new BulkOperateResultBean(0, new LinkedHashMap<>());
        Client client = null;
        try {
            client = context.getConnection();
            for (T metaBean : metaBeans) {
                try {
                    metaBean.valid(operator, OperationType.CREATE);
                    Document doc = getDocumentFromBean(metaBean);
                    ClientAccessUtil.upsert(client, doc);
                    ClientAccessUtil.flush(client, doc.getIndex());
                } catch (Throwable t) {
                    ErrorCode err = ErrorCode.parse(t);
                    AusException e = AusException.format(t);
                    rs.getStatus().put(metaBean.getId(), e.getMessage());
                    rs.setCode(Math.max(rs.getCode(), err.level.value));
                }
            }
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
        return rs;
    }

    @Override
    public T get(String operator, String name) throws AusException {
        log.info("{} get {}:{} {}", operator, META_INDEX, META_TYPE, name);
        Client client = null;
        try {
            client = context.getConnection();
            Document doc = ClientAccessUtil.getByID(client, getDocumentFromKey(name));
            // A document with no source means nothing was found, and the caller gets null instead
            // of an exception.
            return doc.getSource() == null ? null : gson.fromJson(doc.getSource(), beanClz);
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }

    @Override
    public T getWithoutPrivilegeValidate(String name) throws AusException {
        log.info( "get {}:{} {}", META_INDEX, META_TYPE, name);
        Client client = null;
        try {
            client = context.getConnection();
            Document doc = ClientAccessUtil.getByID(client, getDocumentFromKey(name));
            return doc.getSource() == null ? null : gson.fromJson(doc.getSource(), beanClz);
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }

    /**
     * Hashes every name to its document id and fetches them in one getByIds call; the beans come
     * back in the order getByIds returns the documents.
     */
    public List<T> multiGet(String operator, String[] names) throws AusException {
        log.info("{} multi get {}:{} {}", operator, META_INDEX, META_TYPE, names);
        List<T> rs = new ArrayList<>();
        Client client = null;
        try {
            client = context.getConnection();
            ArrayList<String> list = new ArrayList<>();
            for (String name : names) {
                try {
                    String id = MD5Util.md5(name);
                    list.add(id);
                } catch (Throwable t) {
                    log.warn("{} has no auth to {}:{}:{}", operator, META_INDEX, META_TYPE, name);
                }
            }
            List<Document> docs = ClientAccessUtil.getByIds(client, META_INDEX, META_TYPE, list.toArray(new String[]{}));
            docs.forEach(item -> {
                rs.add(gson.fromJson(item.getSource(), beanClz));
            });
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }

        return rs;
    }

    @Override
    public List<T> query(String operator, MetaQueryBean queryBean) throws AusException {
        log.info( "{} query {}:{} {}", operator, META_INDEX, META_TYPE, queryBean);
        List<T> rs = new ArrayList<>();

        Client client = null;

        try {

            // Fetched once before the search and reused twice: to build the visibility filter and
            // to enrich privileges afterwards.
            Map<String, ResourcePrivilegeBean> resPrivilegeMap = PrivilegeValidation.listResourcePrivilege(operator, operator, resourceType);
            client = context.getConnection();
            //构建默认的查询条件
            if (!resourceType.isSystemResource()) {
                ArrayList<String> ids = new ArrayList<>();
                for (Map.Entry<String, ResourcePrivilegeBean> entry : resPrivilegeMap.entrySet()) {
                    // A resource qualifies when the rendered privilege values contain the QUERY
                    // name; this is a substring test on that string.
                    String privilegeValues = new AusPrivilegeBean(entry.getValue().getPrivilege()).toValues(true);
                    if (privilegeValues.contains(OperationType.QUERY.toString())) {
                        ids.add(MD5Util.md5(entry.getKey()));
                    }
                }
                // Passes the hashed ids of queryable resources to the query bean, which limits
                // what the search can return.
                queryBean.acceptOperatorVisable(operator, ids);

            }
            //执行查询
            List<String> rsJSON = ClientBasicQueryUtil.searchSourcesAsJSON(client, queryBean, new String[]{META_INDEX}, new String[]{META_TYPE});

            // A null search result leaves the list empty instead of failing.
            if (rsJSON != null) {
                rsJSON.forEach(item -> {
                    rs.add(gson.fromJson(item, beanClz));
                });
            }
            //增强权限信息
            enrichPrivilege(operator, rs, AusPrivilegeBean.fromValues(PrivilegeValidation.listSystemPrivilege(operator, operator), false), resPrivilegeMap);
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }

        // Runs after the client is released, only for logging.
        rs.forEach(r -> log.info("Query privileges - {}: {} ", r.getKey(), r.getPrivilege()));

        return rs;
    }

    /**
     * Rebuilds each bean's privilege from a default bean. For system resources it offers every
     * system privilege name for the type. Validated system names need the operator's system
     * privilege, and other names are granted outright. For other resources a name is granted if
     * the operator owns the bean, if the resource privilege map lists it, or if it is a public
     * type on a PUBLIC bean. A PRIVATE bean never receives ADMIN.
     */
    protected void enrichPrivilege(String operator, List<T> rs, AusPrivilegeBean sysPrivilege, Map<String, ResourcePrivilegeBean> resPrivilegeMap) throws AusException {
        log.info("{} enrichPrivilege {}:{} {}", operator, META_INDEX, META_TYPE, rs.toString());
        for (T metaBean : rs) {
            AusPrivilegeBean bean = AusPrivilegeBean.defaultBean();
            if (resourceType.isSystemResource()) {
                ArrayList<String> list = PrivilegeManager.instance.listAllSysPrivilege(operator).get(resourceType);
                // With no privilege names for this type the bean is skipped and setPrivilege is
                // not called, so it keeps whatever privilege it already had.
                if (list == null) {
                    continue;
                }
                for (String name : list) {
                    // The user named admin is never offered DELETE; the cast relies on USER
                    // resources being UserBean instances.
                    if (resourceType == ResourceType.USER && ((UserBean) metaBean).getUserName().equals("admin") && name.equals(OperationType.DELETE.value)) {
                        continue;
                    }
                    try {
                        if (OperationType.isValidSysTypes(name)) {
                            if (sysPrivilege.get(resourceType).contains(name)) {
                                bean.add(resourceType, name);
                            }
                        } else {
                            bean.add(resourceType, name);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                //资源权限
                ArrayList<String> list = PrivilegeManager.instance.listAllResPrivilege(operator).get(resourceType);
                if (list == null) {
                    continue;
                }
                for (String name : list) {
                    // This check comes before the owner rule, so even the owner of a PRIVATE bean
                    // does not get ADMIN.
                    if (MetaBean.Visable.PRIVATE == getVisable(metaBean)) {
                        if (name.equals(OperationType.ADMIN.value)) {
                            continue;
                        }
                    }

                    // The owner is granted every listed name except those filtered above.
                    if (operator.equals(this.getOwner(metaBean))) {
                        bean.add(resourceType, name);
                    }

                    if (resPrivilegeMap.containsKey(metaBean.getKey())) {
                        LinkedHashMap<ResourceType, ArrayList<String>> map = resPrivilegeMap.get(metaBean.getKey()).getPrivilege();
                        //资源路径需要权限校验
                        if (map.get(resourceType).contains(name)) {
                            // Names that need system validation are granted only when the operator
                            // also holds them as a system privilege; other listed names are
                            // granted directly.
                            if (OperationType.isSysValidResTypes(name)) {
                                if (sysPrivilege.get(resourceType).contains(name)) {
                                    bean.add(resourceType, name);
                                }
                            } else {
                                bean.add(resourceType, name);
                            }
                        }
                    }
                    if (MetaBean.Visable.PUBLIC == getVisable(metaBean)) {
                        //判断是否是公共权限
                        if (OperationType.isPublicTypes(name)) {
                            bean.add(resourceType, name);
                        }
                    }

                }
            }
            // Replaces any privilege the bean came with.
            metaBean.setPrivilege(bean);
        }
    }

    @Override
    public List<T> list(String operator) throws AusException {
        return query(operator, new MetaQueryBean());
    }

    @Override
    public ResourceType getResourceType() {
        return this.resourceType;
    }

    /**
     * Changes only the resource privilege records through privilegeManager; the stored metadata
     * document is not touched here.
     */
    public void chown(String operator, ResourcePrivilegeBean.ResourcePrivilegeBeanList beanList) throws AusException {
        privilegeManager.modifyResourcePrivilege(operator, beanList);
    }
}
