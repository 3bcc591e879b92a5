/*
 * Sends metadata operations as HTTP POSTs to the view service and parses each JSON reply into an
 * AusResultBean; each subclass fixes the manager path segment.
 */
package com.galrotix.aus.meta.client;

import com.google.gson.Gson;
import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.tool.HttpUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMetaClient<T extends MetaBean> {
    private static final Logger log = LoggerFactory.getLogger(BaseMetaClient.class);

    static Gson gson = new Gson();

    public String url = "http://" + String.valueOf(AusServiceConfiguration.getInstance().get("view.http.host", "0.0.0.0")) + ":" + String.valueOf(AusServiceConfiguration.getInstance().get("view.http.port", "8080"));
    public int timeout = ((Number) AusServiceConfiguration.getInstance().get("view.http.connector.idle.timeout", 180000)).intValue();

    public String manager;

    public BaseMetaClient(String manager) {
        this.manager = manager;
    }

    public AusResultBean exec(String func, String params) throws Exception {
        try {
            // For example, a DataSourceClient calling list posts to url + "/DataSource/list".
            String fullUrl = url + "/" + manager + "/" + func;
            String rs = HttpUtils.sendPost(fullUrl, params, timeout);
            log.info("call - " + fullUrl);
            return gson.fromJson(rs, AusResultBean.class);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new AusResultBean(ErrorCode.METADATA_OPERATION_EXCEPTION);
        }
    }

}
