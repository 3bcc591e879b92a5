/*
 * Tests the meta managers against a live Elasticsearch: users, roles, system and resource
 * privileges, generic MetaManager calls on data sources, and logs. Fixtures are written straight
 * into the ausmeta and auslog indices by installUser, writeLog and raw inserts. Outcomes are read
 * back with doc, which flushes and then fetches by the MD5 of the key, so tests check both what
 * the managers answer and what is stored. Calls made as "admin" are expected to succeed, while
 * calls as installed users with few rights are expected to be refused. refusal peels wrappers off
 * the exception a refused call throws. Each test first deletes or overwrites its own i4_ records,
 * so a rerun starts from the same state.
 */
package com.galrotix.aus.meta;

import static org.junit.Assert.*;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.AuthenticationException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.exception.IllegalUserException;
import com.galrotix.aus.common.model.*;
import com.galrotix.aus.common.tool.MD5Util;
import com.galrotix.aus.meta.datasource.DataSourceManager;
import com.galrotix.aus.meta.datasource.model.DataSourceBean;
import com.galrotix.aus.meta.log.LogManager;
import com.galrotix.aus.meta.log.model.LogBean;
import com.galrotix.aus.meta.log.model.LogSearchBean;
import com.galrotix.aus.meta.plugin.model.CollectorBean;
import com.galrotix.aus.meta.privilege.PrivilegeManager;
import com.galrotix.aus.meta.privilege.PrivilegeManager.CheckBean;
import com.galrotix.aus.meta.privilege.PrivilegeValidation;
import com.galrotix.aus.meta.privilege.model.AusPrivilegeBean;
import com.galrotix.aus.meta.privilege.model.ResourcePrivilegeBean;
import com.galrotix.aus.meta.user.RoleManager;
import com.galrotix.aus.meta.user.RoleManagerI;
import com.galrotix.aus.meta.user.UserManager;
import com.galrotix.aus.meta.user.UserManagerI;

import java.util.*;

import org.elasticsearch.client.Client;
import org.junit.Test;

/**
 * Users, roles, privileges, generic MetaManager calls and logs, as admin and as users
 * without rights (brought in as the installer brings admin).
 */
public class MetaStoreTest extends EsTestBase {
    /**
     * Every helper takes a connection from this context and hands it back in a finally block, even
     * when an insert or get throws.
     */
    static final ESConnectionContext ctx = new ESConnectionContext(AusMetaConfiguration.getInstance());
    static final UserManagerI users = UserManager.getInstance();
    static final RoleManagerI roles = RoleManager.instance;
    /**
     * The managers are shared singletons. State written by one test, such as users, roles and
     * grants, stays in the index for the others, which is why each test uses its own names.
     */
    static final PrivilegeManager pm = PrivilegeManager.instance;

    /** The real exception a call ends with (proxy wrappers peeled off). */
    static Throwable refusal(Call c) {
        // Any Throwable counts as the refusal, including runtime errors.
        try {
            c.run();
        } catch (Throwable t) {
            return AusException.getRealException(t);
        }
        // fail sits outside the try, so its AssertionError is not caught as a refusal; the return
        // after it only satisfies the compiler.
        fail("not refused");
        return null;
    }

    /** Puts a user document into ausmeta/userinfo as the installer puts admin (password "pw"). */
    static void installUser(String name, String sysPrivilege) throws Exception {
        // The id is the MD5 of the user name, the same key that doc computes. Deleting first
        // resets the password and privileges left by an earlier run.
        Document d = new Document("ausmeta", "userinfo", MD5Util.md5(name), null);
        Client c = ctx.getConnection();
        try {
            ClientAccessUtil.delete(c, d);
            // sysPrivilege is a space-separated list such as "USER_DELETE USER_QUERY", and an
            // empty string means no system rights.
            d.setSource(new UserBean(name, "pw", name, sysPrivilege, null, "").toJSON());
            ClientAccessUtil.insert(c, d);
            // The flush lets the managers read the user at once.
            ClientAccessUtil.flush(c, "ausmeta");
        } finally {
            ctx.release(c);
        }
    }

