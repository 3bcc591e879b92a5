/*
 * Checks the meta clients that read data sources, datasets and table unions from a stub view
 * server started once for the class. Records are written straight into the meta store through
 * MetaManager or DatasetManager, then read back through the matching client and picked out of its
 * list by key with find. The last test shows that an unknown manager name or an unreachable URL
 * makes the clients return an empty list or null instead of throwing.
 */
package com.galrotix.aus.meta.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.dataset.DatasetManager;
import com.galrotix.aus.meta.dataset.model.DatasetBean;
import com.galrotix.aus.meta.dataset.model.FieldBean;
import com.galrotix.aus.meta.datasource.model.DataSourceBean;
import com.galrotix.aus.meta.datasource.model.TableUnionBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.elasticsearch.client.Client;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ViewServer;

public class MetaClientTest extends EsTestBase {
    static final String ADMIN = "admin";

    /**
     * Started once before all tests and stopped after them, since the clients in every test but
     * one send their requests to it.
     */
    @BeforeClass
    public static void startViewServer() throws Exception {
        ViewServer.start();
    }

    @AfterClass
    public static void stopViewServer() {
        ViewServer.stop();
    }

    @Test
    public void listDataSource() throws Exception {
        // DataSource.create runs the AusMPP engine's scripts; the record is stored through the
        // generic manager of the same type, as the platform stores it.
        DataSourceBean bean = new DataSourceBean();
        bean.setDataSourceName("i9_src");
        bean.setDataSourceType("mysql");
        bean.setConnectionConfig(Collections.singletonMap("connection-url", "jdbc:mysql://127.0.0.1:3306/i9"));
        // Stored as admin, which the owner assertion below expects back from the client.
        new MetaManager<>(ResourceType.DATASOURCE, DataSourceBean.class).upsert(ADMIN, bean);

        DataSourceBean got = find(new DataSourceClient().listDataSource(), "i9_src");
        assertEquals("mysql", got.getDataSourceType());
        assertEquals(ADMIN, got.getOwner());
        // The connection config map comes back through the client with its entry unchanged.
        assertEquals("jdbc:mysql://127.0.0.1:3306/i9", got.getConnectionConfig().get("connection-url"));
    }

    @Test
    public void listDatasetWithCounts() throws Exception {
        // Clears a dataset left by an earlier run; its result is not checked, as on a clean
        // cluster there is nothing to delete.
        DatasetManager.getInstance().deleteDataset(ADMIN, "i9_ds");
        FieldBean field = new FieldBean();
        field.setFieldName("a");
        field.setType("keyword");
        HashMap<String, ArrayList<FieldBean>> schema = new HashMap<>();
        schema.put("properties", new ArrayList<>(Collections.singletonList(field)));
        // One shard, no replicas and no partitioning, so the documents below go to an index with
        // the dataset's own name.
        DatasetManager.getInstance().createDataset(ADMIN, DatasetBean.builder().datasetName("i9_ds").owner(ADMIN)
                .shard(1).replication(0).isPartition(false).schema(schema).build());
        ESConnectionContext context = new ESConnectionContext(AusServiceConfiguration.getInstance());
        Client client = context.getConnection();
        try {
            // Two documents with ids 1 and 2, flushed before the client lists, so the count
            // checked below is 2.
            ClientAccessUtil.insert(client, new Document("i9_ds", "i9_ds", "1", "{\"a\":\"x\"}"));
            ClientAccessUtil.insert(client, new Document("i9_ds", "i9_ds", "2", "{\"a\":\"y\"}"));
            ClientAccessUtil.flush(client, "i9_ds");
        } finally {
            // The connection goes back to the context in finally, even when an insert or the flush
            // throws.
            context.release(client);
        }

        DatasetBean got = find(new DatasetClient().listDataset(), "i9_ds");
        assertEquals(Long.valueOf(2), got.getCount());
        assertEquals(DatasetBean.Status.ONLINIE, got.getStatus());
    }

    @Test
    public void getAndListTableUnion() throws Exception {
        TableUnionBean bean = new TableUnionBean();
        // TableUnionBean is filled through its public fields instead of setters.
        bean.tableUnionName = "i9_tu";
        bean.owner = ADMIN;
        bean.visable = MetaBean.Visable.PRIVATE;
        bean.tables = Arrays.asList("i9_a", "i9_b");
        bean.unionType = TableUnionBean.UnionType.UNION_ALL;
        new MetaManager<>(ResourceType.TABLEUNION, TableUnionBean.class).upsert(ADMIN, bean);

        TableUnionClient client = new TableUnionClient();
        TableUnionBean got = client.getTableUnion("i9_tu");
        assertEquals(Arrays.asList("i9_a", "i9_b"), got.tables);
        assertEquals(TableUnionBean.UnionType.UNION_ALL, got.unionType);
        // The same tables come back whether the union is fetched by name or found in the full
        // list.
        assertEquals(Arrays.asList("i9_a", "i9_b"), find(client.listTableUnion(), "i9_tu").tables);
        // A name with no record gives null rather than an exception.
        assertNull(client.getTableUnion("i9_no_such_union"));
    }

    @Test
    public void failedCallsGiveEmptyResults() throws Exception {
        // a manager the view server does not know: a non-zero code
        DataSourceClient unknown = new DataSourceClient();
        // Overwriting the manager field points the client at a name the server rejects; the list
        // call then hides the failure behind an empty result.
        unknown.manager = "i9_NoSuchManager";
        assertTrue(unknown.listDataSource().isEmpty());
        TableUnionClient unknownTu = new TableUnionClient();
        unknownTu.manager = "i9_NoSuchManager";
        assertTrue(unknownTu.listTableUnion().isEmpty());
        // The get call hides the same failure behind null.
        assertNull(unknownTu.getTableUnion("i9_tu"));

        // nothing listening
        DatasetClient down = new DatasetClient();
        ((BaseMetaClient<?>) down).url = "http://127.0.0.1:1";
        assertTrue(down.listDataset().isEmpty());
    }

    /**
     * Returns the first bean whose getKey equals key; a missing key fails the test with the whole
     * list in the message instead of returning null, so callers can use the result directly.
     */
    private static <T extends MetaBean> T find(List<T> beans, String key) {
        for (T bean : beans) {
            if (key.equals(bean.getKey())) {
                return bean;
            }
        }
        throw new AssertionError(key + " not in " + beans);
    }
}
