/*
 * Declares the driver operations added to MetaManagerI; DriverManager's proxy exposes exactly this
 * interface, so only these and the inherited methods are reachable.
 */
package com.galrotix.aus.meta.datasource;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.meta.common.MetaManagerI;
import com.galrotix.aus.meta.datasource.model.DriverBean;

public interface DriverManagerI extends MetaManagerI<DriverBean> {
    void uninstall(String operator, String driverName) throws AusException;
    DriverBean detail (String operator, String driverName) throws AusException;
}
