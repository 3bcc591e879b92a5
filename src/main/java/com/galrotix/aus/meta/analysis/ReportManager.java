/*
 * Keeps one shared report manager behind a privilege-validation proxy, built the same way as the
 * dashboard manager. It adds search, which runs the query's MQL through an MqlExecutor and parses
 * the JSON reply into an AusResultBean. Search borrows a connection from the inherited context and
 * releases it in finally. It checks the operator's ANALYSIS privilege on the named report, then
 * calls the MQL service as that operator.
 */
package com.galrotix.aus.meta.analysis;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.AusRuntimeException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.analysis.model.ReportBean;
import com.galrotix.aus.meta.analysis.model.SearchBean;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.privilege.PrivilegeValidation;
import com.galrotix.aus.meta.privilege.PrivilegeValidationProxy;

import java.lang.reflect.Proxy;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportManager extends MetaManager<ReportBean> implements ReportManagerI {
    private static final Logger log = LoggerFactory.getLogger(ReportManager.class);

    private ReportManager() {
        super(ResourceType.REPORT, ReportBean.class);
    }


    public static ReportManagerI instance = newInstance();

    public static ReportManagerI getInstance() {
        return instance;
    }

    public static ReportManagerI newInstance() {
        ReportManager manager = new ReportManager();
        return (ReportManagerI) Proxy.newProxyInstance(manager.getClass().getClassLoader(),
                new Class<?>[]{ReportManagerI.class},
                new PrivilegeValidationProxy<>(manager));

    }

    @Override
    public AusResultBean search(String operator, SearchBean searchBean) throws AusException {
        log.info("{} search {}", operator, searchBean);
        AusResultBean bean;
        Client client = null;
        try {
            client = context.getConnection();
            // Without a report name no resource privilege is checked here. Anything the check
            // throws skips the inner catch and is formatted by the outer one.
            if (searchBean.getReportName() != null) {
                PrivilegeValidation.validResourcePrivilege(operator, searchBean.reportName, resourceType, OperationType.ANALYSIS);
            }
            try {
                // A new executor per call reads the service address and timeout from configuration
                // each time and uses the operator as the MQL user.
                MqlExecutor exec = new MqlExecutor(operator);
                String rs = exec.execute(searchBean);
                bean = gson.fromJson(rs, AusResultBean.class);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Messages from AusException and AusRuntimeException are passed on. Any other
                // failure, such as a JSON parse error, gets a fixed message asking to check the
                // service.
                throw new AusException(ErrorCode.MQL_SERVICE_EXCEPTION, (e instanceof AusException) || (e instanceof AusRuntimeException) ? e.getMessage() : "请确认服务是否运行正常");
            }
        } catch (Throwable t) {
            // Everything, including the MQL_SERVICE_EXCEPTION built above, is logged at warn and
            // rethrown through AusException.format.
            log.warn(t.toString());
            throw AusException.format(t);
        } finally {
            // Runs on success and failure alike, so the connection is handed back even when the
            // query fails.
            context.release(client);
        }
        return bean;
    }
}