    /** The stored source of a document, null when absent. */
    static Map<?, ?> doc(String index, String type, String key) throws Exception {
        Client c = ctx.getConnection();
        try {
            ClientAccessUtil.flush(c, index);
            String src = ClientAccessUtil.getByID(c, new Document(index, type, MD5Util.md5(key), null)).getSource();
            // An absent document yields null rather than an exception, which lets tests assertNull
            // after a delete.
            return src == null ? null : ClientAccessUtil.gson.fromJson(src, Map.class);
        } finally {
            ctx.release(c);
        }
    }

    static AusPrivilegeBean priv(ResourceType type, String... names) {
        AusPrivilegeBean b = new AusPrivilegeBean();
        for (String n : names) b.add(type, n);
        return b;
    }

    static RoleBean role(String name, AusPrivilegeBean privilege, Object... members) throws Exception {
        // The role is deleted first, whether or not it exists, so members and privileges always
        // start from the arguments. members holds plain user names.
        roles.delete("admin", name);
        RoleBean r = new RoleBean();
        r.roleName = name;
        r.member = new ArrayList<>(Arrays.asList(members));
        r.setPrivilege(privilege);
        roles.create("admin", r);
        return r;
    }

    static ResourcePrivilegeBean grant(String resName, ResourceType type, String user, AusPrivilegeBean p) {
        // The grant's key joins the resource name, type and user with a "u" marker; for example
        // i4_g1, DATASOURCE and i4_someone give i4_g1_DATASOURCE_u_i4_someone.
        ResourcePrivilegeBean g = new ResourcePrivilegeBean(resName, type, null, user, null, null);
        g.setPrivilege(p);
        return g;
    }

    static DataSourceBean ds(String name, String description) {
        DataSourceBean b = new DataSourceBean();
        b.dataSourceName = name;
        b.dataSourceType = "mysql";
        b.description = description;
        return b;
    }

    @Test
    public void userCreateStopsAtLicence() throws Exception {
        Throwable t = refusal(() -> users.create("admin", new UserBean("i4_new", "pw", "n", null, null, null)));
        // The licence check's message is on the AusException's parent, and the user document must
        // not have been written.
        assertTrue(((AusException) t).parent.getMessage().contains("licence refused"));
        assertNull(doc("ausmeta", "userinfo", "i4_new"));
    }

    @Test
    public void userReads() throws Throwable {
        installUser("i4_alice", "DATASET_QUERY");
        // The role gives i4_alice ROLE 查看, on top of her own DATASET_QUERY.
        role("i4_readers", priv(ResourceType.ROLE, "查看"), "i4_alice");

        assertEquals("i4_alice", users.get("i4_alice", "i4_alice").getName());
        UserBean info = users.getUserInfo("admin", "i4_alice");
        assertEquals(Collections.singletonList("i4_readers"), info.getRoleName());
        // DATASET_QUERY in sysPrivilege is reported back as the operation name 查看 under DATASET.
        assertEquals(Collections.singletonList("查看"), info.getPrivilege().get(ResourceType.DATASET));
        assertEquals(Collections.singletonList("超级管理员"), users.getUserInfo("admin", "admin").getRoleName());
        // i4_alice may read admin's name, but the answer carries no password.
        UserBean name = users.getName("i4_alice", "admin");
        assertEquals("admin", name.getName());
        assertNull(name.getPassword());

        List<UserBean> all = users.listUser("admin");
        UserBean listed = all.stream().filter(u -> u.getUserName().equals("i4_alice")).findFirst().get();
        assertEquals(Collections.singletonList("i4_readers"), listed.getRoleName());
        // getUserNums counts one fewer user than listUser returns.
        assertEquals(all.size() - 1, users.getUserNums());
    }

    @Test
    public void validUser() throws Throwable {
        installUser("i4_val", "");
        // The right password returns without throwing.
        users.validUser("i4_val", "pw");
        Throwable wrong = refusal(() -> users.validUser("i4_val", "bad"));
        assertTrue(wrong instanceof IllegalUserException);
        // A wrong password and an unknown user throw the same exception type, and only the error
        // code tells them apart.
        assertEquals(ErrorCode.ILLEGALPASSWORD_EXCEPTION, ErrorCode.parse(wrong));
        try { // through the proxy, as the manager throws it
            users.validUser("i4_val", "bad");
            fail("not refused");
        } catch (IllegalUserException e) {
            assertEquals(ErrorCode.ILLEGALPASSWORD_EXCEPTION, ErrorCode.parse(e));
        }
        Throwable unknown = refusal(() -> users.validUser("i4_nobody", "pw"));
        assertTrue(unknown instanceof IllegalUserException);
        assertEquals(ErrorCode.ILLEGALUSER_EXCEPTION, ErrorCode.parse(unknown));
    }

