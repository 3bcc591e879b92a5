/*
 * Search criteria for queryLog and queryService: the inherited LogBean fields give equality
 * filters, while queryParams, startTime and endTime add full-text and time-range clauses.
 */
package com.galrotix.aus.meta.log.model;

import lombok.ToString;

import java.beans.ConstructorProperties;

/**
 * 日志查询对象
 */
@ToString
public class LogSearchBean extends LogBean {

	private static final long serialVersionUID = 1099409972750448475L;

	/**
	 * Typed as Object; queryLog treats null or an empty string as absent and otherwise inserts its
	 * string form into the full-text clause.
	 */
	public Object queryParams;
	public String startTime;
	public String endTime;
	public LogSearchBean() {
	}

	@ConstructorProperties({ "queryParams", "startTime", "endTime" })
	public LogSearchBean(Object queryParams, String startTime, String endTime) {
		this.queryParams = queryParams;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public void setQueryParams(Object queryParams) {
		this.queryParams = queryParams;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public Object getQueryParams(){
		return queryParams;
	}
	public String getStartTime(){
		return startTime;
	}
	public String getEndTime(){
		return endTime;
	}
}
