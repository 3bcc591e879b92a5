/*
 * Describes a search over metadata: paging (from, size), fetched fields, a full-text query,
 * per-field filter sets and ordered sort fields. Filters are grouped by field name in a map of
 * HashSets, so an identical operator/value pair added twice for one field is kept once.
 * acceptOperatorVisable rewrites the full-text query to restrict results to what an operator may
 * see, so any full-text query set afterwards replaces that restriction.
 */
package com.galrotix.aus.common.model;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.elasticsearch.search.sort.SortOrder;

public class MetaQueryBean {
    /**
     * Used as the default page size when no size is given.
     */
    final public static int DEFAULT_SIZE = 10000;
    public enum Operator {
        LT, LE, EQ, NE, GT, GE, LIKE, IN, GEO; //小于,小于等于,等于,不等于,大于,大于等于,模糊查询,归属于,GEO过滤
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class Filter<T> {
        Operator op;
        T val;

        /**
         * Same 31-multiplier scheme as equals uses fields, keeping hash and equality consistent
         * for HashSet.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (op == null ? 0 : op.hashCode());
            result = prime * result + (val == null ? 0 : val.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            // Exact class comparison, so a subclass instance never equals a plain Filter.
            if (getClass() != obj.getClass()) return false;
            Filter<?> other = (Filter<?>) obj;
            if (op != other.op) return false;
            if (val == null) {
                if (other.val != null) return false;
            } else if (!val.equals(other.val)) return false;
            return true;
        }
    }

    /**
     * 查询环境标识
     */
    private String token = null;
    /**
     * 返回的字段
     */
    private String[] fetchFields = null;
    private Integer from = 0;
    private Integer size = DEFAULT_SIZE;
    private String fullText = null;
    private String fullTextAnalyzer = null;
    private HashMap<String, HashSet<Filter<?>>> filters = null;
    private LinkedHashMap<String, SortOrder> sortBys = null;

    public void setFetches(String... fetches) {
        this.fetchFields = fetches;
    }

    /**
     * Creates the map and the field's set lazily; the put is needed because a newly created set is
     * not yet in the map.
     */
    public MetaQueryBean addFilter(String key, Operator op, Object value) {
        if (this.filters == null) this.filters = new HashMap<>();

        HashSet<Filter<?>> keyFilters = this.filters.get(key);
        if (keyFilters == null) keyFilters = new HashSet<>(2);

        keyFilters.add(new Filter<>(op, value));
        this.filters.put(key, keyFilters);
        return this;
    }

    public MetaQueryBean addFilter(String key, Filter<?> filter) {
        if (this.filters == null) this.filters = new HashMap<>();

        HashSet<Filter<?>> keyFilters = this.filters.get(key);
        if (keyFilters == null) keyFilters = new HashSet<>(2);

        keyFilters.add(filter);
        this.filters.put(key, keyFilters);
        return this;
    }
    /**
     * Merges into an existing set for the key; when none exists, the caller's set itself is
     * stored, so later changes to either are shared.
     */
    public MetaQueryBean addFilter(String key, HashSet<Filter<?>> keyFilters){
        if (this.filters == null) this.filters = new HashMap<>();

        HashSet<Filter<?>> kfs = this.filters.get(key);
        if (kfs != null) kfs.addAll(keyFilters);
        else this.filters.put(key, keyFilters);

        return this;
    }

    /**
     * A field already present keeps its original position and only gets the new order, since
     * LinkedHashMap keeps first-insertion order.
     */
    public MetaQueryBean addSortBy(String field, SortOrder order) {
        if (this.sortBys == null) this.sortBys = new LinkedHashMap<>();
        this.sortBys.put(field, order);
        return this;
    }

    /**
     * 按照visable对查询进行机制封装
     *
     * @param operator 当前操作者
     * @param ids      受保护且对其可见的资源标识
     */
    public void acceptOperatorVisable(String operator, List<String> ids) {
        // Example: fullText "name:a", operator bob, ids null gives (name:a) AND (owner:"bob" OR
        // visable:PUBLIC).
        if (fullText != null && !fullText.isEmpty())
            this.fullText = String.format("(%s) AND (%s)", fullText, getOperatorFullText(operator, ids));
        else
            this.fullText = getOperatorFullText(operator, ids);
    }

    /**
     * Builds a query-string clause: the operator's own resources or public ones, plus protected
     * resources whose _id is in ids.
     */
    protected static String getOperatorFullText(String operator, List<String> ids) {
        String rs;
        if (ids == null || ids.isEmpty())
            rs = String.format("owner:\"%s\" OR visable:%s", operator, MetaBean.Visable.PUBLIC);
        else {
            StringBuilder sb = new StringBuilder();
            for (String id : ids) {
                sb.append(id + " ");
            }
            // Drops the trailing space; safe here because ids is non-empty. Example: ids [x, y],
            // operator alice gives owner:"alice" OR visable:PUBLIC OR (visable:PROTECTED AND
            // _id:(x y)).
            sb.setLength(sb.length() - 1);
            rs = String.format("owner:\"%s\" OR visable:%s OR (visable:%s AND _id:(%s))", operator, MetaBean.Visable.PUBLIC, MetaBean.Visable.PROTECTED, sb.toString());
        }
        return rs;
    }

    public MetaQueryBean() {
    }

    /**
     * Lets bean-aware deserializers map these eight property names to constructor arguments in
     * this order; null from or size replaces the defaults.
     */
    @ConstructorProperties({"token", "fetchFields", "from", "size", "fullText", "fullTextAnalyzer", "filters", "sortBys"})
    public MetaQueryBean(String token, String[] fetchFields, Integer from, Integer size, String fullText,
                         String fullTextAnalyzer, HashMap<String, HashSet<Filter<?>>> filters, LinkedHashMap<String, SortOrder> sortBys) {
        this.token = token;
        this.fetchFields = fetchFields;
        this.from = from;
        this.size = size;
        this.fullText = fullText;
        this.fullTextAnalyzer = fullTextAnalyzer;
        this.filters = filters;
        this.sortBys = sortBys;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setFetchFields(String[] fetchFields) {
        this.fetchFields = fetchFields;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public void setFullTextAnalyzer(String fullTextAnalyzer) {
        this.fullTextAnalyzer = fullTextAnalyzer;
    }

    public void setFilters(HashMap<String, HashSet<Filter<?>>> filters) {
        this.filters = filters;
    }

    public void setSortBys(LinkedHashMap<String, SortOrder> sortBys) {
        this.sortBys = sortBys;
    }

    public String getToken() {
        return this.token;
    }

    public String[] getFetchFields() {
        return this.fetchFields;
    }

    public Integer getFrom() {
        return this.from;
    }

    public Integer getSize() {
        return this.size;
    }

    public String getFullText() {
        return this.fullText;
    }

    public String getFullTextAnalyzer() {
        return this.fullTextAnalyzer;
    }

    public HashMap<String, HashSet<Filter<?>>> getFilters() {
        return this.filters;
    }

    public LinkedHashMap<String, SortOrder> getSortBys() {
        return this.sortBys;
    }

    public String toString() {
        // Arrays.deepToString prints the array contents and returns "null" when fetchFields is
        // null.
        return "MetaQueryBean(token=" + this.getToken() + ", fetchFields=" + Arrays.deepToString(this.getFetchFields()) + ", from=" + this.getFrom() + ", size=" + this.getSize() + ", fullText=" + this.getFullText() + ", fullTextAnalyzer=" + this.getFullTextAnalyzer() + ", filters=" + this.getFilters() + ", sortBys=" + this.getSortBys() + ")";
    }
}
