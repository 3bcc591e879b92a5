/*
 * Lists the data sources known to the metadata service by posting an empty JSON object to
 * DataSource/list and converting each returned entry into a DataSourceBean.
 */
package com.galrotix.aus.meta.client;

import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.meta.datasource.model.DataSourceBean;
import com.galrotix.aus.meta.datasource.model.TableUnionBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceClient extends BaseMetaClient<TableUnionBean> {
    private static final Logger log = LoggerFactory.getLogger(DataSourceClient.class);

    /**
     * Hides the inherited url; exec still posts to the base field's address.
     */
    public String url;

    public DataSourceClient() {
        super("DataSource");
    }

    public List<DataSourceBean> listDataSource() throws Exception {
        log.info("list dataSource");
        List<DataSourceBean> r = new ArrayList<>();
        Map<String, Object> req = new LinkedHashMap<>();

        AusResultBean rs = exec("list", gson.toJson(req));

        if (rs.getCode() == 0) {
            List<?> list = (List<?>) ((Map<String, Object>) rs.getResult()).get("data");
            for (Object entity : list) {
                // Each entry arrives as a generic map, so it is written back to JSON and parsed
                // again to get a typed bean.
                DataSourceBean bean = gson.fromJson(gson.toJson(entity), DataSourceBean.class);
                r.add(bean);
            }
        } else {
            // A nonzero code only logs a warning, so failures give an empty list rather than an
            // exception.
            log.warn(rs.toString());
        }
        return r;
    }
}
