/*
 * Declares the data source operations on top of the generic MetaManagerI contract for
 * DataSourceBean. These are connection testing, schema sync, paged detail, homepage counts,
 * restarts, and running and explaining SQL. It also declares add, modify and test variants that
 * take a DataSourceFileBean. All methods except getConfigStatus take the acting operator name
 * first, and all of them report failure as AusException.
 */
package com.galrotix.aus.meta.datasource;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.meta.common.MetaManagerI;
import com.galrotix.aus.meta.datasource.model.DataSourceBean;
import com.galrotix.aus.meta.datasource.model.DataSourceFileBean;
import com.galrotix.aus.meta.datasource.model.DataSourceNumBean;

import java.util.List;
import java.util.Map;

public interface DataSourceI extends MetaManagerI<DataSourceBean> {

    void testConnect(String operator, DataSourceBean bean) throws AusException;

    void syncSchemaInfo(String operator, String name) throws AusException;

    DataSourceBean detail(String operator, String dataSourceName, Number pageNum, Number cursor, String keyWord) throws AusException;

    DataSourceNumBean homepage(String operator) throws AusException;

    void restartTest(String operator) throws AusException;

    void restart(String operator) throws AusException;

    /**
     * Rows come back as a list of maps, one map per row.
     */
    List<Map<String, Object>> sql(String operator, String sql, Number limit) throws AusException;

    String explain(String operator, String sql) throws AusException;

    void modifyDataSource(String operator, DataSourceBean bean) throws AusException;

    String getConfigStatus() throws AusException;

    void add2(String operator, DataSourceFileBean bean) throws AusException;

    void modify2(String operator, DataSourceFileBean bean) throws AusException;

    void testConnect2(String operator, DataSourceFileBean bean) throws AusException;
}
