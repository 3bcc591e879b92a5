/*
 * Lists datasets by posting an empty JSON object to DatasetManager/listDataset and turning each
 * entry of the result's data list into a DatasetBean.
 */
package com.galrotix.aus.meta.client;

import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.meta.dataset.model.DatasetBean;
import com.galrotix.aus.meta.datasource.model.TableUnionBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetClient extends BaseMetaClient<TableUnionBean> {
    private static final Logger log = LoggerFactory.getLogger(DatasetClient.class);

    /**
     * Shadows BaseMetaClient.url and is not read by exec.
     */
    public String url;

    public DatasetClient() {
        super("DatasetManager");
    }

    public List<DatasetBean> listDataset() throws Exception {
        log.info("list dataset");
        List<DatasetBean> r = new ArrayList<>();
        Map<String, Object> req = new LinkedHashMap<>();

        AusResultBean rs = exec("listDataset", gson.toJson(req));

        if (rs.getCode() == 0) {
            List<?> list = (List<?>) ((Map<String, Object>) rs.getResult()).get("data");
            // Entries come back as generic maps, so each is written back to JSON and parsed into a
            // typed bean.
            for (Object entity : list) {
                DatasetBean bean = gson.fromJson(gson.toJson(entity), DatasetBean.class);
                r.add(bean);
            }
        } else {
            // On a nonzero code only a warning is logged and the list stays empty.
            log.warn(rs.toString());
        }
        return r;
    }
}
