/*
 * Lists the chart kinds a report may use, each constant holding its Chinese display label in
 * value.
 */
package com.galrotix.aus.meta.analysis.model;

/**
 * 图表类型
 */
public enum ChartType {
	line("直线图"),
	area("面积图"),
	bar("条形图"),
	pie("饼图"),
	scatter("散点图"),
	boxplot("箱线图"),
	bubble("气泡图"),
	funnel("漏斗图"),
	gauge("仪表图"),
	metric("数值图"),
	rank("排行图"),
	dataList("列表"),
	column("条形图")
	;

	public String value;

	ChartType(String value) {
		this.value = value;
	}
}
