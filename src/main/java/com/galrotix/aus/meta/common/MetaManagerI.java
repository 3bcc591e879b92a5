/*
 * Contract for a per-resource-type metadata store: create, read, modify, delete and query beans of
 * one ResourceType for a named operator. getWithoutPrivilegeValidate is the one lookup that takes
 * no operator.
 */
package com.galrotix.aus.meta.common;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.ResourceType;

import java.util.List;

/**
 * 实体类操作接口
 *
 */
public interface MetaManagerI<T extends MetaBean> {


    ResourceType getResourceType();

    void create(String operator, T metaBean) throws AusException;

    T get(String operator, String name) throws AusException;

    /**
     * Takes several names in one call and reports the outcome for each name in the returned
     * result.
     */
    DeleteResultBean delete(String operator, String... names) throws AusException;

    void modify(String operator, T metaBean) throws AusException;

    List<T> query(String operator, MetaQueryBean queryBean) throws AusException;

    List<T> list(String operator) throws AusException;

    T getWithoutPrivilegeValidate(String name) throws AusException;
}
