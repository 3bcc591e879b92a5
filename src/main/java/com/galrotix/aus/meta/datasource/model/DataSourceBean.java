/*
 * Holds one data source's metadata, keyed by dataSourceName, and stamps the creation time and
 * owner when valid is called for creation. toMiniModule turns the schemaModule JSON string into a
 * compact map from each database name to its table names. It uses enrichMiniMapFromTable to build
 * each database's entry on first use.
 */
package com.galrotix.aus.meta.datasource.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.DateUtils;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"dataSourceName", "dataSourceType", "createTime", "syncTime", "owner", "visable", "connectionConfig", "description", "schemaModule", "file"})))
public class DataSourceBean extends MetaBean {
    private static final long serialVersionUID = 8871875930294747172L;
    // Keys read from each table object in schemaModule and written into each database's entry by
    // toMiniModule.
    private static final String TABLE_NAME = "tableName";
    private static final String TABLE_ARRAY = "tableArray";
    public String dataSourceName;
    public String dataSourceType;
    public String createTime;
    public String syncTime;
    public String owner;
    public Visable visable;
    public Map<String, String> connectionConfig;
    public String description;
    // toMiniModule casts this to String, so it must hold a JSON string or null when that method is
    // called.
    public Object schemaModule;
    public String file;

    @Override
    public String getKey() {
        return dataSourceName;
    }


    @Override
    public void valid(String operator, OperationType type) throws AusException {
        // Only CREATE changes anything; the other operation types leave the bean as it is.
        switch (type) {
            case CREATE: {
                setCreateTime(DateUtils.format(System.currentTimeMillis()));
                owner = operator;
            }
        }
    }

    // For example, schemaModule {"db1":[{"tableName":"t1"},{"tableName":"t2"}]} gives
    // {db1={tableArray=[t1, t2]}}. A null schemaModule parses to null and this returns null. Each
    // database value must be a list of maps, and a table without tableName adds the text "null".
    public Map<String, Map<String, List<String>>> toMiniModule() throws AusException {
        Map<String, Map<String, List<String>>> res = new LinkedHashMap<>();
        Map<String, Object> schemaModuleMap = gson.fromJson((String) schemaModule, Map.class);
        if (schemaModuleMap != null) {
            for (Map.Entry<String, Object> entry : schemaModuleMap.entrySet()) {
                for (Map<String, Object> table : (List<Map<String, Object>>) entry.getValue()) {
                    enrichMiniMapFromTable(entry.getKey(), String.valueOf(table.get(TABLE_NAME)), res);
                }
            }
        } else {
            return null;
        }
        return res;
    }

    // Creates a database's entry with an empty tableArray the first time that database appears,
    // then appends; a repeated table name is appended again.
    private void enrichMiniMapFromTable(String database, String table, Map<String, Map<String, List<String>>> res) {
        if (!res.containsKey(database)) {
            res.put(database, new LinkedHashMap<>());
            res.get(database).put(TABLE_ARRAY, new ArrayList<>());
        }
        res.get(database).get(TABLE_ARRAY).add(table);
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.DATASOURCE;
    }
}
