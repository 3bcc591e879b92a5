/*
 * Stores plugin metadata records through an Elasticsearch client taken from the inherited context.
 * Each write method builds a Document from a PluginBean or a key, inserts, updates or deletes it
 * through ClientAccessUtil, and then flushes the document's index. A connection is acquired at the
 * start of each write and released in a finally block. Any failure is rethrown as an AusException.
 * A shared static instance is provided, but the public constructor also allows other instances.
 */
package com.galrotix.aus.meta.plugin;

import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataExistException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.plugin.model.PluginBean;
import com.galrotix.aus.meta.privilege.PrivilegeValidation;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginManager extends MetaManager<PluginBean> {
    private static final Logger log = LoggerFactory.getLogger(PluginManager.class);
    public static PluginManager instance = new PluginManager();

    public PluginManager() {
        super(ResourceType.PLUGIN, PluginBean.class);
    }

    /**
     * Always creates the record keyed "inner-file". Bean validation and the system CREATE
     * privilege check for operator both run before the insert, so if either one fails, nothing is
     * stored.
     */
    public void init(String operator, String pluginName) throws AusException {
        log.info("{} init {}:{}" ,operator, META_INDEX, META_TYPE);
        Client client = null;
        try {
            client = context.getConnection();

            PluginBean pluginBean = new PluginBean("inner-file");
            pluginBean.valid(operator, OperationType.CREATE);
            PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.CREATE);
            Document doc = getDocumentFromBean(pluginBean);

            ClientAccessUtil.insert(client, doc);
            ClientAccessUtil.flush(client, doc.getIndex());
        }catch(Throwable t) {
            throw AusException.format(t);
        }finally {
            // Runs even when getConnection itself threw, in which case client is still null.
            context.release(client);
        }
    }

    public void getInnerCollectors() {

    }

    public void update(PluginBean metaBean) throws AusException {
        log.info("{} update {}:{} {}" ,META_INDEX, META_TYPE, metaBean);
        Client client = null;
        try {
            client = context.getConnection();
            Document doc = getDocumentFromBean(metaBean);

            // The previous version returned by the update is not used; only the write matters
            // here.
            ClientAccessUtil.updateAndGetOld(client, doc);
            ClientAccessUtil.flush(client, doc.getIndex());
        }catch(Throwable t) {
            throw AusException.format(t);
        }finally {
            context.release(client);
        }
    }

    /**
     * Returns the deleted bean. It returns null when the document returned by the delete carries
     * no source.
     */
    public PluginBean deleteAndGet(String pluginName) throws AusException {
        log.info("{} update {}:{} {}" ,META_INDEX, META_TYPE, pluginName);
        Client client = null;
        try {
            client = context.getConnection();
            Document doc = getDocumentFromKey(pluginName);

            doc = ClientAccessUtil.deleteAndGet(client, doc);
            ClientAccessUtil.flush(client, doc.getIndex());

            // The stored JSON is turned back into the bean class given to the superclass
            // constructor.
            return doc.getSource() == null ? null : gson.fromJson(doc.getSource(), beanClz);
        }catch(Throwable t) {
            throw AusException.format(t);
        }finally {
            context.release(client);
        }
    }

    /**
     * Validates with a null operator, and no privilege check is made on this path.
     */
    public void create(PluginBean pluginBean) throws AusException {
        log.info("create {}:{} {}" ,META_INDEX, META_TYPE, pluginBean.toJSON());
        Client client = null;
        try {
            client = context.getConnection();
            pluginBean.valid(null, OperationType.CREATE);
            Document doc = getDocumentFromBean(pluginBean);

            ClientAccessUtil.insert(client, doc);
            ClientAccessUtil.flush(client, doc.getIndex());
        }catch(DataExistException e) {
            throw new DataExistException(ErrorCode.EXIST_EXCEPTION, resourceType.desc);
        }catch(Throwable t) {
            throw AusException.format(t);
        }finally {
            context.release(client);
        }
    }

}
