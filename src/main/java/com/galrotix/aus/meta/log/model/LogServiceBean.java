/*
 * Service summary bean whose four monitor fields, declared again here, hide the LogBean fields of
 * the same names.
 */
package com.galrotix.aus.meta.log.model;

import lombok.ToString;

import java.beans.ConstructorProperties;

/**
 * 服务对象
 */
@ToString
public class LogServiceBean extends LogBean {

	private static final long serialVersionUID = 5864011180007716138L;
	/**
	 * The overridden accessors below read and write these fields, so the inherited LogBean fields
	 * stay null when set through them; code reading the public fields through a LogBean reference
	 * sees the inherited ones instead.
	 */
	public String frequency;
	public String monitorStatus;
	public String monitorAppName;
	public String monitorTime;
	
	public LogServiceBean() {
	}

	/**
	 * Sets only the four redeclared fields; every inherited LogBean field keeps its default.
	 */
	@ConstructorProperties({ "frequency", "monitorStatus", "monitorAppName", "monitorTime" })
	public LogServiceBean(String frequency, String monitorStatus, String monitorAppName, String monitorTime) {
		this.frequency = frequency;
		this.monitorStatus = monitorStatus;
		this.monitorAppName = monitorAppName;
		this.monitorTime = monitorTime;
	}
	@Override
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	@Override
	public void setMonitorStatus(String monitorStatus) {
		this.monitorStatus = monitorStatus;
	}
	@Override
	public void setMonitorAppName(String monitorAppName) {
		this.monitorAppName = monitorAppName;
	}
	@Override
	public void setMonitorTime(String monitorTime) {
		this.monitorTime = monitorTime;
	}
	@Override
	public String getFrequency() {
		return frequency;
	}
	@Override
	public String getMonitorStatus() {
		return monitorStatus;
	}
	@Override
	public String getMonitorAppName() {
		return monitorAppName;
	}
	@Override
	public String getMonitorTime() {
		return monitorTime;
	}
}
