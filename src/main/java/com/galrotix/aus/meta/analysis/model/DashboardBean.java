/*
 * Describes a dashboard as stored metadata: a named, owned resource with an ordered list of report
 * references and layout text. Its id is the MD5 of dashboardName, so identity rests on the name,
 * and valid fills or checks the audit fields before a create or modify.
 */
package com.galrotix.aus.meta.analysis.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.common.tool.DateUtils;
import com.galrotix.aus.common.tool.MD5Util;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DashboardBean extends MetaBean {
    private static final long serialVersionUID = -1294310883314164978L;

    private String dashboardName;
    private String desc;
    private String owner;
    private String createTime;
    /**
     * Each entry refers to a report by its name alone, not by an embedded definition.
     */
    private ArrayList<DashboardBean.DashboardReportBean> reportList;
    private String layoutInfo;
    private Visable visable;


    public static DashboardBean fromJson(String json) {
        return gson.fromJson(json, DashboardBean.class);
    }

    @Override
    public String getId() {
        // Fails before hashing when the name is not valid; because the id is derived from the
        // name, renaming a dashboard gives it a new id.
        AusAssert.assertFieldValid("仪表板名", dashboardName);
        return MD5Util.md5(dashboardName);
    }

    @Override
    public String getKey() {
        return dashboardName;
    }

    @Override
    public void valid(String operator, OperationType operationType) throws AusException {
        switch (operationType) {
            case CREATE:
                AusAssert.assertFieldValid("仪表板名", dashboardName);
                // On create the time is stamped here, while visibility (default PRIVATE) and owner
                // (default the operator) are filled only when the caller left them null.
                setCreateTime(DateUtils.format(System.currentTimeMillis()));
                setVisable(getVisable() == null ? Visable.PRIVATE : getVisable());
                setOwner(getOwner() == null ? operator : getOwner());
                break;
            case MODIFY:
                AusAssert.assertFieldValid("仪表板名", dashboardName);
                // On modify the caller must send createTime and owner as null, so neither can be
                // changed through an update; other operation types skip all checks.
                AusAssert.assertNull("创建时间不可修改", createTime);
                AusAssert.assertNull("创建者不可修改", owner);
                break;
            default:
                break;
        }
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.DASHBOARD;
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DashboardReportBean {
        public String reportName;
        @Deprecated
        public String idx;

        public DashboardReportBean(String reportName) {
            this.reportName = reportName;
        }
    }
}
