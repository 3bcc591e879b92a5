/*
 * Binds the generic MetaManager storage to data source records by passing the DATASOURCE resource
 * type and the DataSourceBean class.
 */
package com.galrotix.aus.meta.datasource;

import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.datasource.model.DataSourceBean;

public class DataSourceManager extends MetaManager<DataSourceBean> {
    public DataSourceManager() {
        super(ResourceType.DATASOURCE, DataSourceBean.class);
    }

}
