/*
 * Interface the report proxy exposes. It adds search to MetaManagerI<ReportBean>, so search calls
 * also go through the privilege-validation handler.
 */
package com.galrotix.aus.meta.analysis;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.meta.analysis.model.ReportBean;
import com.galrotix.aus.meta.analysis.model.SearchBean;
import com.galrotix.aus.meta.common.MetaManagerI;

public interface ReportManagerI extends MetaManagerI<ReportBean> {
    public AusResultBean search(String operator, SearchBean searchBean) throws AusException;
}