    @Test
    public void emptyListFieldFailsBeanValidation() {
        CollectorBean c = new CollectorBean("i21_c", "i21.Collector", "d", new ArrayList<>());
        // An empty props list trips an assert inside valid, so the refusal is an AssertionError
        // carrying that message.
        assertEquals("props can't be empty", assertThrows(AssertionError.class, () -> c.valid("admin", OperationType.CREATE)).getMessage());
    }

    @Test
    public void modifyAndChownUser() throws Throwable {
        installUser("i4_mod", "DATASET_QUERY");
        installUser("i4_other", "");
        // The null sysPrivilege in the bean leaves the stored DATASET_QUERY untouched, while name
        // and password are replaced.
        users.modifyUserInfo("i4_mod", new UserBean("i4_mod", "pw2", "Mod", null, null, null));
        Map<?, ?> stored = doc("ausmeta", "userinfo", "i4_mod");
        assertEquals("Mod", stored.get("name"));
        assertEquals("pw2", stored.get("password"));
        assertEquals("DATASET_QUERY", stored.get("sysPrivilege"));
        UserBean own = new UserBean("i4_mod", null, null, "USER_ADMIN USER_QUERY", null, null);
        users.modifyUserInfo("i4_mod", own); // a user's own privileges are not theirs to set
        own.setPrivilege(priv(ResourceType.USER, "授权"));
        users.modifyUserInfo("i4_mod", own);
        assertEquals("DATASET_QUERY", doc("ausmeta", "userinfo", "i4_mod").get("sysPrivilege"));
        // Changing another user's record as i4_mod is refused for lack of system privilege.
        assertEquals(ErrorCode.SYSPRIVILEGE_EXCEPTION,
                code(() -> users.modifyUserInfo("i4_mod", new UserBean("i4_other", null, "x", null, null, null))));

        UserBean chown = new UserBean();
        chown.setUserName("i4_mod");
        chown.setPrivilege(priv(ResourceType.USER, "查看"));
        // chown as admin replaces the whole sysPrivilege: USER 查看 becomes "USER_QUERY", and
        // DATASET_QUERY is gone.
        users.chownUser("admin", chown);
        assertEquals("USER_QUERY", doc("ausmeta", "userinfo", "i4_mod").get("sysPrivilege"));
    }

    @Test
    public void deleteUser() throws Throwable {
        installUser("i4_del", "");
        installUser("i4_keep", "");
        installUser("i4_deleter", "USER_DELETE USER_QUERY ROLE_MODIFY ROLE_QUERY");
        role("i4_delrole", null, "i4_del", "i4_keep");
        // A dashboard grant for i4_del, so the assertions below can show that deleting a user also
        // removes that user's grants.
        pm.createResourcePrivilege("admin", Collections.singletonList(grant("i4_deldash", ResourceType.DASHBOARD, "i4_del", priv(ResourceType.DASHBOARD, "查看"))));

        // A refused deletion does not throw; the reason appears in the per-name status map.
        DeleteResultBean self = users.delete("i4_deleter", "i4_deleter");
        assertEquals(new AusException(ErrorCode.META_CANNOT_DELETE_SELF_EXCEPTION).getMessage(), self.getStatus().get("i4_deleter"));
        // In one call admin is refused and i4_del is deleted. The role then keeps only i4_keep,
        // and the dashboard grant is gone.
        DeleteResultBean rs = users.delete("admin", "admin", "i4_del");
        assertEquals(new AusException(ErrorCode.META_CANNOT_DELETE_ADMIN_EXCEPTION).getMessage(), rs.getStatus().get("admin"));
        assertNotNull(doc("ausmeta", "userinfo", "admin"));
        assertNull(doc("ausmeta", "userinfo", "i4_del"));
        assertEquals(Collections.singletonList("i4_keep"), doc("ausmeta", "role", "i4_delrole").get("member"));
        assertNull(doc("ausmeta", "auth", "i4_deldash_DASHBOARD_u_i4_del"));
    }

