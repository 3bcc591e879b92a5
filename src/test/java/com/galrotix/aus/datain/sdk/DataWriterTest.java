package com.galrotix.aus.datain.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.model.ResultBean;
import com.galrotix.aus.common.tool.AusHttpClient;
import com.galrotix.aus.common.tool.RSACoder;
import com.galrotix.aus.datain.transport.model.EncodedEntity;
import com.galrotix.aus.datain.transport.model.InsertEntity;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.SearchHit;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.TransportServer;

public class DataWriterTest extends EsTestBase {
    static final String URL = "http://127.0.0.1:20001/";
    /**
     * One Elasticsearch client, built from the service configuration when the class loads and used
     * by every helper below.
     */
    static final Client es = new ESConnectionContext(AusServiceConfiguration.getInstance()).getConnection();

    /**
     * Started once before any test, since all three tests talk to the stub server.
     */
    @BeforeClass
    public static void startTransportServer() throws Exception {
        TransportServer.start();
    }

    @Test
    public void dataWriter() throws Exception {
        fresh("i8_rows");
        try (DataWriter writer = new DataWriter(AusServiceConfiguration.getInstance())) {
            Map<String, Object> row = Collections.singletonMap("n", 1);
            // Before login, each of the five write overloads returns false rather than throwing.
            assertFalse(writer.insert("i8_rows", row));
            assertFalse(writer.insert("i8_rows", "x", row));
            assertFalse(writer.bulkInsert("i8_rows", Arrays.<Map<String, ?>>asList(row)));
            assertFalse(writer.bulkInsert("i8_rows", Collections.<String, Map<String, ?>>singletonMap("x", row)));
            assertFalse(writer.bulkInsert("i8_rows", new Document[] {new Document("i8_rows", "i8_rows", "{}")}));
            // A wrong password fails but leaves the writer able to log in with the right one on
            // the next call.
            assertFalse(writer.login("admin", "wrong"));
            assertTrue(writer.login("admin", "admin"));
            new DataWriter("127.0.0.1", 20001).close();  // another writer, closed: this one still writes

            Map<String, Object> big = new HashMap<>();
            big.put("name", "a");
            // 300 copies of the five-character "long " make 1500 characters, so the get at the end
            // checks that a body this size comes back unchanged.
            big.put("text", String.join("", Collections.nCopies(300, "long ")));  // several RSA blocks
            assertTrue(writer.insert("i8_rows", "a", big));
            assertTrue(writer.insert("i8_rows", Collections.singletonMap("name", "b")));
            assertTrue(writer.bulkInsert("i8_rows", Arrays.<Map<String, ?>>asList(
                    Collections.singletonMap("name", "c"), Collections.singletonMap("name", "d"))));
            Map<String, Map<String, ?>> withIds = new HashMap<>();
            withIds.put("e", Collections.singletonMap("name", "e"));
            withIds.put("f", Collections.singletonMap("name", "f"));
            assertTrue(writer.bulkInsert("i8_rows", withIds));
            assertTrue(writer.bulkInsert("i8_rows", new Document[] {
                    new Document("i8_rows", "i8_rows", "g", "{\"name\":\"g\",\"n\":7}")}));

            // Seven rows come from five calls: a and b singly, c and d from the list, e and f from
            // the map, and g from the Document. names sorts them, so arrival order does not
            // matter.
            assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f", "g"), names("i8_rows"));
            // Gson reads the stored source back into a map, and equality with big shows that the
            // long text survived encryption intact.
            assertEquals(big, new Gson().fromJson(get("i8_rows", "a"), Map.class));
            assertEquals("{\"name\":\"g\",\"n\":7}", get("i8_rows", "g"));
            // With the map overload, the key "e" becomes the id and only the value is stored as
            // the source.
            assertEquals("{\"name\":\"e\"}", get("i8_rows", "e"));

            writer.logout();
            // the server no longer knows the token
            assertFalse(writer.insert("i8_rows", Collections.singletonMap("name", "z")));
        }
    }

    @Test
    public void main() throws Exception {
        fresh("stategridtest");
        // With no arguments, main writes two demo users; their names sit in the username field,
        // not in name.
        DataWriter.main(new String[0]);
        assertEquals(Arrays.asList("demo user", "demo user2"), names("stategridtest", "username"));
    }

