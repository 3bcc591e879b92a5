/*
 * Runs Elasticsearch searches described by a MetaQueryBean and returns the hits in several shapes.
 * Each public search goes through getBasicSearchRequestBuilder, which turns the bean's full text,
 * per-field filters, paging, fetched fields and sort order into one bool query and request.
 * getSearchResponse runs that request, and getSearchHits, searchSources, searchDocs and
 * searchSourcesAsJSON unwrap the response. scrollSearch instead pages through every match with a
 * scroll and streams the hits to a callback. At each layer a failure is logged and replaced by a
 * DataOperationException naming the indices, without the original cause.
 */
package com.galrotix.aus.common.elastic;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataOperationException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.AnalysisQueryBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.tool.TimeMeter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientBasicQueryUtil {
    private static final Logger log = LoggerFactory.getLogger(ClientBasicQueryUtil.class);

    /**
     * Returns each hit's source map in response order; how many hits come back is set by the
     * bean's size, or by Elasticsearch's default when from or size is unset.
     */
    public static List<Map<String, Object>> searchSources(Client client, MetaQueryBean queryEntity, String[] indices, String[] types)
            throws DataOperationException {

        SearchHits hits = null;
        try {
            hits = ClientBasicQueryUtil.getSearchHits(client, queryEntity, indices, types);
        } catch (DataOperationException e) {
            log.debug(e.toString());
            // The caught exception is only logged at debug level; the rethrown one carries the
            // index names but not the cause.
            throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, Arrays.toString(indices), DataOperationException.OP.QUERY);
        }

        ArrayList<Map<String, Object>> sourceList = new ArrayList<Map<String, Object>>();
        for (SearchHit hit : hits) {
            Map<String, Object> source = hit.getSource();
            sourceList.add(source);
        }

        return sourceList;
    }

    public static LinkedHashMap<String, Map<String, Object>> searchDocs(Client client, MetaQueryBean queryEntity, String[] indices, String[] types)
            throws DataOperationException {

        SearchHits hits = null;
        try {
            hits = ClientBasicQueryUtil.getSearchHits(client, queryEntity, indices, types);
        } catch (DataOperationException e) {
            throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, Arrays.toString(indices), DataOperationException.OP.QUERY);
        }

        // LinkedHashMap keeps hits in response order; if two hits share an id, for example from
        // two indices, the later source replaces the earlier one while the key keeps its first
        // position.
        LinkedHashMap<String, Map<String, Object>> sourceMap = new LinkedHashMap<>();
        for (SearchHit hit : hits) {
            Map<String, Object> source = hit.getSource();
            sourceMap.put(hit.getId(), source);
        }

        return sourceMap;
    }

    public static List<String> searchSourcesAsJSON(Client client, MetaQueryBean queryEntity, String[] indices, String[] types)
            throws DataOperationException {
        try {
            SearchHits hits = ClientBasicQueryUtil.getSearchHits(client, queryEntity, indices, types);
            // A null here yields null rather than an empty list, so callers must check for both.
            if (hits == null) {
                return null;
            }

            ArrayList<String> sourceList = new ArrayList<String>();
            for (SearchHit hit : hits) {
                String source = hit.getSourceAsString();
                sourceList.add(source);
            }

            return sourceList;
        } catch (DataOperationException e) {
            log.debug(e.getMessage(), e);
            throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, Arrays.toString(indices), DataOperationException.OP.QUERY);
        }
    }

    public static SearchHits getSearchHits(Client client, MetaQueryBean queryEntity, String[] indices, String[] types) throws DataOperationException {
        SearchResponse response = null;
        try {
            // The search type is fixed to QUERY_THEN_FETCH for all the hit-returning helpers
            // above.
            response = ClientBasicQueryUtil.getSearchResponse(client, queryEntity, SearchType.QUERY_THEN_FETCH, indices, types);
        } catch (DataOperationException e) {
            log.debug(e.getMessage(), e);
            throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, Arrays.toString(indices), DataOperationException.OP.QUERY);
        }

        return (response != null) ? response.getHits() : null;
    }

    public static SearchResponse getSearchResponse(Client client, MetaQueryBean queryEntity, SearchType searchType, String[] indices, String[] types)
            throws DataOperationException {
        try {
            // For null or empty indices or types the builder returns null; the toString call below
            // then throws, and the catch turns that into a DataOperationException.
            SearchRequestBuilder searchRequest = getBasicSearchRequestBuilder(client, queryEntity, searchType, indices, types);
            log.debug(searchRequest.toString());

            // Blocks the calling thread until the cluster answers; an interruption or a remote
            // failure lands in the catch below.
            return searchRequest.execute().get();
        } catch (Exception e) {
            log.error("getSearchResponse {} Exception. {}", Arrays.toString(indices), e.getMessage(), e);
            throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, Arrays.toString(indices), DataOperationException.OP.QUERY);
        }

    }

    /**
     * Walks every match page by page and gives each hit to handler. first is true only for the
     * very first hit across all pages. The loop stops at the first empty scroll page, and the
     * scroll context is then cleared. Always returns null.
     */
    public static String scrollSearch(Client client, MetaQueryBean queryEntity, SearchType searchType, String[] indices, String[] types, ScrollHandler handler)
            throws DataOperationException {

        try {
            SearchRequestBuilder searchRequest = getBasicSearchRequestBuilder(client, queryEntity, searchType, indices, types);
            // Sixty seconds, renewed on each scroll call, so handling one page must finish before
            // the context expires.
            TimeValue keepAlive = new TimeValue(60000);
            // Page size for the scroll; any size set through the bean is replaced here.
            searchRequest.setScroll(keepAlive).setSize(6000);
            log.debug(searchRequest.toString());

            TimeMeter meter = new TimeMeter().start();
            SearchResponse response = searchRequest.get();
            boolean isFirst = true;
            do {
                // Exceptions thrown by the handler also reach the catch below and end the walk
                // there.
                for (SearchHit hit : response.getHits().getHits()) {
                    if (isFirst) {
                        handler.process(hit, true);
                        isFirst = false;
                    } else {
                        handler.process(hit, false);
                    }
                }

                // Asks for the next page with the most recent scroll id, renewing the keep-alive
                // each time.
                response = client.prepareSearchScroll(response.getScrollId()).setScroll(keepAlive).get();
            } while (response.getHits().getHits().length != 0);
            // Clears with the id from the final, empty page, freeing the server-side context
            // without waiting for the keep-alive to lapse.
            client.prepareClearScroll().addScrollId(response.getScrollId()).get();
            log.debug("Scroll query and process used {} seconds.", meter.end().seconds());

            return null;
        } catch (Exception e) {
            log.debug("scrollSearch {} Exception. {}", Arrays.toString(indices), AusException.getCausedCode(e));
            throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, Arrays.toString(indices), DataOperationException.OP.QUERY);
        }
    }

    /**
     * Callback for scrollSearch, called once per hit in page order on the thread that runs the
     * scroll.
     */
    public interface ScrollHandler {
        void process(SearchHit hit, boolean first);
    }

    public static void analysis(Client client, AnalysisQueryBean queryBean, SearchType searchType, String[] indices, String[] types)
            throws DataOperationException {
        try {
            SearchRequestBuilder searchRequest = getBasicSearchRequestBuilder(client, queryBean, searchType, indices, types);

            List<String> groupBys = queryBean.getGroupBys();
            if (groupBys != null && groupBys.size() > 1) {
            }
            log.debug(searchRequest.toString());

            SearchResponse response = searchRequest.execute().actionGet();

        } catch (Exception e) {
            // Any failure while building or running the search is logged only at debug level and
            // surfaces as DataOperationException.
            log.debug("Search {} error. {}", Arrays.toString(indices), e.getMessage());
            throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, Arrays.toString(indices), DataOperationException.OP.QUERY);
        }
    }

    private static SearchRequestBuilder getBasicSearchRequestBuilder(Client client, MetaQueryBean queryEntity, SearchType searchType, String[] indices,
            String[] types) throws DataOperationException {
        try {
            // Null, not an exception, signals missing indices or types; each caller in this class
            // then fails on the null inside its own try block.
            if (indices == null || indices.length < 1 || types == null || types.length < 1) {
                return null;
            }

            // Every clause lands in this one bool query, so the full text and all filters must
            // hold together.
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

            String queryStr = queryEntity.getFullText();
            QueryBuilder fullSearch = null;
            if (queryStr != null && !"".equals(queryStr)) {
                fullSearch = getFullTextSearchQuery(queryEntity.getFullText(), queryEntity.getFullTextAnalyzer());
                // "*" gives no clause, and the bool query then matches every document.
                if (fullSearch != null) {
                    queryBuilder.must(fullSearch);
                }
            }

            // Each map key is a field name, and its set holds every condition on that field.
            HashMap<String, HashSet<MetaQueryBean.Filter<?>>> filterMap = queryEntity.getFilters();
            if (filterMap != null && filterMap.size() >= 1) {
                ClientBasicQueryUtil.getBoolQuery(queryBuilder, queryEntity.getFilters());
            }

            SearchRequestBuilder searchRequest = client.prepareSearch();
            searchRequest.setIndices(indices).setTypes(types).setQuery(queryBuilder);

            if (searchType != null) {
                searchRequest.setSearchType(searchType);
            } else {
                searchRequest.setSearchType(SearchType.QUERY_THEN_FETCH);//default mode
            }

            // Paging applies only when both from and size are set; with just one of them the
            // request keeps Elasticsearch's defaults.
            if ((queryEntity.getFrom() != null) && (queryEntity.getSize() != null)) {
                searchRequest.setFrom(queryEntity.getFrom()).setSize(queryEntity.getSize());
            }

            String[] fetches = queryEntity.getFetchFields();
            if (fetches != null && fetches.length > 0) {
                // Limits the returned _source to the listed fields, with no exclusions.
                searchRequest.setFetchSource(queryEntity.getFetchFields(), null);
            }

            LinkedHashMap<String, SortOrder> sortBys = queryEntity.getSortBys();
            // LinkedHashMap order sets sort priority: for example, entries time DESC then id ASC
            // sort by time first and break ties by id.
            if (sortBys != null && !sortBys.isEmpty()) {
                sortBys.forEach((k, v) -> {
                    searchRequest.addSort(k, v);
                });
            }

            return searchRequest;
        } catch (Exception e) {
            log.debug("Search {} Exception. {}", Arrays.toString(indices), AusException.getCausedCode(e));
            throw new DataOperationException(ErrorCode.DATA_OPERATION_EXCEPTION, Arrays.toString(indices), DataOperationException.OP.QUERY);
        }

    }

    /**
     * 全文查询的入参为带查询字符串、分析器、一个或多个文档域, e.g., fullText="hello, world", fields="title", "content".
     *
     * @param fullText 带查询字符串
     * @param analyzer 分析器
     * @param fields   一个或多个文档域
     * @return 全文查询构建器
     */
    public static QueryBuilder getFullTextSearchQuery(String fullText, String analyzer, String... fields) {
        QueryStringQueryBuilder fullSearch = null;

        // null, empty and "*" all give null, meaning no full-text clause, so "*" acts as
        // match-everything.
        if ((fullText != null) && (!"".equals(fullText)) && (!"*".equals(fullText))) {
            fullSearch = QueryBuilders.queryStringQuery(unifyQueryStr(fullText)).analyzer(analyzer);

            // Every field is added to the query's field list; with none given, the query names no
            // field and Elasticsearch's default fields apply.
            if (fields != null) {
                for (String f : fields) {
                    fullSearch.field(f);
                }
            }
        }

        return fullSearch;
    }

    /**
     * 全文查询的入参为带查询字符串、分析器, e.g., fullText="hello, world".
     *
     * @param fullText 带查询字符串
     * @param analyzer 分析器
     * @return 全文查询构建器
     */
    public static QueryBuilder getFullTextSearchQuery(String fullText, String analyzer) {
        QueryStringQueryBuilder fullSearch = null;

        if ((fullText != null) && (!"".equals(fullText)) && (!"*".equals(fullText))) {
            // Same as the overload above with no fields, except that the text skips unifyQueryStr,
            // which returns it unchanged.
            fullSearch = QueryBuilders.queryStringQuery(fullText).analyzer(analyzer);
        }

        return fullSearch;
    }

    /**
     * 将入参map的内容装配入bool查询构造器，如果key值存在点(.)，表明是嵌套查询，需要设置path。
     *
     * @param boolQuery bool查询构造器
     * @param filterMap 入参map
     */
    public static BoolQueryBuilder getBoolQuery(BoolQueryBuilder boolQuery, HashMap<String, HashSet<MetaQueryBean.Filter<?>>> filterMap) {
        if (filterMap != null && filterMap.size() >= 1) {
            Set<String> keys = filterMap.keySet();
            // Keys are visited in HashMap order; the order does not change the result since each
            // key adds conjunctive clauses.
            for (String key : keys) {
                if (key.contains(".")) {
                    // Worked: key "address.city" gives path "address"; "a.b.c" gives only "a", and
                    // the full key stays the field name inside the nested query.
                    String path = key.substring(0, key.indexOf("."));
                    // All conditions for a nested key share one inner bool, so they must match
                    // within the same nested object.
                    boolQuery.must(
                            QueryBuilders.nestedQuery(path, getFilter(key, filterMap.get(key)), ScoreMode.Max)
                    );
                } else {
                    fillBoolQueryBuilder(boolQuery, key, filterMap.get(key));
                }
            }
        }

        return boolQuery;
    }

    /**
     * Wraps one key's conditions in a fresh bool query so they can sit inside a nested query.
     */
    private static QueryBuilder getFilter(String key, HashSet<MetaQueryBean.Filter<?>> filters) {
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        fillBoolQueryBuilder(boolQuery, key, filters);

        return boolQuery;
    }

    private static void fillBoolQueryBuilder(BoolQueryBuilder boolQuery, String key, HashSet<MetaQueryBean.Filter<?>> filters) {
        // Conditions are ANDed, except NE, which excludes matching documents; an op with no case
        // below adds nothing.
        for (MetaQueryBean.Filter<?> filter : filters) {
            switch (filter.getOp()) {
                case EQ: {
                    boolQuery.must(QueryBuilders.termQuery(key, filter.getVal()));
                    break;
                }
                case NE: {
                    boolQuery.mustNot(QueryBuilders.termQuery(key, filter.getVal()));
                    break;
                }
                case LT: {
                    boolQuery.must(QueryBuilders.rangeQuery(key).lt(filter.getVal()));
                    break;
                }
                case LE: {
                    boolQuery.must(QueryBuilders.rangeQuery(key).lte(filter.getVal()));
                    break;
                }
                case GT: {
                    boolQuery.must(QueryBuilders.rangeQuery(key).gt(filter.getVal()));
                    break;
                }
                case GE: {
                    boolQuery.must(QueryBuilders.rangeQuery(key).gte(filter.getVal()));
                    break;
                }
                case LIKE: {
                    // The value must be a String wildcard pattern such as "ab*", or the cast
                    // throws.
                    boolQuery.must(QueryBuilders.wildcardQuery(key, (String) filter.getVal()));
                    break;
                }
                case IN: {
                    // The value must be an Object array; a List here fails the cast.
                    boolQuery.must(QueryBuilders.termsQuery(key, (Object[])filter.getVal()));
                    break;
                }
                case GEO: {
                    // The point count picks the shape: one point gives a zero-size box with both
                    // corners on it, two give a box from top-left to bottom-right corner, three or
                    // more give a polygon.
                    List<Object> vals = (List<Object>)filter.getVal();
                    QueryBuilder geoFilter = null;
                    if (vals.size() == 1) {
                        geoFilter = QueryBuilders.geoBoundingBoxQuery(key).setCorners(
                                (GeoPoint)vals.get(0),
                                (GeoPoint)vals.get(0));
                    } else if (vals.size() == 2) {
                        geoFilter = QueryBuilders.geoBoundingBoxQuery(key).setCorners(
                                (GeoPoint)vals.get(0),
                                (GeoPoint)vals.get(1));
                    } else if (vals.size() > 2){
                        List<GeoPoint> list = new ArrayList<>();
                        vals.forEach(p -> {list.add((GeoPoint)p);});
                        geoFilter = QueryBuilders.geoPolygonQuery(key, list);
                    }
                    // Goes in filter context, so it restricts matches without affecting the score.
                    boolQuery.filter(geoFilter);

                    break;
                }
                default: {
                }
            }
        }
    }

    private static String unifyQueryStr(String queryStr) {
        // Returns its input as is, so the three-argument full-text query receives the text
        // unchanged.
        return queryStr;
    }
}