    @Test
    public void roles() throws Throwable {
        installUser("i4_ra", "");
        installUser("i4_rb", "");
        role("i4_r1", priv(ResourceType.ROLE, "查看"), "i4_ra");
        // ROLE 查看 is stored in the role document as "ROLE_QUERY".
        assertEquals("ROLE_QUERY", doc("ausmeta", "role", "i4_r1").get("sysPrivilege"));

        RoleBean m = new RoleBean();
        m.roleName = "i4_r1";
        m.desc = "d2";
        // Only roleName and desc are set, and afterwards only desc is checked.
        roles.modify("admin", m);
        assertEquals("d2", doc("ausmeta", "role", "i4_r1").get("desc"));
        RoleBean listed = roles.list("admin").stream().filter(r -> "i4_r1".equals(r.roleName)).findFirst().get();
        assertEquals(Collections.singletonList("查看"), listed.getPrivilege().get(ResourceType.ROLE));
        // listRole fills member with UserBean objects rather than the plain names stored in the
        // document.
        RoleBean withUsers = roles.listRole("admin").stream().filter(r -> "i4_r1".equals(r.roleName)).findFirst().get();
        assertEquals("i4_ra", ((UserBean) withUsers.member.get(0)).getUserName());

        roles.addMemberToRole("admin", "i4_r1", "i4_rb"); // seen at once, with no refresh of our own
        assertEquals(Collections.singletonList("i4_r1"), roles.listRolesFromUser("admin", "i4_rb"));
        // i4_rb may list its own roles without any system privilege.
        assertEquals(Collections.singletonList("i4_r1"), roles.listRolesFromUser("i4_rb", "i4_rb"));
        roles.removeMemberFromRole("admin", "i4_r1", "i4_rb");
        assertEquals(Collections.singletonList("i4_ra"), doc("ausmeta", "role", "i4_r1").get("member"));

        // i4_ra, a member of the role, may read its info, including members as UserBeans and the
        // privilege names.
        RoleBean info = roles.getRoleInfo("i4_ra", "i4_r1");
        assertEquals("i4_ra", ((UserBean) info.member.get(0)).getUserName());
        assertEquals(Collections.singletonList("查看"), info.getPrivilege().get(ResourceType.ROLE));
        m.setPrivilege(priv(ResourceType.ROLE, "查看", "修改"));
        // chownRole takes m, whose privilege now also holds 修改, and adds ROLE_MODIFY to the stored
        // role.
        roles.chownRole("admin", m);
        assertTrue(((String) doc("ausmeta", "role", "i4_r1").get("sysPrivilege")).contains("ROLE_MODIFY"));

        // Code 0 marks success, here and in the bulk and grant calls below.
        assertEquals(0, roles.delete("admin", "i4_r1").getCode());
        assertNull(doc("ausmeta", "role", "i4_r1"));
        Client c = ctx.getConnection(); // a role stored with no member list
        try {
            ClientAccessUtil.insert(c, "ausmeta", "role", MD5Util.md5("i4_bare"), Collections.singletonMap("roleName", "i4_bare"));
            ClientAccessUtil.flush(c, "ausmeta");
        } finally {
            ctx.release(c);
        }
        // A stored role with no member field comes back with an empty member list rather than
        // null.
        assertTrue(roles.getRoleInfo("admin", "i4_bare").member.isEmpty());
    }

    @Test
    public void proxyRefusesUserWithoutRights() throws Throwable {
        installUser("i4_none", "");
        role("i4_guarded", null);
        // i4_none has an empty sysPrivilege, so the delete is refused and the role document is
        // left in place.
        Throwable t = refusal(() -> roles.delete("i4_none", "i4_guarded"));
        assertEquals(ErrorCode.SYSPRIVILEGE_EXCEPTION, ErrorCode.parse(t));
        assertFalse(t instanceof AuthenticationException); // the proxy's check, not the manager's
        assertNotNull(doc("ausmeta", "role", "i4_guarded"));
        // Reading another user's info and querying logs are refused the same way.
        assertEquals(ErrorCode.SYSPRIVILEGE_EXCEPTION, code(() -> users.getUserInfo("i4_none", "admin")));
        assertEquals(ErrorCode.SYSPRIVILEGE_EXCEPTION, code(() -> LogManager.getInstance().queryLog("i4_none", new LogSearchBean())));
    }

