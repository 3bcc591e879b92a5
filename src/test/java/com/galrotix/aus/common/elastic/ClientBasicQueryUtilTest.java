/*
 * Tests ClientBasicQueryUtil against one index of four documents, loaded once for the class: s1 to
 * s4, named a to d, with n from 1 to 4, a text field and one nested tag each. Queries are built
 * from MetaQueryBean filters, sorts, full text, fetched fields and paging. The tests check which
 * documents come back and in what order. They also check that scrollSearch hands over every hit
 * once and flags only the first.
 */
package com.galrotix.aus.common.elastic;

import static com.galrotix.aus.common.elastic.ClientAccessUtil.*;
import static org.junit.Assert.*;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.MetaQueryBean.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientBasicQueryUtilTest extends EsTestBase {
    private static final String[] INDEX = {"i3_search"};
    private static final String[] TYPE = {"t"};
    private static Client c;

    /**
     * tags is an array holding one object, so each document has a single entry under the nested
     * field.
     */
    private static Document doc(String id, String name, int n, String text, String tag) {
        return new Document("i3_search", "t", id, String.format(
                "{\"name\":\"%s\",\"n\":%d,\"text\":\"%s\",\"tags\":[{\"k\":\"%s\"}]}", name, n, text, tag));
    }

    @BeforeClass
    public static void load() throws Exception {
        // name and tags.k are keyword, so EQ matches exact values; text is analysed for full-text
        // search; tags is nested, and the tags.k filter below has to reach into it.
        c = ElasticAccessTest.fresh("i3_search", "{\"t\":{\"properties\":{\"name\":{\"type\":\"keyword\"},\"n\":{\"type\":\"integer\"},"
                + "\"text\":{\"type\":\"text\"},\"tags\":{\"type\":\"nested\",\"properties\":{\"k\":{\"type\":\"keyword\"}}}}}}");
        bulk(c, Arrays.asList(doc("s1", "a", 1, "hello world", "x"), doc("s2", "b", 2, "hello there", "y"),
                doc("s3", "c", 3, "bye world", "x"), doc("s4", "d", 4, "hello again", "x")));
        // The searches below count on all four documents being found, which this flush is there to
        // ensure.
        flush(c, INDEX);
    }

    @Test
    public void searchesWithFiltersFullTextPagingAndSort() throws Exception {
        MetaQueryBean eq = new MetaQueryBean().addFilter("name", Operator.EQ, "b");
        List<Map<String, Object>> sources = ClientBasicQueryUtil.searchSources(c, eq, INDEX, TYPE);
        assertEquals(1, sources.size());
        assertEquals(2, sources.get(0).get("n"));

        // NE a removes s1, GE 2 and LE 3 keep n equal to 2 and 3, and the descending sort on n
        // puts s3 before s2.
        MetaQueryBean range = new MetaQueryBean().addFilter("name", Operator.NE, "a").addFilter("n", Operator.GE, 2)
                .addFilter("n", Operator.LE, 3).addSortBy("n", SortOrder.DESC);
        assertEquals(Arrays.asList("s3", "s2"), new ArrayList<>(ClientBasicQueryUtil.searchDocs(c, range, INDEX, TYPE).keySet()));

        // Tag x is on s1, s3 and s4; of those, only s1 and s4 have hello in their text, and
        // fetching only name leaves just that field in each source.
        MetaQueryBean nested = new MetaQueryBean().addFilter("tags.k", Operator.EQ, "x").addSortBy("name", SortOrder.ASC);
        nested.setFullText("hello");
        nested.setFetches("name");
        assertEquals(Arrays.asList("{\"name\":\"a\"}", "{\"name\":\"d\"}"),
                ClientBasicQueryUtil.searchSourcesAsJSON(c, nested, INDEX, TYPE));

        // With the sort on n, from 1 skips s1 and size 2 takes s2 and s3, while the total still
        // counts all four hits.
        MetaQueryBean page = new MetaQueryBean().addSortBy("n", SortOrder.ASC);
        page.setFrom(1);
        page.setSize(2);
        SearchHits hits = ClientBasicQueryUtil.getSearchHits(c, page, INDEX, TYPE);
        assertEquals(4, hits.getTotalHits());
        assertEquals(Arrays.asList("s2", "s3"), Arrays.asList(hits.getAt(0).getId(), hits.getAt(1).getId()));

        // A bare * with no fields gives no query at all, so a full text of * matches every
        // document.
        assertNull(ClientBasicQueryUtil.getFullTextSearchQuery("*", null));
        MetaQueryBean all = new MetaQueryBean();
        all.setFullText("*");
        assertEquals(4, ClientBasicQueryUtil.searchSources(c, all, INDEX, TYPE).size());
        // Naming a field limits the query_string to that field.
        assertTrue(((QueryStringQueryBuilder) ClientBasicQueryUtil.getFullTextSearchQuery("hello", null, "text")).fields().containsKey("text"));
    }

    @Test
    public void scrollSearchHandsEveryHitOver() throws Exception {
        List<String> ids = new ArrayList<>();
        List<String> firsts = new ArrayList<>();
        ClientBasicQueryUtil.scrollSearch(c, new MetaQueryBean().addSortBy("n", SortOrder.ASC), SearchType.QUERY_THEN_FETCH, INDEX, TYPE,
                (SearchHit hit, boolean first) -> {
                    ids.add(hit.getId());
                    // first is true only for the first hit handed over, which is s1 under the
                    // ascending sort.
                    if (first) {
                        firsts.add(hit.getId());
                    }
                });
        assertEquals(Arrays.asList("s1", "s2", "s3", "s4"), ids);
        assertEquals(Arrays.asList("s1"), firsts);
    }
}
