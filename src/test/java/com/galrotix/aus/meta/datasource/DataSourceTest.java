package com.galrotix.aus.meta.datasource;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.tool.ClusterStatusUtil;
import com.galrotix.aus.common.tool.MD5Util;
import com.galrotix.aus.common.tool.SMS4KeyUtil;
import com.galrotix.aus.meta.datasource.model.DataSourceBean;
import com.galrotix.aus.meta.datasource.model.DataSourceFileBean;
import com.galrotix.aus.meta.datasource.model.DataSourceNumBean;
import com.galrotix.aus.meta.datasource.model.DriverBean;
import com.mchange.v2.c3p0.C3P0Registry;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.elasticsearch.client.Client;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Datasources and drivers through DataSource.getInstance() and DriverManager.getInstance(), on H2
 * databases made here, with the AusMPP stand-in (stubs/bin, AusMppDriver). Calls that reach
 * restart (10 s) or restartTest (15 s) are few and grouped.
 */
public class DataSourceTest extends EsTestBase {
    static final String ADMIN = "admin";
    static final String DEPS = "/opt/XDataAus/deps/";
    static final DataSourceI ds = DataSource.getInstance();

    @BeforeClass
    public static void installAusMpp() throws Exception {
        if (!new File("/opt/XDataAus/bin/ausmppRestart.sh").exists()) {
            assertEquals(0, new ProcessBuilder("sh", "stubs/bin/ausmppInstall.sh").inheritIO().start().waitFor());
        }
    }