    @Test
    public void systemPrivileges() throws Throwable {
        installUser("i4_sp", "DATASET_QUERY DATASET_MODIFY");
        role("i4_sprole", priv(ResourceType.ROLE, "查看"), "i4_sp");
        AusPrivilegeBean p = pm.listSystemPrivilege("admin", "i4_sp");
        // The user's own DATASET_QUERY DATASET_MODIFY shows up as 查看 and 修改, merged with ROLE 查看
        // from the role.
        assertEquals(Arrays.asList("查看", "修改"), p.get(ResourceType.DATASET));
        assertEquals(Collections.singletonList("查看"), p.get(ResourceType.ROLE));
        installUser("i4_near", "MYUSER_CREATE"); // holds a privilege whose name only contains USER_CREATE
        // The check must not be satisfied by a privilege name that merely contains USER_CREATE.
        assertEquals(ErrorCode.SYSPRIVILEGE_EXCEPTION,
                code(() -> PrivilegeValidation.validSystemPrivilege("i4_near", ResourceType.USER, OperationType.CREATE)));
        // USER offers these five system operations, in this order.
        assertEquals(Arrays.asList("创建", "查看", "修改", "删除", "授权"), pm.listAllSysPrivilege("admin").get(ResourceType.USER));
        AusPrivilegeBean res = pm.listAllResPrivilege("admin");
        // USER has no resource privileges, while DATASOURCE offers at least 查看, 修改 and 删除.
        assertTrue(res.get(ResourceType.USER).isEmpty());
        assertTrue(res.get(ResourceType.DATASOURCE).containsAll(Arrays.asList("查看", "修改", "删除")));

        // taking 查看 away also takes 修改, which needs it
        CheckBean.CheckBeanList checks = new CheckBean.CheckBeanList();
        checks.add(new CheckBean("i4_sp", null, priv(ResourceType.DATASET, "修改")));
        // The check passes 修改 without 查看 for i4_sp, and the answer's "remove" entry lists 数据集-修改.
        assertTrue(pm.checkSysPrivilege("admin", checks).get("remove").toString().contains("数据集-修改"));
    }

