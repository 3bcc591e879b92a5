/*
 * Manages driver metadata records through the generic MetaManager and adds uninstalling and detail
 * lookup. A single instance is built at class load and handed out only as a JDK dynamic proxy over
 * DriverManagerI, whose handler is a PrivilegeValidationProxy, so outside calls pass through that
 * handler first. Uninstall runs an external shell script and waits a bounded time. It then scans
 * the script's output for a success marker, removes the record and restarts the shared DataSource
 * instance.
 */
package com.galrotix.aus.meta.datasource;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.datasource.model.DriverBean;
import com.galrotix.aus.meta.privilege.PrivilegeValidationProxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverManager extends MetaManager<DriverBean> implements DriverManagerI {
    private final static Logger log = LoggerFactory.getLogger(DriverManager.class);

    /**
     * Private so that instances are made only through newInstance, which wraps them in the proxy.
     */
    private DriverManager() {
        super(ResourceType.DRIVER, DriverBean.class);
    }

    public static DriverManagerI instance = newInstance();

    public static DriverManagerI getInstance() {
        return instance;
    }

    public static DriverManagerI newInstance() {
        DriverManager manager = new DriverManager();
        // The proxy implements only DriverManagerI, so the result cannot be cast back to
        // DriverManager.
        return (DriverManagerI) Proxy.newProxyInstance(
                manager.getClass().getClassLoader(),
                new Class[]{DriverManagerI.class},
                new PrivilegeValidationProxy<>(manager));
    }

    @Override
    public void uninstall(String operator, String driverName) throws AusException {
        try {
            // The metadata record is deleted only after the script reports success, so a script
            // that fails or times out leaves the record in place.
            Process exec = Runtime.getRuntime().exec(new String[]{"sh", "/opt/XDataAus/bin/driverUninstall.sh", driverName});
            // On timeout the process is killed and the uninstall fails before any output is read.
            if (!exec.waitFor(DataSource.MAX_WAIT_SECOND, TimeUnit.SECONDS)) {
                exec.destroyForcibly();
                throw new AusException(ErrorCode.DRIVER_UNINSTALL_EXCEPTION, driverName);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            boolean suc = false;
            try {
                String tmp;
                while ((tmp = br.readLine()) != null) {
                    // Any line containing the marker counts, and the loop still reads to the end
                    // of the output.
                    if (tmp.contains("Uninstall SUCCESS"))
                        suc = true;
                }
                if (!suc) {
                    throw new AusException(ErrorCode.DRIVER_UNINSTALL_EXCEPTION, driverName);
                }
                // super.delete runs on the wrapped object itself, not through the proxy handler.
                super.delete(operator, driverName);
                DataSource.instance.restart(operator);
            } finally {
                br.close();
            }
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw AusException.format(t);
        }
    }

    @Override
    public DriverBean detail(String operator, String driverName) throws AusException {
        try {
            return super.get(operator, driverName);
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }

}
