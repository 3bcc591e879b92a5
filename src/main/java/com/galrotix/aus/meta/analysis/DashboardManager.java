/*
 * Builds one shared dashboard manager bound to ResourceType.DASHBOARD when the class loads. The
 * manager is handed out only behind a JDK dynamic proxy whose handler is a
 * PrivilegeValidationProxy wrapping it, so every interface call goes to that handler.
 */
package com.galrotix.aus.meta.analysis;

import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.analysis.model.DashboardBean;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.privilege.PrivilegeValidationProxy;

import java.lang.reflect.Proxy;

public class DashboardManager extends MetaManager<DashboardBean> implements DashboardManagerI {
    private DashboardManager() {
        super(ResourceType.DASHBOARD, DashboardBean.class);
    }


    /**
     * Set once at class load; newInstance builds a fresh manager and proxy on each call.
     */
    public static DashboardManagerI instance = newInstance();

    public static DashboardManagerI getInstance() {
        return instance;
    }

    public static DashboardManagerI newInstance() {
        DashboardManager manager = new DashboardManager();
        // The proxy implements only DashboardManagerI, so callers must hold the interface type,
        // and a cast to DashboardManager fails.
        return (DashboardManagerI) Proxy.newProxyInstance(manager.getClass().getClassLoader(),
                new Class<?>[]{DashboardManagerI.class},
                new PrivilegeValidationProxy<>(manager));

    }
}