    @Test
    public void resourceGrants() throws Throwable {
        installUser("i4_grantee", "DATASOURCE_QUERY");
        DataSourceManager m = new DataSourceManager();
        // The source is PROTECTED, so i4_grantee sees it only through a grant; any grant left by
        // an earlier run is deleted before the first list.
        m.delete("admin", "i4_shared");
        DataSourceBean shared = ds("i4_shared", null);
        shared.visable = MetaBean.Visable.PROTECTED;
        m.create("admin", shared);
        ResourcePrivilegeBean g = grant("i4_shared", ResourceType.DATASOURCE, "i4_grantee", priv(ResourceType.DATASOURCE, "查看"));
        pm.deleteResourcePrivilege("admin", g.getKey());
        assertFalse(m.list("i4_grantee").stream().anyMatch(b -> "i4_shared".equals(b.dataSourceName)));

        assertEquals(0, pm.createResourcePrivilege("admin", Collections.singletonList(g)).getCode());
        // 查看 on DATASOURCE is stored as "DATASOURCE_QUERY", and the source becomes visible in the
        // grantee's list.
        assertEquals("DATASOURCE_QUERY", doc("ausmeta", "auth", g.getKey()).get("resPrivilege"));
        assertTrue(m.list("i4_grantee").stream().anyMatch(b -> "i4_shared".equals(b.dataSourceName)));

        g.setPrivilege(priv(ResourceType.DATASOURCE, "查看", "修改"));
        pm.modifyResourcePrivilege("admin", Collections.singletonList(g));
        assertTrue(((String) doc("ausmeta", "auth", g.getKey()).get("resPrivilege")).contains("DATASOURCE_MODIFY"));
        // The type is passed as the string "DATASOURCE", and exactly one grant exists for
        // i4_shared.
        List<ResourcePrivilegeBean> listed = pm.listResourcePrivilege("admin", "DATASOURCE", "i4_shared");
        assertEquals(1, listed.size());
        assertEquals(Arrays.asList("查看", "修改"), listed.get(0).getPrivilege().get(ResourceType.DATASOURCE));
        assertEquals(Arrays.asList("查看", "修改"), pm.getResourcePrivilege("admin", g.getKey()).getPrivilege().get(ResourceType.DATASOURCE));
        // An unknown key returns null rather than throwing.
        assertNull(pm.getResourcePrivilege("admin", "i4_no_such_grant"));
        MetaQueryBean byName = new MetaQueryBean();
        byName.addFilter("resName", MetaQueryBean.Operator.EQ, "i4_shared");
        // The EQ filter on resName finds the same single grant through a query.
        List<ResourcePrivilegeBean> queried = pm.queryResourcePrivilege("admin", byName);
        assertEquals(1, queried.size());
        assertEquals(Arrays.asList("查看", "修改"), queried.get(0).getPrivilege().get(ResourceType.DATASOURCE));

        // checked against the stored grant: taking 查看 away also takes 修改
        CheckBean.CheckBeanList checks = new CheckBean.CheckBeanList();
        // With a resource name and type, the check is made against the stored grant for i4_shared.
        checks.add(new CheckBean("i4_grantee", null, priv(ResourceType.DATASOURCE, "修改"), "i4_shared", ResourceType.DATASOURCE));
        assertTrue(pm.checkResPrivilege("admin", checks).get("remove").toString().contains("数据源-修改"));

        g.setPrivilege(priv(ResourceType.DATASOURCE, "修改")); // and so it is stored
        pm.modifyResourcePrivilege("admin", Collections.singletonList(g));
        // Storing 修改 without 查看 leaves an empty privilege string.
        assertEquals("", doc("ausmeta", "auth", g.getKey()).get("resPrivilege"));

        pm.deleteResourcePrivilege("admin", g.getKey());
        // Once the grant is deleted, the protected source drops out of the grantee's list again.
        assertNull(doc("ausmeta", "auth", g.getKey()));
        assertFalse(m.list("i4_grantee").stream().anyMatch(b -> "i4_shared".equals(b.dataSourceName)));
    }

    @Test
    public void fullTextKeepsPublicRecordsOfOthers() throws Throwable {
        installUser("i4_reader", "DATASOURCE_QUERY");
        DataSourceManager m = new DataSourceManager();
        m.delete("admin", "i4_pub_hit", "i4_pub_miss");
        for (String name : new String[]{"i4_pub_hit", "i4_pub_miss"}) {
            // Both sources are PUBLIC and owned by admin; only the hit's description contains
            // i4_lyon.
            DataSourceBean b = ds(name, name.endsWith("hit") ? "i4_lyon" : "i4_paris");
            b.visable = MetaBean.Visable.PUBLIC;
            m.create("admin", b);
        }
        MetaQueryBean q = new MetaQueryBean();
        q.setFullText("description:i4_lyon");
        // The full-text query run as i4_reader must still match other owners' public records, and
        // only the matching one.
        List<DataSourceBean> found = m.query("i4_reader", q);
        assertEquals(Collections.singletonList("i4_pub_hit"), Arrays.asList(found.stream().map(b -> b.dataSourceName).toArray()));
    }

