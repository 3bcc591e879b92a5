/*
 * Carries homepage figures: data source, table and type counts, plus row maps in data. It extends
 * DataSourceBean, yet its all-args constructor takes only these four fields, leaving the inherited
 * ones at their defaults.
 */
package com.galrotix.aus.meta.datasource.model;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"dataSourceNum", "tableNum", "dataSourceTypeNum", "data"})))
public class DataSourceNumBean extends DataSourceBean {
    private static final long serialVersionUID = -9045172686159258680L;
    public int dataSourceNum;
    public int tableNum;
    public int dataSourceTypeNum;
    public List<Map<String, Object>> data;
}
