package com.galrotix.aus.common.elastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.configuration.AusServiceConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.client.Client;
import org.junit.Test;

public class BulkTest extends EsTestBase {

    private static Document doc(String id) {
        return new Document("i3_bulk", "t", id, "{\"n\":\"" + id + "\"}");
    }

    @Test
    public void bulkWritesLand() throws Exception {
        Client c = ClientAccessUtilTest.fresh("i3_bulk", null);
        assertEquals(2, ClientAccessUtil.bulkInsert(c, Arrays.asList(doc("b1"), doc("b2"))));
        ClientAccessUtil.bulk(c, Arrays.asList(doc("b3"), new Document("i3_bulk", "t", "{\"n\":\"gen\"}")));

        BulkProcessor bp = ClientAccessUtil.getBulkProcessor(c, 100, 5, 1, 0);
        Map<String, Map<String, ?>> byId = new LinkedHashMap<>();
        byId.put("b4", Collections.singletonMap("n", "b4"));
        byId.put("b5", Collections.singletonMap("n", "b5"));
        assertEquals(2, ClientAccessUtil.bulkInsert(bp, "i3_bulk", "t", byId));
        ClientAccessUtil.bulkInsert(bp, "i3_bulk", "b6", "t", Collections.singletonMap("n", "b6"));
        assertEquals(1, ClientAccessUtil.bulkInsert(bp, Arrays.asList(doc("b7"))));
        ClientAccessUtil.closeBulkProcessor(bp);

        BulkProcessorPool pool = new BulkProcessorPool(1, 1);
        BulkProcessor pooled = pool.getResource();
        ClientAccessUtil.bulkInsert(pooled, Arrays.asList(doc("b8")));
        assertTrue(pool.release(pooled));
        assertSame(pooled, pool.getResource());
        ClientAccessUtil.closeBulkProcessor(pooled);

        AusServiceConfiguration conf = new AusServiceConfiguration();
        HashMap<String, Object> keys = new HashMap<>();
        keys.put("bulkActions", 2);
        keys.put("concurrentRequests", 0);
        conf.addConf(keys);
        try (BulkDataOperator op = new BulkDataOperator(conf)) {
            assertEquals(2, op.bulkInsert(new ArrayList<>(Arrays.asList(doc("b9"), doc("b10")))));
            // bulkActions 2 with no concurrent requests: the two are sent before close
            assertNotNull(ClientAccessUtilTest.source(c, "i3_bulk", "b10"));
            op.insert(doc("b11"));
            assertEquals(3, op.getCount());
        }
        ClientAccessUtil.flush(c, "i3_bulk");
        assertEquals(12, ClientAccessUtil.getIndexCount(c, "i3_bulk").getCount());
        for (int i = 1; i <= 11; i++) {
            assertEquals("{\"n\":\"b" + i + "\"}", ClientAccessUtilTest.source(c, "i3_bulk", "b" + i).replace(" ", ""));
        }
    }
}
