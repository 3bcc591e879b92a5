/*
 * Tests ClientAccessUtil and the connection and bulk helpers against the test node. It covers the
 * shared client and the pooled client, index and template administration, single-document writes
 * and reads, the errors for duplicate and missing data, and bulk writes through every entry point.
 * Tests create their indices anew with fresh, all under the i3_ prefix, and dropIndices deletes
 * them after the class. Where field order may differ, sources are compared as parsed maps.
 */
package com.galrotix.aus.common.elastic;

import static com.galrotix.aus.common.elastic.ClientAccessUtil.*;
import static org.junit.Assert.*;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataExistException;
import com.galrotix.aus.common.exception.DataNotExistException;
import com.galrotix.aus.common.exception.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.IndexTemplateMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.junit.AfterClass;
import org.junit.Test;

public class ElasticAccessTest extends EsTestBase {

    /**
     * Each call makes a new context on the meta configuration; sharesOneClientWithoutPool shows
     * that they all hand back the same client.
     */
    static Client client() {
        return new ESConnectionContext(AusMetaConfiguration.getInstance()).getConnection();
    }

    /** Creates the index anew (one shard, no replica), with the mappings given if any. */
    static Client fresh(String index, String mappings) throws Exception {
        Client c = client();
        // Deleting first means every run starts from an empty index with the settings given,
        // whatever an earlier run left behind.
        if (isIndexExists(c, index)) {
            deleteIndex(c, index);
        }
        // One shard and no replica, since a single node has nowhere to put a replica; mappings,
        // when given, go into the same create body.
        assertTrue(createIndex(c, index, "{\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":0}"
                + (mappings == null ? "" : ",\"mappings\":" + mappings) + "}"));
        return c;
    }

    static Document d(String index, String id, String source) {
        return new Document(index, "t", id, source);
    }

    static Map<?, ?> json(String source) {
        // Parses with ClientAccessUtil's gson into a Map, so two sources compare equal whatever
        // the order of their keys.
        return gson.fromJson(source, Map.class);
    }

    static String source(Client c, String index, String id) throws Exception {
        // Only the index and id of the Document matter for the read; for a missing id the tests
        // below get a null source back.
        return getByID(c, d(index, id, null)).getSource();
    }

    @Test
    public void sharesOneClientWithoutPool() throws Exception {
        ESConnectionContext context = new ESConnectionContext(AusMetaConfiguration.getInstance());
        Client client = context.getConnection();
        // Without client.pool, contexts on the same cluster share one client, whichever
        // configuration, name or address they are asked with.
        assertSame(client, context.getConnection());
        assertSame(client, new ESConnectionContext(AusServiceConfiguration.getInstance()).getConnection());
        assertSame(client, context.getConnection("aus-cluster", "127.0.0.1", 9300));
        // The test node is the only node in the cluster.
        assertEquals(1, getClusterNodesNum(client));
    }

    @Test
    public void poolHandsOutUpToMaxNumAndTakesBack() throws Exception {
        AusServiceConfiguration conf = new AusServiceConfiguration();
        HashMap<String, Object> keys = new HashMap<>();
        // a cluster.name key of its own gives this context its own (pooled) factory; es.settings,
        // which the clients are built from, still names the node's cluster
        keys.put("cluster.name", "i3_pool");
        keys.put("client.pool", true);
        // With maxNum 1, a second getConnection has to wait until the first client comes back.
        keys.put("connection.pool.maxNum", 1);
        conf.addConf(keys);
        ESConnectionContext context = new ESConnectionContext(conf);
        Client pooled = context.getConnection();
        try {
            // The pooled client is its own and not the shared one.
            assertNotSame(new ESConnectionContext(AusMetaConfiguration.getInstance()).getConnection(), pooled);
            assertEquals(1, getClusterNodesNum(pooled));
            // maxNum clients are out: the next caller waits until one is released
            AtomicReference<Client> next = new AtomicReference<>();
            Thread waiting = new Thread(() -> next.set(context.getConnection()));
            waiting.start();
            // After 300 ms the thread must still be waiting, because the only client is still out.
            waiting.join(300);
            assertTrue(waiting.isAlive());
            // Releasing the client wakes the waiting thread, which must receive that very client.
            context.release(pooled);
            waiting.join(5000);
            assertSame(pooled, next.get());
        } finally {
            // Closing this client leaves the shared client that other tests use untouched, since
            // the two differ.
            pooled.close();
        }
    }

    @AfterClass
    public static void dropIndices() {
        // The wildcard removes every index this class created, including those a failed test left
        // behind.
        client().admin().indices().prepareDelete("i3_*").get();
    }

    private static Object mappingType(Client c, String index, String type, String field) {
        // Reads the type of one field from the mapping that the index holds for the given mapping
        // type.
        Map<?, ?> props = (Map<?, ?>) c.admin().indices().prepareGetMappings(index).get().mappings().get(index).get(type)
                .getSourceAsMap().get("properties");
        return ((Map<?, ?>) props.get(field)).get("type");
    }

    private static IndexMetaData.State state(Client c, String index) {
        return c.admin().cluster().prepareState().get().getState().metaData().index(index).getState();
    }

    @Test
    public void administersIndices() throws Exception {
        Client c = fresh("i3_adm1", null);
        // Removes leftovers of earlier runs; wildcard patterns do not fail when nothing matches.
        c.admin().indices().prepareDelete("i3_adm2*", "i3_adm3*").get();
        // This form takes settings and mapping separately, and the mapping type comes out named
        // after the index, as the reads of i3_adm3 and i3_adm2 show.
        assertTrue(createIndex(c, "i3_adm2", Settings.builder().put("number_of_shards", 1)
                .put("number_of_replicas", 0), "{\"properties\":{\"a\":{\"type\":\"keyword\"}}}"));
        assertTrue(createIndex(c, "i3_adm3", XContentFactory.jsonBuilder().startObject()
                .field("number_of_shards", 1).field("number_of_replicas", 0).endObject(), "{\"properties\":{\"b\":{\"type\":\"long\"}}}"));
        assertEquals("long", mappingType(c, "i3_adm3", "i3_adm3", "b"));
        // updateMappings adds field c and keeps field a as it was.
        assertTrue(updateMappings(c, "i3_adm2", "{\"properties\":{\"c\":{\"type\":\"date\"}}}"));
        assertEquals("keyword", mappingType(c, "i3_adm2", "i3_adm2", "a"));
        assertEquals("date", mappingType(c, "i3_adm2", "i3_adm2", "c"));

        assertTrue(updateSettings(c, "i3_adm2", Settings.builder().put("index.refresh_interval", "7s")));
        // Settings may come as a builder or as a plain map; both land on the index and read back
        // as 7s/500.
        assertTrue(updateSettings(c, "i3_adm2", Collections.singletonMap("index.max_result_window", 500)));
        Settings set = c.admin().indices().prepareGetSettings("i3_adm2").get().getIndexToSettings().get("i3_adm2");
        assertEquals("7s/500", set.get("index.refresh_interval") + "/" + set.get("index.max_result_window"));

        // offlineIndex closes the index and onlineIndex opens it again, each checked against the
        // cluster state.
        assertTrue(offlineIndex(c, "i3_adm3"));
        assertEquals(IndexMetaData.State.CLOSE, state(c, "i3_adm3"));
        assertTrue(onlineIndex(c, "i3_adm3"));
        assertEquals(IndexMetaData.State.OPEN, state(c, "i3_adm3"));

        bulk(c, Arrays.asList(d("i3_adm1", "1", "{}"), d("i3_adm1", "2", "{}")));
        // The flush makes the count see both documents.
        flush(c, "i3_adm1");
        assertEquals(2, getIndexCount(c, "i3_adm1").getCount());
        assertEquals(1, getClusterNodesNum(c));

        // addAlias puts one more index behind the alias; addUniqueAlias moves the alias, so
        // afterwards only i3_adm2 is behind it.
        assertTrue(addAlias(c, "i3_adm1", "i3_alias"));
        assertEquals(Collections.singleton("i3_adm1"), getIndexNameByAlias(c, "i3_alias"));
        assertTrue(addUniqueAlias(c, "i3_adm2", "i3_alias"));
        assertEquals(Collections.singleton("i3_adm2"), getIndexNameByAlias(c, "i3_alias"));
        assertTrue(removeAlias(c, "i3_adm2", "i3_alias"));
        assertTrue(getIndexNameByAlias(c, "i3_alias").isEmpty());

        assertTrue(deleteIndex(c, "i3_adm2"));
        assertFalse(isIndexExists(c, "i3_adm2"));
    }

    @Test
    public void managesTemplates() throws Exception {
        Client c = client();
        // the two first forms name the mapping type and the index pattern after the template
        assertTrue(createTemplate(c, "i3_tpa", Settings.builder().put("number_of_shards", 1),
                "{\"properties\":{\"a\":{\"type\":\"keyword\"}}}", true));
        assertTrue(createTemplate(c, "i3_tpb", XContentFactory.jsonBuilder().startObject()
                .field("number_of_shards", 1).endObject(), "{\"properties\":{}}", true));
        // The third form takes the whole template body, including the index pattern.
        assertTrue(createTemplate(c, "i3_tpc", "{\"template\":\"i3_tpc_*\",\"settings\":{\"number_of_shards\":1}}", true));
        // without force an existing template stays as it is
        assertTrue(createTemplate(c, "i3_tpc", "{\"template\":\"i3_tpc_*\",\"settings\":{\"number_of_shards\":2}}", false));
        assertTrue(createTemplate(c, "i3_tpa", Settings.builder().put("number_of_shards", 2), "{\"properties\":{}}", false));
        assertTrue(createTemplate(c, "i3_tpb", XContentFactory.jsonBuilder().startObject()
                .field("number_of_shards", 2).endObject(), "{\"properties\":{}}", false));
        // After the calls without force, every template still has its first pattern, name_*, and a
        // shard count of 1.
        for (IndexTemplateMetaData t : c.admin().indices().prepareGetTemplates("i3_tp*").get().getIndexTemplates()) {
            assertEquals(t.getName() + "_*/1", t.template() + "/" + t.settings().get("index.number_of_shards"));
        }

        // An index matching i3_tpa_* takes the template's mapping for type i3_tpa, which the
        // keyword check on field a shows.
        fresh("i3_tpa_1", null);
        insert(c, "i3_tpa_1", "i3_tpa", "1", Collections.singletonMap("a", "x"));
        assertEquals("keyword", mappingType(c, "i3_tpa_1", "i3_tpa", "a"));
        // With true and i3_tpa only i3_tpa_1 comes back; with false and null the list holds it
        // among all the indices.
        assertArrayEquals(new String[]{"i3_tpa_1"}, listIndices(c, true, "i3_tpa"));
        assertTrue(Arrays.asList(listIndices(c, false, null)).contains("i3_tpa_1"));

        for (String t : new String[]{"i3_tpa", "i3_tpb", "i3_tpc"}) {
            assertTrue(isTemplateExists(c, t));
            assertTrue(deleteTemplate(c, t));
            assertFalse(isTemplateExists(c, t));
        }
        // Deleting a template that is already gone still returns true.
        assertTrue(deleteTemplate(c, "i3_tpa"));
    }

    @Test
    public void writesAndReadsDocuments() throws Exception {
        Client c = fresh("i3_doc", null);
        // insert returns the id; with a null id Elasticsearch makes one, and the source is then
        // read back through that id.
        assertEquals("d1", insert(c, d("i3_doc", "d1", "{\"a\":1,\"b\":\"x\"}")));
        String generated = insert(c, d("i3_doc", null, "{\"a\":2}"));
        assertEquals("{\"a\":2}", source(c, "i3_doc", generated));
        assertEquals("d2", insert(c, "i3_doc", "t", "d2", Collections.singletonMap("a", 3)));
        // Inserting an existing id through the map form overwrites the source, so a becomes 4;
        // inserting a Document twice fails instead, as reportsDuplicateAndMissingData shows.
        insert(c, "i3_doc", "t", "d2", Collections.singletonMap("a", 4));
        assertEquals(json("{\"a\":4}"), json(source(c, "i3_doc", "d2")));
        // upsert first creates d3, then merges b into it and keeps a.
        assertEquals("d3", upsert(c, d("i3_doc", "d3", "{\"a\":5}")));
        upsert(c, d("i3_doc", "d3", "{\"b\":\"y\"}"));
        assertEquals(json("{\"a\":5,\"b\":\"y\"}"), json(source(c, "i3_doc", "d3")));

        // update merges the fields it is given: a changes and b stays.
        assertTrue(update(c, d("i3_doc", "d1", "{\"a\":10}")));
        assertEquals(json("{\"a\":10,\"b\":\"x\"}"), json(source(c, "i3_doc", "d1")));
        // updateAndGetOld returns the source before the change and updateAndGetNew the source
        // after it, so a is 10 and then 11.
        Document old = updateAndGetOld(c, d("i3_doc", "d1", "{\"a\":11}"));
        assertEquals(json("{\"a\":10,\"b\":\"x\"}"), json(old.getSource()));
        Document now = updateAndGetNew(c, d("i3_doc", "d1", "{\"b\":\"z\"}"));
        assertEquals(json("{\"a\":11,\"b\":\"z\"}"), json(now.getSource()));

        // getByIds returns the documents in the order asked, so index 1 is d2 here and d3 below.
        List<Document> two = getByIds(c, new Document[]{d("i3_doc", "d1", null), d("i3_doc", "d2", null)});
        assertEquals(json("{\"a\":4}"), json(two.get(1).getSource()));
        two = getByIds(c, "i3_doc", "t", new String[]{"d2", "d3"});
        assertEquals(json("{\"a\":5,\"b\":\"y\"}"), json(two.get(1).getSource()));

        assertTrue(delete(c, d("i3_doc", "d2", null)));
        // deleteAndGet hands back the source as it was before the deletion.
        Document gone = deleteAndGet(c, d("i3_doc", "d3", null));
        assertEquals(json("{\"a\":5,\"b\":\"y\"}"), json(gone.getSource()));
        flush(c, "i3_doc");
        // d1 and the document with the generated id are what remain.
        assertEquals(2, getIndexCount(c, "i3_doc").getCount());
    }

    @Test
    public void reportsDuplicateAndMissingData() throws Exception {
        Client c = fresh("i3_err", null);
        Document doc = d("i3_err", "e1", "{\"a\":1}");
        insert(c, doc);
        try {
            // A second insert of a Document with the same id throws DataExistException.
            insert(c, doc);
            fail();
        } catch (DataExistException e) {
        }
        Document missing = d("i3_err", "nope", "{\"a\":2}");
        try {
            // update of a missing id throws DataNotExistException, and so does deleteAndGet, while
            // plain delete only returns false.
            update(c, missing);
            fail();
        } catch (DataNotExistException e) {
        }
        try {
            deleteAndGet(c, missing);
            fail();
        } catch (DataNotExistException e) {
        }
        assertFalse(delete(c, missing));
        try {
            deleteIndex(c, "i3_missing");
            fail();
        } catch (AusException e) {
            // A missing index is reported through the exception's code as INDEX_NOT_FOUND.
            assertEquals(ErrorCode.INDEX_NOT_FOUND, e.code);
        }
    }

    @Test
    public void bulkFailuresAreReported() throws Exception {
        Client c = fresh("i3_bfail", "{\"t\":{\"properties\":{\"n\":{\"type\":\"integer\"}}}}");
        // an item the mapping refuses fails the call; the others are written
        refused(ErrorCode.DATA_OPERATION_EXCEPTION, () -> bulk(c, Arrays.asList(d("i3_bfail", "f1", "{\"n\":1}"),
                d("i3_bfail", "f2", "{\"n\":\"x\"}"))));
        // f1 was written even though f2's string could not go into the integer field n.
        assertNotNull(source(c, "i3_bfail", "f1"));
        // a document without a type fails its whole bulk: nothing of it is indexed or counted
        BulkDataOperator op = new BulkDataOperator(new AusServiceConfiguration());
        op.bulkInsert(new ArrayList<>(Arrays.asList(d("i3_bfail", "f3", "{}"), new Document("i3_bfail", null, "f4", "{}"))));
        // The checks come after close, once the operator is done with its documents.
        op.close();
        assertNull(source(c, "i3_bfail", "f3"));
        assertEquals(0, op.getCount());
    }

    private static Document bdoc(String id) {
        // The source repeats the id, so every stored document can be checked against its own id.
        return d("i3_bulk", id, "{\"n\":\"" + id + "\"}");
    }

    @Test
    public void bulkWritesLand() throws Exception {
        Client c = fresh("i3_bulk", null);
        // bulkInsert on a client returns the number of documents it was given to write, here 2.
        assertEquals(2, bulkInsert(c, Arrays.asList(bdoc("b1"), bdoc("b2"))));
        bulk(c, Arrays.asList(bdoc("b3"), d("i3_bulk", null, "{\"n\":\"gen\"}")));

        // The documents given to this processor are sent by closeBulkProcessor at the latest,
        // before the count at the end.
        BulkProcessor bp = getBulkProcessor(c, 100, 5, 1, 0);
        Map<String, Map<String, ?>> byId = new LinkedHashMap<>();
        byId.put("b4", Collections.singletonMap("n", "b4"));
        byId.put("b5", Collections.singletonMap("n", "b5"));
        // The map form takes documents keyed by id and returns how many it queued, here 2.
        assertEquals(2, bulkInsert(bp, "i3_bulk", "t", byId));
        Map<String, Object> b6 = new LinkedHashMap<>();
        b6.put("n", "b6");
        b6.put("m", 2); // two fields, one document
        // This form takes one document's id and then its type, the reverse of the order in the map
        // form.
        assertEquals(1, bulkInsert(bp, "i3_bulk", "b6", "t", b6));
        assertEquals(1, bulkInsert(bp, Arrays.asList(bdoc("b7"))));
        closeBulkProcessor(bp);

        // With one processor at most, the processor released is the one handed out again.
        BulkProcessorPool pool = new BulkProcessorPool(1, 1);
        BulkProcessor pooled = pool.getResource();
        bulkInsert(pooled, Arrays.asList(bdoc("b8")));
        assertTrue(pool.release(pooled));
        assertSame(pooled, pool.getResource());
        closeBulkProcessor(pooled);

        AusServiceConfiguration conf = new AusServiceConfiguration();
        HashMap<String, Object> keys = new HashMap<>();
        keys.put("bulkActions", 2);
        keys.put("concurrentRequests", 0);
        conf.addConf(keys);
        // try-with-resources closes the operator, so b11 has been handled before the count below.
        try (BulkDataOperator op = new BulkDataOperator(conf)) {
            assertEquals(2, op.bulkInsert(new ArrayList<>(Arrays.asList(bdoc("b9"), bdoc("b10")))));
            // bulkActions 2 with no concurrent requests: the two are sent before close
            assertNotNull(source(c, "i3_bulk", "b10"));
            op.insert(bdoc("b11"));
            // Three: the two documents of the bulk call plus b11.
            assertEquals(3, op.getCount());
        }
        flush(c, "i3_bulk");
        // Twelve documents: b1 to b11 plus the one with a generated id.
        assertEquals(12, getIndexCount(c, "i3_bulk").getCount());
        for (int i = 1; i <= 11; i++) {
            // Spaces are stripped before comparing, in case the stored text is formatted; b6 also
            // carries its extra field m.
            assertEquals("{\"n\":\"b" + i + (i == 6 ? "\",\"m\":2}" : "\"}"), source(c, "i3_bulk", "b" + i).replace(" ", ""));
        }
    }
}
