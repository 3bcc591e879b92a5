/*
 * Fills an MQL template from a SearchBean. A filter clause is built from the bean's filters, then
 * %START_TIME%, %END_TIME%, %START_DAY%, %END_DAY% and %WHERE% are replaced by the times, the
 * first ten characters of each time, and that clause. For example, a start time of 2016-01-01
 * 00:00:00 gives the day 2016-01-01. The overload taking only a SearchBean writes the result back
 * into the bean's mql and turns any failure into one MQL fill exception.
 */
package com.galrotix.aus.meta.analysis;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.AusRuntimeException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.meta.analysis.model.SearchBean;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqlEnrichment {

    private static final Logger log = LoggerFactory.getLogger(MqlEnrichment.class);
    /**
     * Each pattern matches its literal percent-delimited token, for example %START_TIME%, at every
     * occurrence.
     */
    public static final String START_TIME_REGEX = "\\%START_TIME\\%";
    public static final String END_TIME_REGEX = "\\%END_TIME\\%";
    public static final String FILTERS_REGEX = "\\%WHERE\\%";
    public static final String START_DAY_REGEX = "\\%START_DAY\\%";
    public static final String END_DAY_REGEX = "\\%END_DAY\\%";
    @Deprecated
    public Map<String, List<String>> tableFields = new HashMap<>();

    private MqlEnrichment() {
    }


    public static MqlEnrichment defaultInstance() {
        return new MqlEnrichment();
    }


    public String enrichMql(String mql, SearchBean query) throws AusException {
        StringBuilder sb = new StringBuilder();
        // With no query, no filters, or filters whose string form is empty, the clause becomes
        // _all='*:*'.
        if (query == null || query.filters == null || String.valueOf(query.filters).isEmpty()) {
            sb.append("_all='*:*'");
        } else {
            // A String filter is copied verbatim, with no leading AND.
            if (query.getFilters() instanceof String) {
                sb.append(query.getFilters());
            } else if (query.getFilters() instanceof Map) {
                //input should like filter like {a:'b',a:'1'}
                Map<String, Object> filters = (Map) query.getFilters();
                // Each entry adds its own clause starting with AND, in the map's iteration order,
                // so the template needs another condition before %WHERE%. For example, {region:
                // 'x'} yields " AND (region='x' OR region=null) ".
                for (Map.Entry<String, Object> entry : filters.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // A list ORs one equality per item and ends with the null test. For example,
                    // test=[1, 2] gives " AND (test='1' OR test='2' OR test=null) ", and an empty
                    // list leaves only (test=null).
                    if (value instanceof List) {
                        StringBuilder values = new StringBuilder();
                        for (Object item : (List) value) {
                            values.append(String.format("%s='%s' OR ", key, item));
                        }
                        // closes the trailing OR of the value list
                        sb.append(" AND (" + values.toString() + key + "=null) ");
                    } else {
                        sb.append(String.format(" AND (%s='%s' OR %s=null) ", key, String.valueOf(value), key));
                    }
                }
            } else {
                // Filters of any other type, such as a List, are rejected.
                throw new AusException(ErrorCode.APPLICATION_ASSERT_EXCEPTION, "过滤条件无法识别");
            }

        }
        // The filters go in literally; a time left null fails only where its placeholder is used.
        return mql.replaceAll(START_TIME_REGEX, query == null ? null : query.getStartTime())
                .replaceAll(END_TIME_REGEX, query == null ? null : query.getEndTime())
                .replaceAll(START_DAY_REGEX, query == null || query.getStartTime() == null ? null : query.getStartTime().substring(0, Math.min(query.getStartTime().length(), 10)))
                .replaceAll(END_DAY_REGEX, query == null || query.getEndTime() == null ? null : query.getEndTime().substring(0, Math.min(query.getEndTime().length(), 10)))
                .replaceAll(FILTERS_REGEX, Matcher.quoteReplacement(sb.toString()));


    }

    /**
     * Replaces query.mql in place and returns the same bean. A null query, an unrecognized filter
     * type or a null time used by the template all end as MqlException with
     * META_MQL_FILL_EXCEPTION, and the cause is only logged.
     */
    public SearchBean enrichMql(SearchBean query) throws AusException {
        try {
            query.mql = enrichMql(query.mql, query);
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new AusRuntimeException.MqlException(ErrorCode.META_MQL_FILL_EXCEPTION);
        }
        return query;

    }

    /**
     * Demo that fills a sample template with a month range, a scalar filter and a list filter,
     * then prints the result and its UTF-8 URL encoding with a leading plus.
     */
    @Deprecated
    public static void main(String[] args) throws Exception {
        String mql = "SEARCH media-index WHERE event_time>${startDate} AND event_time<${endDate} ${filters} | cnt(1)";
        SearchBean query = new SearchBean();
        query.setStartTime("2016-01-01 00:00:00");
        query.setEndTime("2016-02-01 00:00:00");
        HashMap<String, Object> map = new HashMap<>();
        map.put("group_name", "天河分公司");
        map.put("test", Arrays.asList(1, 2, 3));
        query.setFilters(map);

        String enrichedMql = MqlEnrichment.defaultInstance().enrichMql(mql, query);
        System.out.println(enrichedMql);

        System.out.println(URLEncoder.encode("+" + enrichedMql, "UTF-8"));
    }

}
