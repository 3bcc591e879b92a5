/*
 * Holds one log record and, in its monitor fields, service-status data, and is the bean type
 * LogManager queries and returns. Fields are public and also have matching accessors. MetaBean's
 * hooks are answered with fixed values: no key, no validation and resource type LOG.
 */
package com.galrotix.aus.meta.log.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import lombok.ToString;

import java.beans.ConstructorProperties;

/**
 * 日志对象
 */
@ToString
public class LogBean extends MetaBean {

	/**
	 * Version tag for Java serialization; changing it makes previously serialized instances fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 5135591325092587211L;
	public String time;
	public String logLevel;
	public String operator;
	public String appName;
	public String operateName;
	public String parameter;
	public String resName;
	public String resType;
	public String status;
	/**
	 * A primitive float, so it defaults to 0.0 rather than null when unset.
	 */
	public float duration;

	// 服务状态
	public String frequency;
	/**
	 * queryServiceStatus filters on monitorAppName and reads monitorStatus; queryService copies
	 * that status, with a count plus the 次 suffix in frequency, into its summary beans.
	 */
	public String monitorStatus;
	public String monitorAppName;
	public String monitorTime;

	/**
	 * Leaves every field null, and duration at 0.0, for setters or bean tooling to fill.
	 */
	public LogBean() {
	}

	/**
	 * ConstructorProperties names each parameter in order, so java.beans-aware tools can map
	 * properties onto this constructor; the name list must stay in step with the parameter order.
	 */
	@ConstructorProperties({ "time", "logLevel", "operator", "appName", "operateName", "parameter", "resName",
			"resType", "status", "duration","frequency", "monitorStatus", "monitorAppName", "monitorTime" })
	public LogBean(String time, String logLevel, String operator, String appName, String operateName, String parameter,
			String resName, String resType, String status, float duration,String frequency, String monitorStatus, String monitorAppName,
			String monitorTime) {
		this.time = time;
		this.logLevel = logLevel;
		this.operator = operator;
		this.appName = appName;
		this.operateName = operateName;
		this.parameter = parameter;
		this.resName = resName;
		this.resType = resType;
		this.status = status;
		this.duration = duration;
		this.frequency = frequency;
		this.monitorStatus = monitorStatus;
		this.monitorAppName = monitorAppName;
		this.monitorTime = monitorTime;
	}
	

	public void setTime(String time) {
		this.time = time;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setOperateName(String operateName) {
		this.operateName = operateName;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public void setMonitorStatus(String monitorStatus) {
		this.monitorStatus = monitorStatus;
	}

	public void setMonitorAppName(String monitorAppName) {
		this.monitorAppName = monitorAppName;
	}

	public void setMonitorTime(String monitorTime) {
		this.monitorTime = monitorTime;
	}

	public String getTime() {
		return time;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public String getOperator() {
		return operator;
	}

	public String getAppName() {
		return appName;
	}

	public String getOperateName() {
		return operateName;
	}

	public String getParameter() {
		return parameter;
	}

	public String getResName() {
		return resName;
	}

	public String getResType() {
		return resType;
	}

	public String getStatus() {
		return status;
	}

	public float getDuration() {
		return duration;
	}

	public String getFrequency() {
		return frequency;
	}

	public String getMonitorStatus() {
		return monitorStatus;
	}

	public String getMonitorAppName() {
		return monitorAppName;
	}

	public String getMonitorTime() {
		return monitorTime;
	}

	/**
	 * Log records have no key here, so every getKey call returns null.
	 */
	@Override
	public String getKey() {
		return null;
	}

	/**
	 * Accepts every operator and operation type without any check.
	 */
	@Override
	public void valid(String operator, OperationType type) throws AusException {
	}

	/**
	 * Matches the resource type that LogManager passes to its parent constructor.
	 */
	@Override
	public ResourceType getResourceType() {
		return ResourceType.LOG;
	}

}
