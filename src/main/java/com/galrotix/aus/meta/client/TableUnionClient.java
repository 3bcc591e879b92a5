/*
 * Fetches table unions from TableUnionManager, one by name through get or all through list. Both
 * post a JSON object, treat code 0 as success, and turn the generic map result into TableUnionBean
 * objects by writing it back to JSON and parsing again.
 */
package com.galrotix.aus.meta.client;

import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.meta.datasource.model.TableUnionBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableUnionClient extends BaseMetaClient<TableUnionBean> {
    private static final Logger log = LoggerFactory.getLogger(TableUnionClient.class);

    /**
     * Shadows the inherited url; exec ignores it.
     */
    public String url;

    public TableUnionClient() {
        super("TableUnionManager");
    }

    public TableUnionBean getTableUnion(String tableUnionName) throws Exception {
        log.info("get table union - " + tableUnionName);
        Map<String, Object> req = new LinkedHashMap<>();
        // The request body is a single name field, e.g. {"name":"orders"} for tableUnionName
        // orders.
        req.put("name", tableUnionName);
        AusResultBean rs = exec("get", gson.toJson(req));
        if (rs.getCode() == 0) {
            // The union sits under the result's detail key.
            String json = gson.toJson(((Map<String, Object>) rs.getResult()).get("detail"));

            return gson.fromJson(json, TableUnionBean.class);
        } else {
            log.warn(rs.toString());
            // Callers must handle null, which covers any failed lookup, including transport errors
            // that exec turns into error results.
            return null;
        }
    }

    public List<TableUnionBean> listTableUnion() throws Exception {
        log.info("list table union");
        List<TableUnionBean> r = new ArrayList<>();
        Map<String, Object> req = new LinkedHashMap<>();

        AusResultBean rs = exec("list", gson.toJson(req));

        if (rs.getCode() == 0) {
            List<?> list = (List<?>) ((Map<String, Object>) rs.getResult()).get("data");
            for (Object entity : list) {
                TableUnionBean tableUnionBean = gson.fromJson(gson.toJson(entity), TableUnionBean.class);
                r.add(tableUnionBean);
            }
        } else {
            // Unlike get, listing yields an empty list on failure.
            log.warn(rs.toString());
        }
        return r;
    }
}
