/*
 * Interface type the dashboard proxy exposes; it adds nothing to MetaManagerI<DashboardBean>.
 */
package com.galrotix.aus.meta.analysis;

import com.galrotix.aus.meta.analysis.model.DashboardBean;
import com.galrotix.aus.meta.common.MetaManagerI;

public interface DashboardManagerI extends MetaManagerI<DashboardBean> {
}
