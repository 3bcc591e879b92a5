/*
 * Sends an enriched MQL query by HTTP GET to an MQL service as a given user and returns what
 * HttpUtils.sendGet returns.
 */
package com.galrotix.aus.meta.analysis;

import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.tool.HttpUtils;
import com.galrotix.aus.meta.analysis.model.SearchBean;

import java.net.URLEncoder;

public class MqlExecutor {

    public String httpServer;
    public String user = "guest";
    public int timeout;
    public MqlEnrichment mqlEnrichment = MqlEnrichment.defaultInstance();

    /**
     * Leaves httpServer null and timeout 0, so both must be set before execute.
     */
    public MqlExecutor() {
    }

    public MqlExecutor(String user) {
        this.httpServer = "http://" + AusServiceConfiguration.getInstance().get("mql.http.host", "localhost") + ":"
                + AusServiceConfiguration.getInstance().get("mql.http.port", 8081) + "/mql";
        this.user = user;
        this.timeout = ((Number) AusServiceConfiguration.getInstance().get("mql.http.connector.idle.timeout", 1800000)).intValue();
    }

    public MqlExecutor(String httpServer, String user) {
        this.httpServer = httpServer;
        this.user = user;
        // Equals 1800000, the same as the configured default.
        this.timeout = 30 * 60 * 1000;
    }

    public String execute(SearchBean query) throws Exception {
        // Enrichment overwrites query.mql, so the caller's bean keeps the filled text; the query
        // is URL-encoded as UTF-8.
        String mql = mqlEnrichment.enrichMql(query).mql;
        String url = httpServer + "?user=" + user
                + "&query=" + URLEncoder.encode(mql, "UTF-8");
        return HttpUtils.sendGet(url, timeout);
    }
}