    @Test
    public void genericMetaManagerCalls() throws Throwable {
        DataSourceManager m = new DataSourceManager();
        m.delete("admin", "i4_g1", "i4_g2", "i4_g3", "i4_g4");
        // i4_g2 is created with "c" and then modified to "m". i4_g3 is upserted as "u" and then
        // overwritten with "u2" by the bulk upsert, which also creates i4_g4.
        assertEquals(0, m.bulkCreate("admin", new DataSourceBean[]{ds("i4_g1", "c"), ds("i4_g2", "c")}).getCode());
        assertEquals(0, m.bulkModify("admin", new DataSourceBean[]{ds("i4_g2", "m")}).getCode());
        m.upsert("admin", ds("i4_g3", "u"));
        assertEquals(0, m.bulkUpsert("admin", new DataSourceBean[]{ds("i4_g3", "u2"), ds("i4_g4", "u")}).getCode());
        // The assertion expects the answers in the order of the requested keys.
        List<DataSourceBean> got = m.multiGet("admin", new String[]{"i4_g1", "i4_g2", "i4_g3", "i4_g4"});
        assertEquals(Arrays.asList("c", "m", "u2", "u"), Arrays.asList(got.get(0).description, got.get(1).description,
                got.get(2).description, got.get(3).description));
        // The creator, admin, is reported as the owner.
        assertEquals("admin", m.getOwner("admin", "i4_g1"));

        ResourcePrivilegeBean.ResourcePrivilegeBeanList list = new ResourcePrivilegeBean.ResourcePrivilegeBeanList();
        list.add(grant("i4_g1", ResourceType.DATASOURCE, "i4_someone", priv(ResourceType.DATASOURCE, "查看")));
        // chown stores the grant under the key built from resName, type and user.
        m.chown("admin", list);
        assertEquals("DATASOURCE_QUERY", doc("ausmeta", "auth", "i4_g1_DATASOURCE_u_i4_someone").get("resPrivilege"));
    }

    static void writeLog(String id, String time, String level, String app, String resType, String monitorApp) throws Exception {
        // A monitorApp also sets the monitor status "i4_up", which queryService later reports.
        LogBean b = new LogBean(time, level, "i4_op", app, "op_" + id, null, "r", resType, "ok", 1f, null,
                monitorApp == null ? null : "i4_up", monitorApp, null);
        Client c = ctx.getConnection();
        try {
            // Upserting with a fixed id means a rerun overwrites these entries instead of adding
            // more.
            ClientAccessUtil.upsert(c, new Document("auslog", "logs", id, b.toJSON()));
            ClientAccessUtil.flush(c, "auslog");
        } finally {
            ctx.release(c);
        }
    }

    @Test
    public void logs() throws Throwable {
        writeLog("i4_l1", "2001-02-03 10:00:00", "ERROR", "view", "DATASET", null);
        writeLog("i4_l2", "2001-02-03 11:00:00", "INFO", "view", "DATASET", null);
        writeLog("i4_l3", "2001-02-03 12:00:00", "ERROR", "search", "REPORT", "mql");
        // This one is on the next day, outside the range searched below.
        writeLog("i4_l4", "2001-02-04 12:00:00", "ERROR", "view", "DATASET", null);

        LogSearchBean s = new LogSearchBean(null, "2001-02-03 00:00:00", "2001-02-03 23:59:59");
        s.setLogLevel("ERROR");
        s.setOperator("i4_op");
        s.setAppName("view");
        s.setResType("DATASET");
        // Only i4_l1 passes every filter: i4_l2 is INFO, i4_l3 has app search, and i4_l4 is out of
        // range.
        List<LogBean> found = LogManager.getInstance().queryLog("admin", s);
        assertEquals(1, found.size());
        assertEquals("op_i4_l1", found.get(0).operateName);

        List<LogBean> services = LogManager.getInstance().queryService("admin", new LogSearchBean(null, "2001-02-03 00:00:00", "2001-02-03 23:59:59"));
        // Services come in the order search, meta, view, datain. Counts for the day are one for
        // search (i4_l3), two for view (i4_l1, i4_l2) and none for the other two.
        assertEquals(Arrays.asList("search", "meta", "view", "datain"), Arrays.asList(services.get(0).appName,
                services.get(1).appName, services.get(2).appName, services.get(3).appName));
        assertEquals(Arrays.asList("1次", "0次", "2次", "0次"), Arrays.asList(services.get(0).frequency,
                services.get(1).frequency, services.get(2).frequency, services.get(3).frequency));
        assertEquals("i4_up", services.get(0).monitorStatus);

        // written through the manager: a log entry has no key, so Elasticsearch makes its id
        LogManager.getInstance().create("admin", new LogBean("2001-02-05 10:00:00", "INFO", "i4_writer", "meta",
                "op_created", null, "r", "LOG", "ok", 1f, null, null, null, null));
        s = new LogSearchBean(null, "2001-02-05 00:00:00", "2001-02-05 23:59:59");
        s.setOperator("i4_writer");
        // The entry created through the manager is found by operator within its day.
        assertEquals("op_created", LogManager.getInstance().queryLog("admin", s).get(0).operateName);
    }
}