    @Test
    public void clients() throws Exception {
        fresh("i8_client");
        Map<String, String> login = new HashMap<>();
        login.put("userName", "admin");
        login.put("password", "admin");

        DataServiceClient client = new DataServiceClient();
        // Login is a GET with the credentials as parameters, and the token comes back as the
        // result's data.
        ResultBean<?> rs = client.get(URL + TransportRestAPI.LOGIN_URL, login, null);
        assertEquals(200, rs.getCode());
        String token = (String) rs.getData();
        assertEquals(200, client.post(URL + TransportRestAPI.INSERT_URL, insert(token, "s1"), null).getCode());
        assertEquals(200, client.put(URL + TransportRestAPI.INSERT_URL, insert(token, "s2"), null, null).getCode());
        assertEquals(200, client.delete(URL + TransportRestAPI.LOGOUT_URL, Collections.singletonMap("token", token), null).getCode());
        // After logout the same token is rejected with 500, so s3 never reaches the index.
        assertEquals(500, client.post(URL + TransportRestAPI.INSERT_URL, insert(token, "s3"), null).getCode());
        client.close();

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (AusHttpClient http = new AusHttpClient()) {
            // Stdout is captured only around the login call and restored before the assertion, so
            // a failing message can show what was printed.
            System.setOut(new PrintStream(printed, true));
            token = (String) http.get(URL + TransportRestAPI.LOGIN_URL, login, null).getData();
            System.setOut(stdout);
            assertFalse(printed.toString(), printed.toString().contains("password"));
            assertEquals(200, http.post(URL + TransportRestAPI.INSERT_URL, insert(token, "h1"), null, false).getCode());
            assertEquals(200, http.put(URL + TransportRestAPI.INSERT_URL, insert(token, "h2"), null, null).getCode());
            // A bulk post with a null body is answered with 500.
            assertEquals(500, http.postBulk(URL + TransportRestAPI.BULK_INSERT_URL, null).getCode());
            assertEquals(200, http.delete(URL + TransportRestAPI.LOGOUT_URL, Collections.singletonMap("token", token), null).getCode());
            // An unknown path yields code -1, with the 404 status carried in the data text.
            ResultBean<?> notJson = http.get(URL + "nothing", null, null);
            assertEquals(-1, notJson.getCode());
            assertTrue(String.valueOf(notJson.getData()).contains("404"));
        }

        ResultBean<?> got = async(h -> new AsyncDataServiceClient().get(URL + TransportRestAPI.LOGIN_URL, login, null, h));
        // The async handler's result holds the raw response body as its data, so it is parsed
        // again to read the code and the token.
        ResultBean<?> parsed = new Gson().fromJson((String) got.getData(), ResultBean.class);
        assertEquals(200, parsed.getCode());
        token = (String) parsed.getData();
        String body = insert(token, "a1");
        // token is reassigned and so cannot be captured by a lambda; body and logout are separate
        // locals for that reason.
        got = async(h -> new AsyncDataServiceClient().post(URL + TransportRestAPI.INSERT_URL, body, null, h));
        assertTrue((String) got.getData(), ((String) got.getData()).contains("\"code\":200"));
        Map<String, String> logout = Collections.singletonMap("token", token);
        got = async(h -> new AsyncDataServiceClient().delete(URL + TransportRestAPI.LOGOUT_URL, logout, null, h));
        assertTrue(((String) got.getData()).contains("\"code\":200"));
        // one client: two requests in flight, then one more after both are answered
        AsyncDataServiceClient one = new AsyncDataServiceClient();
        // Both answers go to the same handler, and the latch of 2 waits for both.
        async(2, h -> { one.get(URL + TransportRestAPI.LOGIN_URL, login, null, h); one.get(URL + TransportRestAPI.LOGIN_URL, login, null, h); });
        async(h -> one.get(URL + TransportRestAPI.LOGIN_URL, login, null, h));

        // s3 is missing because it was sent after logout; the rest are sorted.
        assertEquals(Arrays.asList("a1", "h1", "h2", "s1", "s2"), names("i8_client"));
    }

    /** The encoded body of an insert of {"name": name} into i8_client, as DataWriter sends it. */
    static String insert(String token, String name) throws Exception {
        // Builds the same nesting the writer sends: the InsertEntity JSON is RSA-encrypted with
        // the token, Base64-decoded, as the public key, then Base64-encoded and wrapped with the
        // token in an EncodedEntity.
        Gson gson = new Gson();
        String json = gson.toJson(new InsertEntity(token, "i8_client", null, null, Collections.singletonMap("name", name)));
        String data = Base64.encodeBase64String(RSACoder.encryptByPublicKey(json.getBytes(), Base64.decodeBase64(token)));
        return gson.toJson(new EncodedEntity(token, data));
    }

    /**
     * Lets a lambda issue one or more requests against the handler that async supplies.
     */
    interface Call {
        void run(IHandler handler);
    }

    /** Runs an asynchronous call and returns what it completed with. */
    static ResultBean<?> async(Call call) throws Exception {
        return async(1, call);
    }

    /** Runs an asynchronous call of n requests; each completes with code 200. Returns the last answer. */
    static ResultBean<?> async(int n, Call call) throws Exception {
        // failed and cancelled count down without storing a result, so a failure shows up as
        // results.size() below n. completed(String) does neither, so a client that answers only
        // through it makes the await time out after 10 seconds.
        CountDownLatch done = new CountDownLatch(n);
        List<ResultBean<?>> results = new CopyOnWriteArrayList<>();
        call.run(new IHandler() {
            public Object failed(Exception e) { done.countDown(); return null; }
            public Object completed(String s) { return null; }
            public Object completed(ResultBean<?> resultBean) { results.add(resultBean); done.countDown(); return null; }
            public Object cancelled() { done.countDown(); return null; }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(n, results.size());
        for (ResultBean<?> result : results) {
            assertEquals(200, result.getCode());
        }
        // Results are kept in arrival order, so this is the answer that arrived last.
        return results.get(n - 1);
    }

    static void fresh(String index) throws Exception {
        if (ClientAccessUtil.isIndexExists(es, index)) {
            ClientAccessUtil.deleteIndex(es, index);
        }
    }

    static String get(String index, String id) throws Exception {
        // The index name is also used as the type; the null source only makes the Document a
        // lookup key.
        return ClientAccessUtil.getByID(es, new Document(index, index, id, null)).getSource();
    }

    static List<String> names(String index) {
        return names(index, "name");
    }

    /** The sorted values of field in every document of index. */
    static List<String> names(String index, String field) {
        // The refresh makes documents written moments ago visible to the search.
        es.admin().indices().prepareRefresh(index).get();
        // At most 100 hits are read; an index with more documents would be cut short.
        SearchResponse rs = es.prepareSearch(index).setSize(100).get();
        String[] names = new String[rs.getHits().getHits().length];
        for (int i = 0; i < names.length; i++) {
            SearchHit hit = rs.getHits().getHits()[i];
            // String.valueOf turns a missing field into "null" rather than failing.
            names[i] = String.valueOf(hit.getSourceAsMap().get(field));
        }
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
