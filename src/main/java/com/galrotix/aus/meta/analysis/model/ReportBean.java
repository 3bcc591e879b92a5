/*
 * Describes a saved report as stored metadata: its name, the MQL query, the chart type and chart
 * configuration, plus owner, creation time and visibility. As with dashboards, the id is the MD5
 * of reportName, and valid enforces the create and modify rules.
 */
package com.galrotix.aus.meta.analysis.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.common.tool.DateUtils;
import com.galrotix.aus.common.tool.MD5Util;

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
public class ReportBean extends MetaBean {
    private static final long serialVersionUID = -1515032551530045216L;

    private String reportName;
    private String desc;
    private String owner;
    private String createTime;
    private String mql;
    private ChartType chartType;
    private String chartConfig;
    private Visable visable;

    public static ReportBean fromJson(String json) {
        return gson.fromJson(json, ReportBean.class);
    }

    @Override
    public String getId() {
        // Only checks that the name is non-empty here, while valid applies the field-validity
        // check to it.
        AusAssert.assertNotEmpty("报表名", reportName);
        return MD5Util.md5(reportName);
    }

    @Override
    public String getKey() {
        return reportName;
    }

    @Override
    public void valid(String operator, OperationType operationType) throws AusException {
        switch (operationType) {
            case CREATE:
                AusAssert.assertFieldValid("报表名", reportName);
                // A report cannot be created without its query, chart type and chart
                // configuration; the name is checked first.
                AusAssert.assertNotEmpty("MQL不能为空", mql);
                AusAssert.assertNotNull("图表类型不能为空", chartType);
                AusAssert.assertNotEmpty("图表配置不能为空", chartConfig);
                // Creation time is always set here, while visibility falls back to PRIVATE and
                // owner to the operator only if left null.
                setCreateTime(DateUtils.format(System.currentTimeMillis()));
                setVisable(getVisable() == null ? Visable.PRIVATE : getVisable());
                setOwner(getOwner() == null ? operator : getOwner());
                break;
            case MODIFY:
                AusAssert.assertFieldValid("报表名", reportName);
                // Updates are rejected unless createTime and owner are null, so neither can be
                // sent in a modify.
                AusAssert.assertNull("创建时间不可修改", createTime);
                AusAssert.assertNull("创建者不可修改", owner);
                break;
            default:
                break;
        }
    }

    @Override
	public ResourceType getResourceType() {
		return ResourceType.REPORT;
	}
}
