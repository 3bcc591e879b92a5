/*
 * Holds a named set of tables with a union type, keyed by tableUnionName. Unlike the data source
 * and driver beans, valid does nothing for any operation type, so time and owner are set only by
 * whoever fills in the bean.
 */
package com.galrotix.aus.meta.datasource.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;

import java.util.List;

public class TableUnionBean extends MetaBean {
    private static final long serialVersionUID = -4259641166446008420L;
    public String tableUnionName;
    public String time;
    public String owner;
    public Visable visable;
    public String description;
    public List<String> tables;
    public UnionType unionType;

    public enum UnionType {
        UNION,
        UNION_ALL,
    }

    @Override
    public String getKey() {
        return tableUnionName;
    }

    @Override
    public void valid(String operator, OperationType type) throws AusException {
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.TABLEUNION;
    }
}
