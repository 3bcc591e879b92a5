/*
 * Extends the MetaQueryBean query description with group-by fields, per-group statistics and
 * ordering, kept as plain fields with getters and setters. The collections are stored by reference
 * as given, and the inherited paging, filter and sort settings keep working unchanged.
 */
package com.galrotix.aus.common.model;

import java.beans.ConstructorProperties;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.sort.SortOrder;

public class AnalysisQueryBean extends MetaQueryBean {
    /**
     * 分组
     */
    private List<String> groupBys = null;
    /**
     * 分组统计
     */
    private Map<String, String> stats = null;
    /**
     * 排序
     */
    private LinkedHashMap<String, SortOrder> orderBys = null;

    public AnalysisQueryBean() {
    }

    /**
     * Lets bean-aware deserializers match these property names to constructor arguments; the
     * inherited fields keep their MetaQueryBean defaults.
     */
    @ConstructorProperties({"groupBys", "stats", "orderBys"})
    public AnalysisQueryBean(List<String> groupBys, Map<String, String> stats, LinkedHashMap<String, SortOrder> orderBys) {
        this.groupBys = groupBys;
        this.stats = stats;
        this.orderBys = orderBys;
    }

    public void setGroupBys(List<String> groupBys) {
        this.groupBys = groupBys;
    }

    public void setStats(Map<String, String> stats) {
        this.stats = stats;
    }

    public void setOrderBys(LinkedHashMap<String, SortOrder> orderBys) {
        // LinkedHashMap is required so the iteration order of the order-by fields is their
        // insertion order.
        this.orderBys = orderBys;
    }

    public List<String> getGroupBys() {
        return groupBys;
    }

    public Map<String, String> getStats() {
        return stats;
    }

    public LinkedHashMap<String, SortOrder> getOrderBys() {
        return orderBys;
    }

    @Override
    public String toString() {
        // Only the three fields declared here are printed, not the inherited query settings.
        return "AnalysisQueryBean(groupBys=" + getGroupBys() + ", stats=" + getStats() + ", orderBys=" + getOrderBys() + ")";
    }
}
