/*
 * Stores, reads, checks and lists access privileges kept as documents in the "ausmeta"
 * Elasticsearch index: system privileges on user and role records, and resource privileges in
 * "auth" documents. Each storage method takes a Client from the shared connection context, wraps
 * any failure through AusException.format, and releases the client in finally. Resource privileges
 * travel as an AusPrivilegeBean in the privilege field and are stored as a value string in
 * resPrivilege, so writers convert bean to string and readers convert back. The check methods
 * compare requested privileges with stored ones and group the extra dependencies into "add" and
 * "remove" lists.
 */
package com.galrotix.aus.meta.privilege;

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
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.model.RoleBean;
import com.galrotix.aus.common.model.UserBean;
import com.galrotix.aus.common.tool.MD5Util;
import com.galrotix.aus.meta.privilege.model.AusPrivilegeBean;
import com.galrotix.aus.meta.privilege.model.ResourcePrivilegeBean;
import com.galrotix.aus.meta.user.RoleManager;
import com.galrotix.aus.meta.user.UserManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivilegeManager {
    /**
     * Shared logger used for the operation traces and for the warnings that swallowed lookup
     * failures leave behind.
     */
    private final static Logger log = LoggerFactory.getLogger(PrivilegeManager.class);

    /**
     * One shared Gson with HTML escaping turned off, so characters such as < or = in stored values
     * stay literal in JSON; it parses "auth" documents in getResourcePrivilege and query.
     */
    protected static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Shared object; getInstance does not return it.
     */
    public static PrivilegeManager instance = new PrivilegeManager();

    // 权限控制
    public String META_TYPE = "auth";
    /**
     * Source of Elasticsearch clients for this object; every storage method takes one at the start
     * and gives it back in its finally block.
     */
    protected ESConnectionContext context = new ESConnectionContext(new AusMetaConfiguration());
    /**
     * Policy table loaded once per class; its values are maps of PrivilegePolicyEntity read by
     * listAllSysPrivilege and listAllResPrivilege.
     */
    static PrivilegeValidationPolicy privilegeConfig = PrivilegeValidationPolicy.get();

    /**
     * Each call builds a new PrivilegeManager with its own connection context, separate from the
     * static instance field.
     */
    public static PrivilegeManager getInstance() {
        return new PrivilegeManager();
    }

    /**
     * Replaces the system privilege string of one user record; the operator must hold ADMIN on
     * USER resources.
     */
    public void chownUser(String operator, String userName, String sysPrivilege) throws AusException {
        log.info("{} modify user system privilege {}:{} {}", operator, "ausmeta", "userinfo", sysPrivilege);
        Client client = null;
        try {
            client = context.getConnection();
            // The privilege check runs after the connection is opened but before anything is read,
            // so a rejected operator changes nothing.
            PrivilegeValidation.validSystemPrivilege(operator, ResourceType.USER, OperationType.ADMIN);
            // User documents are keyed by the MD5 of the user name, so the same name always maps
            // to the same document id.
            String id = MD5Util.md5(userName);
            Document doc = ClientAccessUtil.getByID(client, new Document("ausmeta", "userinfo", id, null));
            // A missing user is an error here, unlike getResourcePrivilege, which returns null for
            // a missing record.
            if (doc.getSource() == null) throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION, "ausmeta:userinfo");
            UserBean bean = UserBean.fromJson(doc.getSource());
            bean.setSysPrivilege(sysPrivilege);
            doc.setSource(bean.toJSON());
            ClientAccessUtil.update(client, doc);
            // Flushing the index right after the update lets a read that follows see the new
            // value.
            ClientAccessUtil.flush(client, "ausmeta");
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }

    /**
     * Same flow as chownUser, but for role records in type "role", guarded by ADMIN on ROLE
     * resources.
     */
    public void chownRole(String operator, String roleName, String sysPrivilege) throws AusException {
        log.info("{} modify role system privilege {}:{} {}", operator, "ausmeta", "role", sysPrivilege);
        Client client = null;
        try {
            client = context.getConnection();
            PrivilegeValidation.validSystemPrivilege(operator, ResourceType.ROLE, OperationType.ADMIN);
            // Role documents are keyed by the MD5 of the role name.
            String id = MD5Util.md5(roleName);
            Document doc = ClientAccessUtil.getByID(client, new Document("ausmeta", "role", id, null));
            if (doc.getSource() == null) throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION, "ausmeta:role");
            RoleBean bean = RoleBean.fromJson(doc.getSource());
            bean.setSysPrivilege(sysPrivilege);
            doc.setSource(bean.toJSON());
            ClientAccessUtil.update(client, doc);
            ClientAccessUtil.flush(client, "ausmeta");
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }

    /**
     * 读取用户的系统权限
     * @param operator
     * @param userName
     * @return AusPrivilegeBean
     * @throws AusException message
     */
    public AusPrivilegeBean listSystemPrivilege(String operator, String userName) throws AusException {
        // The false flag marks the value string as a system privilege string; resource strings use
        // true everywhere in this class.
        return AusPrivilegeBean.fromValues(PrivilegeValidation.listSystemPrivilege(operator, userName), false);
    }

    public static AusPrivilegeBean listRoleSysPrivilege(String operator, String roleName) throws AusException {
        // Static, unlike listSystemPrivilege, and builds the bean from the role's system privilege
        // string.
        return AusPrivilegeBean.fromValues(PrivilegeValidation.listRoleSystemPrivilege(operator, roleName), false);
    }

    /**
     * 创建
     * @param operator
     * @param metaBean
     * @throws AusException message
     */
    public void createSingleResourcePrivilege(String operator, ResourcePrivilegeBean metaBean) throws AusException {
        // Converts the bean to its resource value string before any connection is made; the
        // caller's bean is changed even if the insert later fails.
        String resPrivilege = AusPrivilegeBean.toValues(metaBean.getPrivilege(), true);
        metaBean.setResPrivilege(resPrivilege);
        // Clearing privilege leaves only the string form in the JSON that is stored.
        metaBean.setPrivilege(null);
        Client client = null;
        try {
            client = context.getConnection();
            String id = metaBean.getId();
            Document originDoc = new Document("ausmeta", "auth", id, null);
            Document doc = ClientAccessUtil.getByID(client, originDoc);
            // Insert only: an existing document with this id raises DataExistException instead of
            // being overwritten.
            if (doc.getSource() != null) {
                throw new DataExistException(ErrorCode.DATA_EXIST_EXCEPTION, "ausmeta:auth");
            }
            originDoc.setSource(metaBean.toJSON());
            ClientAccessUtil.insert(client, originDoc);
            ClientAccessUtil.flush(client, "ausmeta");
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }

    /**
     * 创建资源权限，按照资源名称判断一遍，有就先删除的。
     */
    @Deprecated
    public DeleteResultBean createResourcePrivilege_(String operator, List<ResourcePrivilegeBean> metaBean) throws AusException {
        // Deprecated path that, for each bean, deletes every record with the same resName and
        // resType and then creates the bean's record. A failure on one bean is recorded in the
        // status map and the loop goes on to the next bean.
        DeleteResultBean rs = new DeleteResultBean(0, new LinkedHashMap<>());
        for (ResourcePrivilegeBean resourcePrivilegeBean : metaBean) {
            try {
                MetaQueryBean metaQueryBean = new MetaQueryBean();
                metaQueryBean.addFilter("resName", MetaQueryBean.Operator.EQ, resourcePrivilegeBean.getResName()).addFilter("resType", MetaQueryBean.Operator.EQ, resourcePrivilegeBean.getResType().toString());
                List<ResourcePrivilegeBean> listResPrivilegeBean = query(operator, metaQueryBean);
                List<String> keysList = new ArrayList<>();
                for (ResourcePrivilegeBean existingBean : listResPrivilegeBean) {
                    keysList.add(existingBean.getKey());
                }
                String[] tmp = new String[keysList.size()];
                deleteResourcePrivilege(operator, keysList.toArray(tmp));
                createSingleResourcePrivilege(operator, resourcePrivilegeBean);
                // Status is keyed by resName, so two beans for the same resource leave only the
                // later bean's message.
                rs.getStatus().put(resourcePrivilegeBean.getResName(), DataOperationException.OP.CREATE + ErrorCode.SUCCESS.format);
            } catch (Throwable t) {
                ErrorCode err = ErrorCode.parse(t);
                AusException e = AusException.format(t);
                rs.getStatus().put(resourcePrivilegeBean.getResName(), e.getMessage());
                // The result code keeps the worst level seen; with levels 0, 2, 1 the final code
                // is 2.
                rs.setCode(Math.max(rs.getCode(), err.level.value));
            }
        }
        return rs;
    }

    /**
     * Deprecated update path that overwrites an existing "auth" document whole; it does not merge
     * with the stored privileges.
     */
    @Deprecated
    public void modifyResourcePrivilege_(String operator, ResourcePrivilegeBean metaBean) throws AusException {
        String resPrivilege = AusPrivilegeBean.toValues(metaBean.getPrivilege(), true);
        metaBean.setResPrivilege(resPrivilege);
        metaBean.setPrivilege(null);
        Client client = null;
        try {
            client = context.getConnection();
            String id = metaBean.getId();
            Document originDoc = new Document("ausmeta", "auth", id, null);
            Document doc = ClientAccessUtil.getByID(client, originDoc);
            // Update only: a missing document raises DataNotExistException.
            if (doc.getSource() == null) {
                throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION, "ausmeta:auth");
            }
            originDoc.setSource(metaBean.toJSON());
            ClientAccessUtil.update(client, originDoc);
            ClientAccessUtil.flush(client, "ausmeta");
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }

    /**
     * Looks up one resource privilege by key; the document id is the MD5 of the key.
     */
    public ResourcePrivilegeBean getResourcePrivilege(String operator, String key) throws AusException {
        Client client = null;
        try {
            client = context.getConnection();
            Document doc = ClientAccessUtil.getByID(client, getDocumentFromKey(key));
            if (doc.getSource() == null) {
                // A missing record gives null, not an exception.
                return null;
            }
            ResourcePrivilegeBean bean = gson.fromJson(doc.getSource(), ResourcePrivilegeBean.class);
            // Turns the stored value string back into a bean so callers work with privilege, not
            // resPrivilege.
            bean.setPrivilege(AusPrivilegeBean.fromValues(bean.getResPrivilege(), true));
            bean.setResPrivilege(null);
            return bean;
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }

    /**
     * 按资源类型和名称读取权限列表
     * @param operator
     * @param resTypeString
     * @param resName
     * @return List<ResourcePrivilegeBean>
     * @throws AusException message
     */
    public List<ResourcePrivilegeBean> listResourcePrivilege(String operator, String resTypeString, String resName) throws AusException {
        // ResourceType.valueOf runs before any try block, so an unknown name surfaces as
        // IllegalArgumentException and a null name as NullPointerException, not wrapped in
        // AusException.
        ResourceType resType = ResourceType.valueOf(resTypeString);
        MetaQueryBean metaQueryBean = new MetaQueryBean();
        metaQueryBean.addFilter("resName", MetaQueryBean.Operator.EQ, resName).addFilter("resType", MetaQueryBean.Operator.EQ, resType.toString());
        List<ResourcePrivilegeBean> listResPrivilegeBean = query(operator, metaQueryBean);
        if (listResPrivilegeBean.isEmpty()) {
        }
        // Every match is converted to bean form; an empty result is returned as an empty list.
        for (ResourcePrivilegeBean resourcePrivilegeBean : listResPrivilegeBean) {
            AusPrivilegeBean ausPrivilegeBean = AusPrivilegeBean.fromValues(resourcePrivilegeBean.getResPrivilege(), true);
            resourcePrivilegeBean.setPrivilege(ausPrivilegeBean);
            resourcePrivilegeBean.setResPrivilege(null);
        }
        return listResPrivilegeBean;
    }

    /**
     * Runs a caller-built query and converts each result's value string to a bean, as
     * listResourcePrivilege does.
     */
    public List<ResourcePrivilegeBean> queryResourcePrivilege(String operator, MetaQueryBean queryBean) throws AusException {
        List<ResourcePrivilegeBean> rs = query(operator, queryBean);
        for (ResourcePrivilegeBean bean : rs) {
            bean.setPrivilege(AusPrivilegeBean.fromValues(bean.getResPrivilege(), true));
            bean.setResPrivilege(null);
        }
        return rs;
    }

    /**
     * 删除
     * @param operator
     * @param keys
     * @throws AusException
     */
    public void deleteResourcePrivilege(String operator, String... keys) throws AusException {
        // One connection serves the whole loop; an empty key list opens and releases it and
        // deletes nothing.
        Client client = null;
        try {
            client = context.getConnection();
            for (String name : keys) {
                Document doc = getDocumentFromKey(name);
                // The index is flushed only after a delete that returned true, once per deleted
                // key.
                if (ClientAccessUtil.delete(client, doc)) {
                    ClientAccessUtil.flush(client, doc.getIndex());
                }
            }
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
    }


    /**
     * Maps a key to its "auth" document by MD5 of the key, so the same key always reaches the same
     * document.
     */
    public Document getDocumentFromKey(String key) {
        return new Document("ausmeta", "auth", MD5Util.md5(key), null);
    }

    /**
     * Input for the check methods: the user or role to compare, the requested privileges, and, for
     * resource checks, the resource name and type.
     */
    public static class CheckBean {
        public String userName;
        public String roleName;
        public AusPrivilegeBean privilege;
        public String resName;
        public ResourceType resType;

        public CheckBean(String userName, String roleName, AusPrivilegeBean privilege, String resName, ResourceType resType) {
            this.userName = userName;
            this.roleName = roleName;
            this.privilege = privilege;
            this.resName = resName;
            this.resType = resType;
        }

        /**
         * Used for system privilege checks; resName and resType stay null.
         */
        public CheckBean(String userName, String roleName, AusPrivilegeBean privilege) {
            this.userName = userName;
            this.roleName = roleName;
            this.privilege = privilege;
        }

        /**
         * Concrete list type for CheckBean, so the list's element type stays known at run time.
         */
        public static class CheckBeanList extends ArrayList<CheckBean> {
            private static final long serialVersionUID = 5932195321030083006L;

        }
    }

    /**
     * For each check, the current privileges of the user or role are compared with the requested
     * ones, and the extra dependency privileges that come back are merged per dependency into
     * "add" and "remove".
     */
    public Map<String, ArrayList<LinkedHashMap<String, Object>>> checkSysPrivilege(String operator, CheckBean.CheckBeanList checkBeans) throws AusException {
        Map<String, LinkedHashMap<String, AusPrivilegeBean>> rs = new LinkedHashMap<>();
        rs.put("add", new LinkedHashMap<>());
        rs.put("remove", new LinkedHashMap<>());
        for (CheckBean bean : checkBeans) {
            AusPrivilegeBean newBean = bean.privilege;
            AusPrivilegeBean oldBean = getPrivilegeBean(operator, bean);
            // With the false flag, out[0] feeds the "add" group and out[1] the "remove" group.
            LinkedHashMap<PrivilegePolicyEntity, AusPrivilegeBean>[] out = AusPrivilegeBean.enrichNewPrivilegeAndGetExtra(oldBean, newBean, false);
            for (Map.Entry<PrivilegePolicyEntity, AusPrivilegeBean> entry : out[0].entrySet()) {
                // Entries are grouped by "type desc-name"; two checks that both yield desc T and
                // name t1 share the key T-t1 and their privileges are merged into one bean.
                String key = entry.getKey().resType.desc + "-" + entry.getKey().name;
                if (!rs.get("add").containsKey(key))
                    rs.get("add").put(key, AusPrivilegeBean.defaultBean());
                rs.get("add").get(key).merge(entry.getValue());
            }
            for (Map.Entry<PrivilegePolicyEntity, AusPrivilegeBean> entry : out[1].entrySet()) {
                String key = entry.getKey().resType.desc + "-" + entry.getKey().name;
                if (!rs.get("remove").containsKey(key))
                    rs.get("remove").put(key, AusPrivilegeBean.defaultBean());
                rs.get("remove").get(key).merge(entry.getValue());
            }
        }
        Map<String, ArrayList<LinkedHashMap<String, Object>>> result = new LinkedHashMap<>();
        // Flattens the groups into lists of maps with "dependency" and "privileges"; a group with
        // no entries still appears as an empty list.
        for (Map.Entry<String, LinkedHashMap<String, AusPrivilegeBean>> entry : rs.entrySet()) {
            result.put(entry.getKey(), new ArrayList<>());
            for (Map.Entry<String, AusPrivilegeBean> entry2 : entry.getValue().entrySet()) {
                ArrayList<String> info = entry2.getValue().info();
                // Dependencies whose merged bean gives no info lines are left out.
                if (!info.isEmpty()) {
                    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                    map.put("dependency", entry2.getKey());
                    map.put("privileges", info);
                    result.get(entry.getKey()).add(map);
                }
            }
        }
        return result;
    }

    /**
     * Reads the stored system privileges of the check's user, or of its role when no user name is
     * given; when both are set only the user is read.
     */
    public AusPrivilegeBean getPrivilegeBean(String operator, CheckBean bean) {
        // Starts from the default bean and merges stored privileges into it, so a missing record
        // leaves the default.
        AusPrivilegeBean oldBean = AusPrivilegeBean.defaultBean();
        if (bean.userName != null) {
            try {
                UserBean userInfo = UserManager.instance.getUserInfo(operator, bean.userName);
                if (userInfo.getPrivilege() != null)
                    oldBean.merge(userInfo.getPrivilege());
            } catch (Throwable t) {
                // A failed user lookup is only logged, and the check goes on against the default
                // bean.
                log.warn(t.toString());
            }
        } else {
            if (bean.roleName != null) {
                try {
                    RoleBean roleInfo = RoleManager.instance.getRoleInfo(operator, bean.roleName);
                    if (roleInfo.getPrivilege() != null)
                        oldBean.merge(roleInfo.getPrivilege());
                } catch (Throwable t) {
                    // Role lookup failures are handled the same way as user lookup failures.
                    log.warn(t.toString());
                }
            }
        }
        return oldBean;
    }

    /**
     * Same grouping as checkSysPrivilege, but the stored side comes from "auth" records for the
     * resource, and the true flag marks resource privilege strings.
     */
    public Map<String, ArrayList<LinkedHashMap<String, Object>>> checkResPrivilege(String operator, CheckBean.CheckBeanList checkBeans) throws AusException {
        Map<String, LinkedHashMap<String, AusPrivilegeBean>> rs = new LinkedHashMap<>();
        rs.put("add", new LinkedHashMap<>());
        rs.put("remove", new LinkedHashMap<>());
        for (CheckBean bean : checkBeans) {
            AusPrivilegeBean newBean = bean.privilege;
            AusPrivilegeBean oldBean = getResPrivilegeBean(operator, bean);
            LinkedHashMap<PrivilegePolicyEntity, AusPrivilegeBean>[] out = AusPrivilegeBean.enrichNewPrivilegeAndGetExtra(oldBean, newBean, true);
            for (Map.Entry<PrivilegePolicyEntity, AusPrivilegeBean> entry : out[0].entrySet()) {
                String key = entry.getKey().resType.desc + "-" + entry.getKey().name;
                if (!rs.get("add").containsKey(key))
                    rs.get("add").put(key, AusPrivilegeBean.defaultBean());
                rs.get("add").get(key).merge(entry.getValue());
            }
            for (Map.Entry<PrivilegePolicyEntity, AusPrivilegeBean> entry : out[1].entrySet()) {
                String key = entry.getKey().resType.desc + "-" + entry.getKey().name;
                if (!rs.get("remove").containsKey(key))
                    rs.get("remove").put(key, AusPrivilegeBean.defaultBean());
                rs.get("remove").get(key).merge(entry.getValue());
            }
        }
        Map<String, ArrayList<LinkedHashMap<String, Object>>> result = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, AusPrivilegeBean>> entry : rs.entrySet()) {
            result.put(entry.getKey(), new ArrayList<>());
            for (Map.Entry<String, AusPrivilegeBean> entry2 : entry.getValue().entrySet()) {
                ArrayList<String> info = entry2.getValue().info();
                if (!info.isEmpty()) {
                    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                    map.put("dependency", entry2.getKey());
                    map.put("privileges", info);
                    result.get(entry.getKey()).add(map);
                }
            }
        }
        return result;
    }

    /**
     * Finds the stored resource privileges for one user or role on one resource, filtered by
     * resType and resName plus userName or roleName.
     */
    private AusPrivilegeBean getResPrivilegeBean(String operator, CheckBean bean) throws AusException {
        AusPrivilegeBean oldBean = AusPrivilegeBean.defaultBean();
        // String.valueOf gives "null" rather than throwing when resType is null.
        MetaQueryBean metaQueryBean = new MetaQueryBean().addFilter("resType", MetaQueryBean.Operator.EQ, String.valueOf(bean.resType)).addFilter("resName", MetaQueryBean.Operator.EQ, bean.resName);
        if (bean.userName != null) {
            try {
                List<ResourcePrivilegeBean> results = query(operator, metaQueryBean.addFilter("userName", MetaQueryBean.Operator.EQ, bean.userName));
                if (!results.isEmpty()) {
                    // Only the first match is used when several records fit the filters.
                    ResourcePrivilegeBean result = results.get(0);
                    if (result.getResPrivilege() != null)
                        oldBean.merge(AusPrivilegeBean.fromValues(result.getResPrivilege(), true));
                }
            } catch (Throwable t) {
                // In the user branch, errors are logged and the default bean is returned.
                log.warn(t.toString());
            }
        } else {
            if (bean.roleName != null) {
                // The role branch has no try block, so query errors here propagate to the caller.
                List<ResourcePrivilegeBean> results = query(operator, metaQueryBean.addFilter("roleName", MetaQueryBean.Operator.EQ, bean.roleName));
                if (!results.isEmpty()) {
                    ResourcePrivilegeBean result = results.get(0);
                    if (result.getResPrivilege() != null)
                        oldBean.merge(AusPrivilegeBean.fromValues(result.getResPrivilege(), true));
                }
            }
        }
        return oldBean;
    }

    /**
     * Creating and modifying share one path: both merge the request with what is already stored.
     */
    public DeleteResultBean createResourcePrivilege(String operator, List<ResourcePrivilegeBean> metaBean) throws AusException {
        return modifyResourcePrivilege(operator, metaBean);
    }

    /**
     * 修改创建权限，做一个merge
     */
    public DeleteResultBean modifyResourcePrivilege(String operator, List<ResourcePrivilegeBean> metaBean) throws AusException {
        // 删除前先读出已存的权限，供下面merge
        Map<ResourcePrivilegeBean, AusPrivilegeBean> oldBeans = new IdentityHashMap<>();
        for (ResourcePrivilegeBean resourcePrivilegeBean : metaBean) {
            CheckBean checkBean = new CheckBean(resourcePrivilegeBean.userName, resourcePrivilegeBean.roleName, null, resourcePrivilegeBean.resName, resourcePrivilegeBean.resType);
            // Old privileges must be read here, before the delete below removes the records they
            // come from.
            oldBeans.put(resourcePrivilegeBean, getResPrivilegeBean(operator, checkBean));
        }
        // Removes every stored record whose resName and resType match any bean, whatever its user
        // or role; only beans in this list are written back below.
        deleteResourcePrivilege(operator, metaBean);
        DeleteResultBean rs = new DeleteResultBean(0, new LinkedHashMap<>());
        for (ResourcePrivilegeBean resourcePrivilegeBean : metaBean) {
            // A bean with neither user nor role still had its resource's records deleted above,
            // but is not recreated and gets no status entry.
            if (resourcePrivilegeBean.userName == null && resourcePrivilegeBean.roleName == null) continue;
            try {
                AusPrivilegeBean oldBean = oldBeans.get(resourcePrivilegeBean);
                // The requested privileges are copied into a new bean, which is then passed with
                // the old bean to the merge step.
                AusPrivilegeBean newBean = new AusPrivilegeBean(resourcePrivilegeBean.getPrivilege());
                // Called for its effect on newBean; the add and remove maps it returns are not
                // used here.
                AusPrivilegeBean.enrichNewPrivilegeAndGetExtra(oldBean, newBean, true);
                resourcePrivilegeBean.setPrivilege(newBean);
                // createSingleResourcePrivilege converts the merged bean back to a value string
                // before the insert.
                createSingleResourcePrivilege(operator, resourcePrivilegeBean);
                rs.getStatus().put(resourcePrivilegeBean.getResName(), DataOperationException.OP.UPDATE + ErrorCode.SUCCESS.format);
            } catch (Throwable t) {
                ErrorCode err = ErrorCode.parse(t);
                AusException e = AusException.format(t);
                rs.getStatus().put(resourcePrivilegeBean.getResName(), e.getMessage());
                // As in the create path, the result code keeps the highest error level seen across
                // beans.
                rs.setCode(Math.max(rs.getCode(), err.level.value));
            }
        }
        return rs;
    }


    /**
     * For each bean, looks up every record with the same resName and resType and deletes them by
     * key through the varargs overload.
     */
    private void deleteResourcePrivilege(String operator, List<ResourcePrivilegeBean> metaBean) throws AusException {
        for (ResourcePrivilegeBean resourcePrivilegeBean : metaBean) {
            MetaQueryBean metaQueryBean = new MetaQueryBean();
            metaQueryBean.addFilter("resName", MetaQueryBean.Operator.EQ, resourcePrivilegeBean.getResName()).addFilter("resType", MetaQueryBean.Operator.EQ, resourcePrivilegeBean.getResType().toString());
            List<ResourcePrivilegeBean> listResPrivilegeBean = query(operator, metaQueryBean);
            List<String> keysList = new ArrayList<>();
            for (ResourcePrivilegeBean existingBean : listResPrivilegeBean) {
                keysList.add(existingBean.getKey());
            }
            String[] tmp = new String[keysList.size()];
            // The array argument selects the String... overload rather than this List overload.
            deleteResourcePrivilege(operator, keysList.toArray(tmp));
        }
    }


    /**
     * Builds one system privilege bean from every policy entity, joining their strings with
     * spaces.
     */
    public AusPrivilegeBean listAllSysPrivilege(String operator) throws AusException {
        StringBuilder privilege = new StringBuilder();
        for (LinkedHashMap<String, PrivilegePolicyEntity> map : privilegeConfig.values()) {
            for (PrivilegePolicyEntity entity : map.values()) {
                // A null string in the shared policy entity is replaced in place with an empty
                // one, so later callers see "" too.
                if (entity.sysPrivilege == null)
                    entity.sysPrivilege = "";
                // A string is skipped when it already occurs anywhere in the text built so far;
                // after "read write " the string "read" is skipped.
                if (!privilege.toString().contains(entity.sysPrivilege))
                    privilege.append(entity.sysPrivilege + " ");
            }
        }
        return AusPrivilegeBean.fromValues(privilege.toString(), false);
    }

    /**
     * Same collection as listAllSysPrivilege, but over resource privilege strings, parsed with the
     * resource flag.
     */
    public AusPrivilegeBean listAllResPrivilege(String operator) throws AusException {
        StringBuilder privilege = new StringBuilder();
        for (LinkedHashMap<String, PrivilegePolicyEntity> map : privilegeConfig.values()) {
            for (PrivilegePolicyEntity entity : map.values()) {
                if (entity.resPrivilege == null)
                    entity.resPrivilege = "";
                if (!privilege.toString().contains(entity.resPrivilege))
                    privilege.append(entity.resPrivilege + " ");
            }
        }
        return AusPrivilegeBean.fromValues(privilege.toString(), true);
    }

    /**
     * Runs a query against type META_TYPE in "ausmeta" and returns raw beans whose privileges are
     * still strings in resPrivilege; callers convert them.
     */
    public List<ResourcePrivilegeBean> query(String operator, MetaQueryBean queryBean) throws AusException {
        log.info("{} query {}:{} {}", operator, "ausmeta", META_TYPE, queryBean);
        List<ResourcePrivilegeBean> rs = new ArrayList<>();
        Client client = null;
        try {
            client = context.getConnection();
            List<String> rsJSON = ClientBasicQueryUtil.searchSourcesAsJSON(client, queryBean, new String[]{"ausmeta"}, new String[]{META_TYPE});
            // A null search result leaves the list empty instead of failing.
            if (rsJSON != null) rsJSON.forEach(item -> rs.add(gson.fromJson(item, ResourcePrivilegeBean.class)));
        } catch (Throwable t) {
            throw AusException.format(t);
        } finally {
            context.release(client);
        }
        return rs;
    }
}
