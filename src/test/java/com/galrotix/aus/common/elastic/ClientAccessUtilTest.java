package com.galrotix.aus.common.elastic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataExistException;
import com.galrotix.aus.common.exception.DataNotExistException;
import com.galrotix.aus.common.exception.ErrorCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.IndexTemplateMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.junit.AfterClass;
import org.junit.Test;

public class ClientAccessUtilTest extends EsTestBase {

    static Client client() {
        return new ESConnectionContext(AusMetaConfiguration.getInstance()).getConnection();
    }

    /** Creates the index anew (one shard, no replica), with the mappings given if any. */
    static Client fresh(String index, String mappings) throws Exception {
        Client c = client();
        if (ClientAccessUtil.isIndexExists(c, index)) {
            ClientAccessUtil.deleteIndex(c, index);
        }
        assertTrue(ClientAccessUtil.createIndex(c, index, "{\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":0}"
                + (mappings == null ? "" : ",\"mappings\":" + mappings) + "}"));
        return c;
    }

    static Map<?, ?> json(String source) {
        return ClientAccessUtil.gson.fromJson(source, Map.class);
    }

    static String source(Client c, String index, String id) throws Exception {
        return ClientAccessUtil.getByID(c, new Document(index, "t", id, null)).getSource();
    }

    @AfterClass
    public static void dropIndices() {
        client().admin().indices().prepareDelete("i3_*").get();
    }

    private static Object mappingType(Client c, String index, String type, String field) {
        Map<?, ?> props = (Map<?, ?>) c.admin().indices().prepareGetMappings(index).get().mappings().get(index).get(type)
                .getSourceAsMap().get("properties");
        return ((Map<?, ?>) props.get(field)).get("type");
    }

    @Test
    public void administersIndices() throws Exception {
        Client c = fresh("i3_adm1", null);
        c.admin().indices().prepareDelete("i3_adm2*", "i3_adm3*").get();
        assertTrue(ClientAccessUtil.createIndex(c, "i3_adm2", Settings.builder().put("number_of_shards", 1)
                .put("number_of_replicas", 0), "{\"properties\":{\"a\":{\"type\":\"keyword\"}}}"));
        assertTrue(ClientAccessUtil.createIndex(c, "i3_adm3", XContentFactory.jsonBuilder().startObject()
                .field("number_of_shards", 1).field("number_of_replicas", 0).endObject(), "{\"properties\":{\"b\":{\"type\":\"long\"}}}"));
        assertTrue(ClientAccessUtil.isIndexExists(c, "i3_adm3"));
        assertEquals("long", mappingType(c, "i3_adm3", "i3_adm3", "b"));
        assertTrue(ClientAccessUtil.updateMappings(c, "i3_adm2", "{\"properties\":{\"c\":{\"type\":\"date\"}}}"));
        assertEquals("keyword", mappingType(c, "i3_adm2", "i3_adm2", "a"));
        assertEquals("date", mappingType(c, "i3_adm2", "i3_adm2", "c"));

        assertTrue(ClientAccessUtil.updateSettings(c, "i3_adm2", Settings.builder().put("index.refresh_interval", "7s")));
        assertTrue(ClientAccessUtil.updateSettings(c, "i3_adm3", Collections.singletonMap("index.max_result_window", 500)));
        assertEquals("7s", c.admin().indices().prepareGetSettings("i3_adm2").get().getSetting("i3_adm2", "index.refresh_interval"));
        assertEquals("500", c.admin().indices().prepareGetSettings("i3_adm3").get().getSetting("i3_adm3", "index.max_result_window"));

        assertTrue(ClientAccessUtil.offlineIndex(c, "i3_adm3"));
        assertEquals(IndexMetaData.State.CLOSE, c.admin().cluster().prepareState().get().getState().metaData().index("i3_adm3").getState());
        assertTrue(ClientAccessUtil.onlineIndex(c, "i3_adm3"));
        assertEquals(IndexMetaData.State.OPEN, c.admin().cluster().prepareState().get().getState().metaData().index("i3_adm3").getState());

        ClientAccessUtil.insert(c, new Document("i3_adm1", "t", "{\"a\":1}"));
        ClientAccessUtil.insert(c, new Document("i3_adm1", "t", "{\"a\":2}"));
        ClientAccessUtil.flush(c, "i3_adm1");
        assertEquals(2, ClientAccessUtil.getIndexCount(c, "i3_adm1").getCount());
        assertEquals(1, ClientAccessUtil.getClusterNodesNum(c));

        assertTrue(ClientAccessUtil.addAlias(c, "i3_adm1", "i3_alias"));
        assertEquals(Collections.singleton("i3_adm1"), ClientAccessUtil.getIndexNameByAlias(c, "i3_alias"));
        assertTrue(ClientAccessUtil.addUniqueAlias(c, "i3_adm2", "i3_alias"));
        assertEquals(Collections.singleton("i3_adm2"), ClientAccessUtil.getIndexNameByAlias(c, "i3_alias"));
        assertTrue(ClientAccessUtil.removeAlias(c, "i3_adm2", "i3_alias"));
        assertTrue(ClientAccessUtil.getIndexNameByAlias(c, "i3_alias").isEmpty());

        assertTrue(ClientAccessUtil.deleteIndex(c, "i3_adm2"));
        assertFalse(ClientAccessUtil.isIndexExists(c, "i3_adm2"));
    }

    @Test
    public void managesTemplates() throws Exception {
        Client c = client();
        // the two first forms name the mapping type and the index pattern after the template
        assertTrue(ClientAccessUtil.createTemplate(c, "i3_tpa", Settings.builder().put("number_of_shards", 1),
                "{\"properties\":{\"a\":{\"type\":\"keyword\"}}}", true));
        assertTrue(ClientAccessUtil.createTemplate(c, "i3_tpb", XContentFactory.jsonBuilder().startObject()
                .startObject("settings").field("number_of_shards", 1).endObject().endObject(), "{\"properties\":{}}", true));
        assertTrue(ClientAccessUtil.createTemplate(c, "i3_tpc", "{\"template\":\"i3_tpc_*\",\"settings\":{\"number_of_shards\":1}}", true));
        // without force an existing template stays as it is
        assertTrue(ClientAccessUtil.createTemplate(c, "i3_tpc", "{\"template\":\"i3_tpc_*\",\"settings\":{\"number_of_shards\":2}}", false));
        List<IndexTemplateMetaData> tpls = c.admin().indices().prepareGetTemplates("i3_tpb", "i3_tpc").get().getIndexTemplates();
        assertEquals(2, tpls.size());
        for (IndexTemplateMetaData t : tpls) {
            assertEquals(t.getName() + "_*", t.template());
            assertEquals("1", t.settings().get("index.number_of_shards"));
        }
        assertTrue(ClientAccessUtil.isTemplateExists(c, "i3_tpb"));

        fresh("i3_tpa_1", null);
        ClientAccessUtil.insert(c, "i3_tpa_1", "i3_tpa", "1", Collections.singletonMap("a", "x"));
        assertEquals("keyword", mappingType(c, "i3_tpa_1", "i3_tpa", "a"));
        assertArrayEquals(new String[]{"i3_tpa_1"}, ClientAccessUtil.listIndices(c, true, "i3_tpa"));
        assertTrue(Arrays.asList(ClientAccessUtil.listIndices(c, false, null)).contains("i3_tpa_1"));

        for (String t : new String[]{"i3_tpa", "i3_tpb", "i3_tpc"}) {
            assertTrue(ClientAccessUtil.deleteTemplate(c, t));
            assertFalse(ClientAccessUtil.isTemplateExists(c, t));
        }
        assertTrue(ClientAccessUtil.deleteTemplate(c, "i3_tpa"));
    }

    @Test
    public void writesAndReadsDocuments() throws Exception {
        Client c = fresh("i3_doc", null);
        assertEquals("d1", ClientAccessUtil.insert(c, new Document("i3_doc", "t", "d1", "{\"a\":1,\"b\":\"x\"}")));
        String generated = ClientAccessUtil.insert(c, new Document("i3_doc", "t", "{\"a\":2}"));
        assertEquals("{\"a\":2}", source(c, "i3_doc", generated));
        assertEquals("d2", ClientAccessUtil.insert(c, "i3_doc", "t", "d2", Collections.singletonMap("a", 3)));
        ClientAccessUtil.insert(c, "i3_doc", "t", "d2", Collections.singletonMap("a", 4));
        assertEquals(json("{\"a\":4}"), json(source(c, "i3_doc", "d2")));
        assertEquals("d3", ClientAccessUtil.upsert(c, new Document("i3_doc", "t", "d3", "{\"a\":5}")));
        ClientAccessUtil.upsert(c, new Document("i3_doc", "t", "d3", "{\"b\":\"y\"}"));
        assertEquals(json("{\"a\":5,\"b\":\"y\"}"), json(source(c, "i3_doc", "d3")));

        assertTrue(ClientAccessUtil.update(c, new Document("i3_doc", "t", "d1", "{\"a\":10}")));
        assertEquals(json("{\"a\":10,\"b\":\"x\"}"), json(source(c, "i3_doc", "d1")));
        Document old = ClientAccessUtil.updateAndGetOld(c, new Document("i3_doc", "t", "d1", "{\"a\":11}"));
        assertEquals(json("{\"a\":10,\"b\":\"x\"}"), json(old.getSource()));
        Document now = ClientAccessUtil.updateAndGetNew(c, new Document("i3_doc", "t", "d1", "{\"b\":\"z\"}"));
        assertEquals(json("{\"a\":11,\"b\":\"z\"}"), json(now.getSource()));

        List<Document> two = ClientAccessUtil.getByIds(c, new Document[]{new Document("i3_doc", "t", "d1", null),
                new Document("i3_doc", "t", "d2", null)});
        assertEquals(json("{\"a\":11,\"b\":\"z\"}"), json(two.get(0).getSource()));
        assertEquals("d2", two.get(1).getId());
        two = ClientAccessUtil.getByIds(c, "i3_doc", "t", new String[]{"d2", "d3"});
        assertEquals(json("{\"a\":5,\"b\":\"y\"}"), json(two.get(1).getSource()));

        assertTrue(ClientAccessUtil.delete(c, new Document("i3_doc", "t", "d2", null)));
        assertNull(source(c, "i3_doc", "d2"));
        Document gone = ClientAccessUtil.deleteAndGet(c, new Document("i3_doc", "t", "d3", null));
        assertEquals(json("{\"a\":5,\"b\":\"y\"}"), json(gone.getSource()));
        assertNull(source(c, "i3_doc", "d3"));
        ClientAccessUtil.flush(c, "i3_doc");
        assertEquals(2, ClientAccessUtil.getIndexCount(c, "i3_doc").getCount());
    }

    @Test
    public void reportsDuplicateAndMissingData() throws Exception {
        Client c = fresh("i3_err", null);
        Document doc = new Document("i3_err", "t", "e1", "{\"a\":1}");
        ClientAccessUtil.insert(c, doc);
        try {
            ClientAccessUtil.insert(c, doc);
            fail();
        } catch (DataExistException e) {
            assertEquals("{\"a\":1}", source(c, "i3_err", "e1"));
        }
        Document missing = new Document("i3_err", "t", "nope", "{\"a\":2}");
        try {
            ClientAccessUtil.update(c, missing);
            fail();
        } catch (DataNotExistException e) {
            assertNull(source(c, "i3_err", "nope"));
        }
        try {
            ClientAccessUtil.deleteAndGet(c, missing);
            fail();
        } catch (DataNotExistException e) {
        }
        assertFalse(ClientAccessUtil.delete(c, missing));
        try {
            ClientAccessUtil.deleteIndex(c, "i3_missing");
            fail();
        } catch (AusException e) {
            assertEquals(ErrorCode.INDEX_NOT_FOUND, e.code);
        }
    }
}
