/*
 * Drives the dataset manager against a live search cluster and checks the results in the cluster
 * itself: index mappings and settings for plain datasets, index templates for partitioned ones,
 * open or closed index state, and document counts. setUp opens one shared client and adds a second
 * user with only create and query privileges, used for the privilege case of delete. Each test
 * builds its datasets through create, which first removes the stored record, template and indices
 * an earlier run left, so tests depend neither on each other nor on a clean cluster.
 */
package com.galrotix.aus.meta.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.tool.MD5Util;
import com.galrotix.aus.meta.dataset.model.DatasetBean;
import com.galrotix.aus.meta.dataset.model.FieldBean;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.IndexTemplateMetaData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatasetManagerTest extends EsTestBase {
    /**
     * A user without admin's rights, added to the meta store by setUp and used as the refused
     * caller in deleteDataset.
     */
    static final String GUEST = "i5_guest";
    /**
     * One connection shared by all tests, taken in setUp and given back in tearDown.
     */
    static ESConnectionContext service;
    static Client es;
    static DatasetManagerI dm;

    @BeforeClass
    public static void setUp() throws Exception {
        service = new ESConnectionContext(AusServiceConfiguration.getInstance());
        es = service.getConnection();
        dm = DatasetManager.getInstance();
        // The privilege string grants only dataset create and query, which lets GUEST make its own
        // dataset but not delete admin's.
        addUser(GUEST, "DATASET_CREATE DATASET_QUERY");
    }

    @AfterClass
    public static void tearDown() {
        service.release(es);
    }

    /** A user other than admin, brought in as the installer brings admin. */
    static void addUser(String name, String sysPrivilege) throws Exception {
        ESConnectionContext meta = new ESConnectionContext(AusMetaConfiguration.getInstance());
        Client c = meta.getConnection();
        try {
            // The user document's id is the MD5 of the name, so a rerun finds the record written
            // before.
            Document doc = new Document("ausmeta", "userinfo", MD5Util.md5(name), null);
            // Written only when absent, so an existing record keeps its old privileges even if
            // sysPrivilege differs.
            if (ClientAccessUtil.getByID(c, doc).getSource() == null) {
                doc.setSource(String.format("{\"userName\":\"%s\",\"password\":\"x\",\"name\":\"%s\",\"sysPrivilege\":\"%s\"}",
                        name, name, sysPrivilege));
                ClientAccessUtil.insert(c, doc);
                // Flushed so that later reads of the meta index by the manager can find the new
                // user.
                ClientAccessUtil.flush(c, "ausmeta");
            }
        } finally {
            // The meta connection is released in finally even when the lookup or insert throws.
            meta.release(c);
        }
    }

    /**
     * analyzer may be null for fields that take none, as with keyword and long below.
     */
    static FieldBean field(String name, String type, String analyzer) {
        FieldBean f = new FieldBean();
        f.setFieldName(name);
        f.setType(type);
        f.setAnalyzer(analyzer);
        return f;
    }

    /** A new dataset of the owner's; what an earlier run on the same node left is removed first. */
    static DatasetBean create(String name, boolean partition, String owner) throws Exception {
        // The dataset record is keyed by the MD5 of its name, like the user records above.
        ClientAccessUtil.delete(es, new Document("ausmeta", "dataset", MD5Util.md5(name), null));
        ClientAccessUtil.deleteTemplate(es, name);
        // Removes every index listIndices returns for the name, then the plain index if it still
        // exists, so both plain and partitioned leftovers go.
        for (String index : ClientAccessUtil.listIndices(es, true, name)) {
            ClientAccessUtil.deleteIndex(es, index);
        }
        if (ClientAccessUtil.isIndexExists(es, name)) {
            ClientAccessUtil.deleteIndex(es, name);
        }
        // Three fields, a text field with the aus_default analyzer, a keyword and a long, which
        // the schema sizes and type checks in the tests rely on.
        DatasetBean bean = bean(name, partition, field("title", "text", "aus_default"),
                field("city", "keyword", null), field("amount", "long", null));
        bean.setOwner(owner);
        dm.createDataset(owner, bean);
        // Returns the record as stored and read back, not the bean that was sent.
        return dm.get(owner, name);
    }

    /**
     * The owner is always admin here and create overrides it; one shard and zero replicas stay
     * within the limits checked in analyzersAndMaxSettings even for a single data node, where the
     * replica limit is 0.
     */
    static DatasetBean bean(String name, boolean partition, FieldBean... fields) {
        HashMap<String, ArrayList<FieldBean>> schema = new HashMap<>();
        schema.put("properties", new ArrayList<>(Arrays.asList(fields)));
        return DatasetBean.builder().datasetName(name).owner("admin").shard(1).replication(0)
                .isPartition(partition).schema(schema).build();
    }

    /**
     * Reads the live mapping; index is used twice because the mapping type has the same name as
     * the index, as the inserts in listDataset also use.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> indexFields(String index) throws Exception {
        return (Map<String, Map<String, Object>>) es.admin().indices().prepareGetMappings(index).get()
                .getMappings().get(index).get(index).sourceAsMap().get("properties");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> templateFields(String name) throws Exception {
        // Every caller also checks that the template matches the name followed by _* and carries
        // the aus_default pattern analyzer.
        IndexTemplateMetaData t = es.admin().indices().prepareGetTemplates(name).get().getIndexTemplates().get(0);
        assertEquals(name + "_*", t.template());
        assertEquals("pattern", t.settings().get("index.analysis.analyzer.aus_default.type"));
        // The template mapping is stored compressed; convertToMap unpacks it, and the result is
        // keyed by the type name, which is the dataset name.
        Map<String, Object> mapping = org.elasticsearch.common.xcontent.XContentHelper.convertToMap(
                t.mappings().get(name).compressedReference(), false).v2();
        return (Map<String, Map<String, Object>>) ((Map<String, Object>) mapping.get(name)).get("properties");
    }


    @Test
    public void analyzersAndMaxSettings() throws Exception {
        assertTrue(dm.listAnalyzers("admin").contains("aus_default"));
        JsonObject analyzer = ((JsonObject) dm.getAnalyzer().get("analyzer")).getAsJsonObject("aus_default");
        assertEquals("pattern", analyzer.get("type").getAsString());
        // Limits scale with data nodes: ten shards per node and one replica fewer than the node
        // count, so one node gives maxShardNum 10 and maxReplicationNum 0.
        int nodes = es.admin().cluster().prepareHealth().get().getNumberOfDataNodes();
        assertEquals(String.format("{\"maxShardNum\":%d,\"maxReplicationNum\":%d}", nodes * 10, nodes - 1),
                dm.getMaxSettingNums("admin"));
    }

    @Test
    public void createDataset() throws Exception {
        DatasetBean record = create("i5_create", false, "admin");
        assertEquals(DatasetBean.Status.ONLINIE, record.getStatus());
        // The three fields sent come back in the stored schema.
        assertEquals(3, record.getSchema().get("properties").size());
        Map<String, Map<String, Object>> fields = indexFields("i5_create");
        assertEquals("text", fields.get("title").get("type"));
        assertEquals("aus_default", fields.get("title").get("analyzer"));
        assertEquals("long", fields.get("amount").get("type"));
        assertEquals("pattern", es.admin().indices().prepareGetSettings("i5_create").get()
                .getSetting("i5_create", "index.analysis.analyzer.aus_default.type"));

        create("i5_create_part", true, "admin");
        // A partitioned dataset gets only a template and no index under its own name.
        assertFalse(ClientAccessUtil.isIndexExists(es, "i5_create_part"));
        assertEquals("keyword", templateFields("i5_create_part").get("city").get("type"));

        // A name already used refuses creation with a code that depends on the kind: existing
        // index or existing template.
        refused(ErrorCode.INDEX_ALREADY_CREATED, () -> dm.createDataset("admin", bean("i5_create", false, field("x", "long", null))));
        refused(ErrorCode.TEMPLATE_ALREADY_CREATED, () -> dm.createDataset("admin", bean("i5_create_part", true, field("x", "long", null))));
    }

    @Test
    public void listDataset() throws Exception {
        create("i5_list", false, "admin");
        create("i5_list_part", true, "admin");
        // Three documents go into the plain index and one into an index under the partitioned
        // dataset's prefix, whose type is the dataset name, so the expected counts are 3 and 1.
        for (String index : new String[]{"i5_list", "i5_list", "i5_list", "i5_list_part_2026"}) {
            ClientAccessUtil.insert(es, new Document(index, index.startsWith("i5_list_part") ? "i5_list_part" : index, null,
                    "{\"title\":\"a，b\",\"city\":\"x\",\"amount\":1}"));
        }
        // Refresh makes the inserts visible to the counts listDataset reads.
        es.admin().indices().prepareRefresh("i5_list*").get();
        Map<String, DatasetBean> listed = new HashMap<>();
        for (DatasetBean b : dm.listDataset("admin")) {
            listed.put(b.getDatasetName(), b);
        }
        assertEquals(3L, (long) listed.get("i5_list").getCount());
        assertTrue(listed.get("i5_list").getSize() > 0);
        assertEquals(1L, (long) listed.get("i5_list_part").getCount());
        // isExists and isTemplateExists each answer for one kind only, so a plain dataset has no
        // template and a partitioned one no index of its name.
        assertTrue(dm.isExists("admin", "i5_list"));
        assertFalse(dm.isExists("admin", "i5_list_part"));
        assertTrue(dm.isTemplateExists("admin", "i5_list_part"));
        assertFalse(dm.isTemplateExists("admin", "i5_list"));
    }

    @Test
    public void modifyDatasetAndUpdateMeta() throws Exception {
        create("i5_modify", false, "admin");
        // The modify adds region to the existing three fields, giving four in the stored schema.
        dm.modifyDataset("admin", bean("i5_modify", false, field("region", "keyword", null)));
        assertEquals("keyword", indexFields("i5_modify").get("region").get("type"));
        assertEquals(4, dm.get("admin", "i5_modify").getSchema().get("properties").size());

        create("i5_modify_part", true, "admin");
        dm.modifyDataset("admin", bean("i5_modify_part", true, field("region", "keyword", null)));
        assertEquals("keyword", templateFields("i5_modify_part").get("region").get("type"));
        // Fields already in the template survive the modify next to the new one.
        assertEquals("long", templateFields("i5_modify_part").get("amount").get("type"));

        // updateMeta gets only the name and visibility, and the visibility is read back through
        // get.
        DatasetBean meta = DatasetBean.builder().datasetName("i5_modify").visable(MetaBean.Visable.PUBLIC).build();
        dm.updateMeta(meta);
        assertEquals(MetaBean.Visable.PUBLIC, dm.get("admin", "i5_modify").getVisable());

        // a request with the other partition flag modifies the dataset as it is, and the flag stays
        dm.modifyDataset("admin", bean("i5_modify_part", false, field("x", "long", null)));
        assertTrue(dm.get("admin", "i5_modify_part").getIsPartition());
        assertEquals("long", templateFields("i5_modify_part").get("x").get("type"));

        // a type change the cluster refuses leaves the stored schema as it was
        refused(ErrorCode.DATA_OPERATION_EXCEPTION, () -> dm.modifyDataset("admin", bean("i5_modify", false, field("amount", "keyword", null))));
        // The stored schema still lists amount as long after the refused change.
        assertEquals("long", dm.get("admin", "i5_modify").getSchema().get("properties").stream()
                .filter(f -> "amount".equals(f.getFieldName())).findFirst().get().getType());
    }

    @Test
    public void offlineAndOnline() throws Exception {
        create("i5_offline", false, "admin");
        // Offlining closes the index, and listDataset then reports it as OFFLINE with count 0
        // instead of failing on the closed index.
        assertEquals(0, dm.offlineDataset("admin", "i5_offline").getCode());
        assertEquals(IndexMetaData.State.CLOSE, state("i5_offline"));
        assertEquals(DatasetBean.Status.OFFLINE, dm.get("admin", "i5_offline").getStatus());
        DatasetBean listed = dm.listDataset("admin").stream().filter(b -> "i5_offline".equals(b.getDatasetName())).findFirst().get();
        assertEquals(DatasetBean.Status.OFFLINE, listed.getStatus());
        assertEquals(0L, (long) listed.getCount());
        // Onlining reopens the same index and sets the status back.
        assertEquals(0, dm.onlineDataset("admin", "i5_offline").getCode());
        assertEquals(IndexMetaData.State.OPEN, state("i5_offline"));
        assertEquals(DatasetBean.Status.ONLINIE, dm.get("admin", "i5_offline").getStatus());
    }

    /**
     * Reads the open or closed state of the index from cluster state metadata.
     */
    static IndexMetaData.State state(String index) {
        return es.admin().cluster().prepareState().get().getState().getMetaData().index(index).getState();
    }

    @Test
    public void deleteDataset() throws Exception {
        create("i5_delete", false, "admin");
        create("i5_delete_part", true, "admin");
        // GUEST makes its own dataset, which it owns and may therefore delete.
        create("i5_delete_own", false, GUEST);
        // GUEST is neither owner of nor granted on admin's dataset; the own one it may delete
        DeleteResultBean rs = dm.deleteDataset(GUEST, "i5_delete", "i5_delete_own");
        // The overall code is the privilege error's level, while the per-name status map records
        // success for the name that was deleted; admin's index is left in place.
        assertEquals(ErrorCode.SYSPRIVILEGE_EXCEPTION.level.value, rs.getCode());
        assertTrue(ClientAccessUtil.isIndexExists(es, "i5_delete"));
        assertEquals(ErrorCode.SUCCESS.toString(), rs.getStatus().get("i5_delete_own"));
        assertFalse(ClientAccessUtil.isIndexExists(es, "i5_delete_own"));

        // admin deletes both kinds at once: the records go, with the index of the plain one and
        // the template of the partitioned one.
        rs = dm.deleteDataset("admin", "i5_delete", "i5_delete_part");
        assertEquals(0, rs.getCode());
        assertNull(dm.getWithoutPrivilegeValidate("i5_delete"));
        assertNull(dm.getWithoutPrivilegeValidate("i5_delete_part"));
        assertFalse(ClientAccessUtil.isIndexExists(es, "i5_delete"));
        assertFalse(ClientAccessUtil.isTemplateExists(es, "i5_delete_part"));
    }
}