    /** An H2 database of that name, made with the statements given. */
    static String db(String name, String... ddl) throws Exception {
        try (Statement st = java.sql.DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "").createStatement()) {
            for (String sql : ddl) {
                st.execute(sql);
            }
        }
        return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
    }

    static DataSourceFileBean bean(String name, String url, String keytab) {
        DataSourceFileBean bean = new DataSourceFileBean();
        bean.setDataSourceName(name);
        bean.setDataSourceType("h2");
        Map<String, String> config = new LinkedHashMap<>();
        config.put("url", url);
        config.put("user", "sa");
        config.put("password", "");
        bean.setConnectionConfig(config);
        bean.setFile(keytab == null ? null : Hex.toHexString(keytab.getBytes(StandardCharsets.UTF_8)));
        return bean;
    }

    static Properties catalog(String engine, String name) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(DEPS + engine + "/etc/catalog/" + name + ".properties")) {
            p.load(in);
        }
        return p;
    }

    static String keytab(String engine, String name) throws Exception {
        return new String(Files.readAllBytes(new File(DEPS + engine + "/etc/catalog/" + name + ".keytab").toPath()), StandardCharsets.UTF_8);
    }

    /** SQL as the UI sends it: SM4 with SMS4KeyUtil's default key, hex. */
    static String sm4(String sql) throws Exception {
        Field key = SMS4KeyUtil.class.getDeclaredField("DEFAULT_KEY");
        key.setAccessible(true);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        cipher.init(true, new KeyParameter((byte[]) key.get(null)));
        byte[] in = sql.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int n = cipher.processBytes(in, 0, in.length, out, 0);
        n += cipher.doFinal(out, n);
        return Hex.toHexString(out, 0, n);
    }

    static int typeNum(DataSourceNumBean numBean, String type) {
        for (Map<String, Object> m : numBean.getData()) {
            if (type.equals(m.get("dataSourceType"))) {
                return ((Number) m.get("dataSourceTypeNum")).intValue();
            }
        }
        return 0;
    }

    /** A user other than admin, brought in as an installer brings admin. */
    static void user(String userName, String sysPrivilege) throws Exception {
        ESConnectionContext context = new ESConnectionContext(AusMetaConfiguration.getInstance());
        Client client = context.getConnection();
        try {
            Document doc = new Document("ausmeta", "userinfo", MD5Util.md5(userName), null);
            if (ClientAccessUtil.getByID(client, doc).getSource() == null) {
                doc.setSource("{\"userName\":\"" + userName + "\",\"sysPrivilege\":\"" + sysPrivilege + "\"}");
                ClientAccessUtil.insert(client, doc);
                ClientAccessUtil.flush(client, "ausmeta");
            }
        } finally {
            context.release(client);
        }
    }

    /** add2 and modify2 with a keytab: create, list, sync, detail, SQL on its tables, homepage, modify, delete. */
    @Test
    public void createSyncDetailModifyDelete() throws Exception {
        new DataSourceManager().delete(ADMIN, "i6_a");
        String url = db("i6_a", "CREATE TABLE IF NOT EXISTS T1(A INT, B VARCHAR(9))", "CREATE TABLE IF NOT EXISTS T2(C INT, E ENUM('a', 'b'))",
                "CREATE SCHEMA IF NOT EXISTS S2", "CREATE TABLE IF NOT EXISTS S2.T3(D INT)",
                "DELETE FROM T1", "INSERT INTO T1 VALUES (1, 'x'), (2, 'y'), (3, 'z')");
        DataSourceNumBean before = ds.homepage(ADMIN);

        ds.add2(ADMIN, bean("i6_a", url, "keytab-a"));
        assertEquals("keytab-a", keytab("ausmpp", "i6_a"));
        assertEquals("h2", catalog("ausmpp", "i6_a").getProperty("connector.name"));
        assertEquals(url, catalog("ausmpp", "i6_a").getProperty("connection-url"));
        assertEquals(ADMIN, ds.get(ADMIN, "i6_a").getOwner());
        assertEquals(ErrorCode.DATA_EXIST_EXCEPTION, code(() -> ds.create(ADMIN, bean("i6_a", url, null))));
        DataSourceBean listed = null;
        for (DataSourceBean b : ds.list(ADMIN)) {
            assertNull(b.getSchemaModule());
            listed = "i6_a".equals(b.getDataSourceName()) ? b : listed;
        }
        assertEquals(url, listed.getConnectionConfig().get("url"));

        int pools = C3P0Registry.getNumPooledDataSources();
        ds.syncSchemaInfo(ADMIN, "i6_a");
        assertEquals("{\"PUBLIC\":[{\"tableName\":\"T1\",\"columns\":{\"A\":\"INTEGER\",\"B\":\"CHARACTER VARYING\"}},"
                        + "{\"tableName\":\"T2\",\"columns\":{\"C\":\"INTEGER\",\"E\":\"ENUM(\\u0027a\\u0027, \\u0027b\\u0027)\"}}],\"S2\":[{\"tableName\":\"T3\",\"columns\":{\"D\":\"INTEGER\"}}]}",
                ds.get(ADMIN, "i6_a").getSchemaModule());
        assertEquals("{PUBLIC=[{tableName=T2, columns={C=INTEGER, E=ENUM('a', 'b')}}], S2=[{tableName=T3, columns={D=INTEGER}}]}",
                ds.detail(ADMIN, "i6_a", 1, 2, "").getSchemaModule().toString());
        assertEquals("{PUBLIC=[{tableName=T1, columns={A=INTEGER, B=CHARACTER VARYING}}], S2=[{tableName=T3, columns={D=INTEGER}}]}",
                ds.detail(ADMIN, "i6_a", 0, 10, "T[13]").getSchemaModule().toString());
        assertEquals("[{B=x}, {B=y}]", ds.sql(ADMIN, sm4("SELECT B FROM i6_a.PUBLIC.T1 ORDER BY A"), 2).toString());
        assertTrue(ds.explain(ADMIN, sm4("SELECT B FROM i6_a.PUBLIC.T1")).contains("PUBLIC.T1"));
        assertEquals(pools, C3P0Registry.getNumPooledDataSources());
        DataSourceNumBean after = ds.homepage(ADMIN);
        assertEquals(before.getDataSourceNum() + 1, after.getDataSourceNum());
        assertEquals(before.getTableNum() + 3, after.getTableNum());
        assertEquals(typeNum(before, "h2") + 1, typeNum(after, "h2"));

        String url2 = db("i6_a2", "CREATE TABLE IF NOT EXISTS T9(X INT)");
        ds.modify2(ADMIN, bean("i6_a", url2, "keytab-b"));
        assertEquals("keytab-b", keytab("ausmpp", "i6_a"));
        assertEquals(url2, catalog("ausmpp", "i6_a").getProperty("connection-url"));
        assertEquals(url2, ds.get(ADMIN, "i6_a").getConnectionConfig().get("url"));

        user("i6_user", "DATASOURCE_QUERY DATASOURCE_DELETE");
        assertEquals(ErrorCode.SYSPRIVILEGE_EXCEPTION, code(() -> ds.delete("i6_user", "i6_a")));
        assertEquals(0, ds.delete(ADMIN, "i6_a").getCode());
        assertNull(new DataSourceManager().get(ADMIN, "i6_a"));
        assertFalse(new File(DEPS + "ausmpp/etc/catalog/i6_a.properties").exists());
        assertFalse(new File(DEPS + "ausmpp/etc/catalog/i6_a.keytab").exists());
        assertEquals(ErrorCode.DATA_NOT_EXIST_EXCEPTION, code(() -> ds.delete(ADMIN, "i6_a")));
    }

    /** testConnect2 with and without a keytab: restartTest, then the datasource's tables. */
    @Test
    public void testConnect() throws Exception {
        int pools = C3P0Registry.getNumPooledDataSources();
        String url = db("i6_t", "CREATE TABLE IF NOT EXISTS T1(A INT)");
        ds.testConnect2(ADMIN, bean("i6_t", url, "keytab-t"));
        assertEquals("keytab-t", keytab("ausmpp_test", "i6_t"));
        assertEquals(url, catalog("ausmpp_test", "i6_t").getProperty("connection-url"));

        String empty = db("i6_e");
        assertEquals(ErrorCode.AUSMPP_EXCEPTION, code(() -> ds.testConnect2(ADMIN, bean("i6_e", empty, null))));
        assertEquals(empty, catalog("ausmpp_test", "i6_e").getProperty("connection-url"));
        assertEquals(pools, C3P0Registry.getNumPooledDataSources());
    }

    /** SQL sent SM4-encrypted runs on the engine; rows as JSON, cut at limit. */
    @Test
    public void sqlAndExplain() throws Exception {
        int pools = C3P0Registry.getNumPooledDataSources();
        List<Map<String, Object>> rows = ds.sql(ADMIN, sm4("SELECT X FROM SYSTEM_RANGE(1, 5)"), 3);
        assertEquals("[{X=1}, {X=2}, {X=3}]", rows.toString());
        assertTrue(ds.explain(ADMIN, sm4("SELECT X FROM SYSTEM_RANGE(1, 5)")).contains("SYSTEM_RANGE(1, 5)"));
        assertEquals(ErrorCode.AUSMPP_EXCEPTION, code(() -> ds.sql(ADMIN, sm4("SELECT NOTHING FROM NOWHERE"), 1)));
        assertEquals(ErrorCode.AUSMPP_EXCEPTION, code(() -> ds.explain(ADMIN, sm4("NOT SQL"))));
        assertEquals(pools, C3P0Registry.getNumPooledDataSources());
    }

    /** getConfigStatus follows /opt/XDataAus/conf/config.lock. */
    @Test
    public void configStatus() throws Exception {
        new File("/opt/XDataAus/conf").mkdirs();
        assertEquals("VALID", ds.getConfigStatus());
        try {
            ClusterStatusUtil.setConfigInvalidate();
            assertEquals("INVALID", ds.getConfigStatus());
        } finally {
            ClusterStatusUtil.setConfigValidate();
        }
        assertEquals("VALID", ds.getConfigStatus());
    }

    /** DriverManager detail and uninstall (the driver's files go, then restart). */
    @Test
    public void driverDetailUninstall() throws Exception {
        DriverManagerI dm = DriverManager.getInstance();
        dm.delete(ADMIN, "i6_drv", "i6_drv2");
        dm.create(ADMIN, new DriverBean("i6_drv", null, null, "i6 driver", MetaBean.Visable.PUBLIC));
        File plugin = new File(DEPS + "ausmpp/plugin/i6_drv");
        plugin.mkdirs();
        Files.write(new File(plugin, "i6_drv.jar").toPath(), new byte[]{1});

        DriverBean detail = dm.detail(ADMIN, "i6_drv");
        assertEquals(ADMIN, detail.getOwner());
        assertEquals("i6 driver", detail.getDescription());
        assertNotNull(detail.getTime());
        dm.uninstall(ADMIN, "i6_drv");
        assertFalse(dm.list(ADMIN).stream().anyMatch(d -> "i6_drv".equals(d.getDriverName())));
        assertFalse(plugin.exists());

        // a driver without files: the script fails and the record stays
        dm.create(ADMIN, new DriverBean("i6_drv2", null, null, null, MetaBean.Visable.PUBLIC));
        assertEquals(ErrorCode.DRIVER_UNINSTALL_EXCEPTION, code(() -> dm.uninstall(ADMIN, "i6_drv2")));
        assertTrue(dm.list(ADMIN).stream().anyMatch(d -> "i6_drv2".equals(d.getDriverName())));
    }

    /** DataSourceManager, the plain manager of datasource records. */
    @Test
    public void dataSourceManager() throws Exception {
        DataSourceManager manager = new DataSourceManager();
        manager.delete(ADMIN, "i6_m");
        manager.create(ADMIN, bean("i6_m", "jdbc:h2:mem:i6_m", null));
        assertEquals(ADMIN, manager.get(ADMIN, "i6_m").getOwner());
        assertTrue(manager.list(ADMIN).stream().anyMatch(b -> "i6_m".equals(b.getDataSourceName())));
        assertEquals(0, manager.delete(ADMIN, "i6_m").getCode());
        assertNull(manager.get(ADMIN, "i6_m"));
    }
}
