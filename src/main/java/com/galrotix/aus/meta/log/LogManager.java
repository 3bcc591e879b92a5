/*
 * Queries log records through MetaManager's shared metadata query and returns them either as a
 * filtered list or as a per-service summary. Callers only ever get a dynamic proxy over
 * LogManagerI, so every interface call goes to a PrivilegeValidationProxy handler built around a
 * private LogManager. queryLog turns each non-empty field of a LogSearchBean into a filter or a
 * full-text clause. queryService first reads monitor statuses through queryServiceStatus. It then
 * counts records per application name within a time range and packs the counts and statuses into
 * four summary beans.
 */
package com.galrotix.aus.meta.log;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.MetaQueryBean.Operator;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.log.model.LogBean;
import com.galrotix.aus.meta.log.model.LogSearchBean;
import com.galrotix.aus.meta.privilege.PrivilegeValidationProxy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志管理
 */
public class LogManager extends MetaManager<LogBean> implements LogManagerI {

	/**
	 * Private, so the manager is obtained only through newInstance; the resource type and bean
	 * class passed to the parent decide what the inherited query reads and returns.
	 */
	private LogManager() {
		super(ResourceType.LOG, LogBean.class);
	}

	/**
	 * Built once when the class is initialized; getInstance hands out this shared proxy, while
	 * each newInstance call wraps a fresh manager in a fresh proxy.
	 */
	public static LogManagerI instance = newInstance();

	public static LogManagerI getInstance() {
		return instance;
	}

	public static LogManagerI newInstance() {
		LogManager manager = new LogManager();
		// The proxy implements only LogManagerI, so callers must use the interface type; casting
		// the result to LogManager fails.
		return (LogManagerI) Proxy.newProxyInstance(manager.getClass().getClassLoader(),
				new Class[] { LogManagerI.class }, new PrivilegeValidationProxy<LogBean>(manager));
	}

	@Override
	public List<LogBean> queryLog(String operator, LogSearchBean serachBean) throws AusException {
		MetaQueryBean metaQueryBean = new MetaQueryBean();
		// Each non-empty search field adds one clause, and null or empty fields add nothing, so an
		// all-empty bean runs the query unfiltered. A null search bean raises NullPointerException
		// inside this try, and the catch passes it to AusException.format like any other failure.
		try {
			// 全文检索
			if (serachBean.getQueryParams() != null && !"".equals(serachBean.getQueryParams())) {
				// Example: queryParams "error" gives message:(error); the value is joined in
				// unchanged through its string form.
				String fullText = "message:(" + serachBean.getQueryParams() + ")";
				metaQueryBean.setFullText(fullText);
			}
			// 日志级别
			if (serachBean.getLogLevel() != null && !"".equals(serachBean.getLogLevel())) {
				metaQueryBean.addFilter("logLevel", Operator.EQ, serachBean.getLogLevel());
			}
			// 操作人
			if (serachBean.getOperator() != null && !"".equals(serachBean.getOperator())) {
				metaQueryBean.addFilter("operator", Operator.EQ, serachBean.getOperator());
			}
			// 操作服务
			if (serachBean.getAppName() != null && !"".equals(serachBean.getAppName())) {
				metaQueryBean.addFilter("appName", Operator.EQ, serachBean.getAppName());
			}
			// 操作对象类型
			if (serachBean.getResType() != null && !"".equals(serachBean.getResType())) {
				metaQueryBean.addFilter("resType", Operator.EQ, serachBean.getResType());
			}
			// 操作时间--起始时间
			if (serachBean.getStartTime() != null && !"".equals(serachBean.getStartTime())) {
				// Start and end both filter the same time field and are inclusive (GE and LE);
				// either one may be given alone for an open-ended range.
				metaQueryBean.addFilter("time", Operator.GE, serachBean.getStartTime());
			}
			// 操作时间--结束时间
			if (serachBean.getEndTime() != null && !"".equals(serachBean.getEndTime())) {
				metaQueryBean.addFilter("time", Operator.LE, serachBean.getEndTime());
			}
			return super.query(operator, metaQueryBean);
		} catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	@Override
	public List<LogBean> queryService(String operator, LogSearchBean serachBean) throws AusException {
		// Each queryServiceStatus call runs its own query without the time range, before the main
		// query below.
		try {
			// 调度服务状态
			queryServiceStatus(operator, "sch");
			// 搜索服务状态
			String mqlServiceStatus = queryServiceStatus(operator, "mql");
			// 可视化服务状态
			String viewServiceStatus = queryServiceStatus(operator, "view");
			// 数据接入服务状态
			String datainServiceStatus = queryServiceStatus(operator, "datain");
			// 服务器监控状态
			queryServiceStatus(operator, "ausmpp");

			// 搜索服务返回参数对象
			LogBean searchServiceBean = new LogBean();
			// 元数据服务参数对象
			LogBean metaServiceBean = new LogBean();
			// 可视化服务参数对象
			LogBean viewServiceBean = new LogBean();
			// 数据接入服务参数对象
			LogBean datainServiceBean = new LogBean();
			MetaQueryBean metaQueryBean = new MetaQueryBean();
			// 日志服务返回参数对象集合
			ArrayList<LogBean> listBean = new ArrayList<>();
			// 操作时间--起始时间
			if (serachBean.getStartTime() != null && !"".equals(serachBean.getStartTime())) {
				metaQueryBean.addFilter("time", Operator.GE, serachBean.getStartTime());
			}
			// 操作时间--结束时间
			if (serachBean.getEndTime() != null && !"".equals(serachBean.getEndTime())) {
				metaQueryBean.addFilter("time", Operator.LE, serachBean.getEndTime());
			}
			// Only the time range filters this query, so the counts cover every application's
			// records in that window.
			List<LogBean> logBeans = super.query(operator, metaQueryBean);

			int searchFrequency = 0;
			int viewFrequency = 0;
			int datainFrequency = 0;
			int metaFrequency = 0;
			// Records whose appName is null or not one of the four names are skipped; for example,
			// three records with appName search give a frequency of 3次.
			for (LogBean logBean : logBeans) {
				if (logBean.getAppName() != null&&logBean.getAppName().equals("search")) {
					searchFrequency++;
				}
				if (logBean.getAppName() != null&&logBean.getAppName().equals("meta")) {
					metaFrequency++;
				}
				if (logBean.getAppName() != null&&logBean.getAppName().equals("view")) {
					viewFrequency++;
				}
				if (logBean.getAppName() != null&&logBean.getAppName().equals("datain")) {
					datainFrequency++;
				}
			}
			// 搜索服务
			searchServiceBean.setAppName("search");
			// 调用次数
			searchServiceBean.setFrequency(searchFrequency + "次");
			// 搜索服务状态
			searchServiceBean.setMonitorStatus(mqlServiceStatus);
			// 元数据服务
			metaServiceBean.setAppName("meta");
			// 调用次数
			metaServiceBean.setFrequency(metaFrequency + "次");
			// 元数据服务状态
			metaServiceBean.setMonitorStatus(null);
			// 可视化服务
			viewServiceBean.setAppName("view");
			// 调用次数
			viewServiceBean.setFrequency(viewFrequency + "次");
			// 可视化服务状态
			viewServiceBean.setMonitorStatus(viewServiceStatus);
			// 数据接入服务
			datainServiceBean.setAppName("datain");
			// 调用次数
			datainServiceBean.setFrequency(datainFrequency + "次");
			// 数据接入服务状态
			datainServiceBean.setMonitorStatus(datainServiceStatus);
			// The result order is fixed as search, meta, view, datain, and the meta entry carries
			// no monitor status.
			listBean.add(searchServiceBean);
			listBean.add(metaServiceBean);
			listBean.add(viewServiceBean);
			listBean.add(datainServiceBean);
			return listBean;
		} catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	/**
	 * Returns the monitorStatus of the last record, in query order, whose monitorAppName is set,
	 * or null when none match; a null or empty name drops the filter and scans all log records.
	 */
	private String queryServiceStatus(String operator, String monitorAppName) throws AusException {
		try {
			String monitorStatus = null;
			MetaQueryBean metaQueryBean = new MetaQueryBean();
			// 监控服务名
			if (monitorAppName != null && !"".equals(monitorAppName)) {
				metaQueryBean.addFilter("monitorAppName", Operator.EQ, monitorAppName);
			}
			List<LogBean> logBeans = super.query(operator, metaQueryBean);
			for (LogBean logBean : logBeans) {
				if (logBean.getMonitorAppName() != null) {
					monitorStatus = logBean.getMonitorStatus();
				}
			}
			return monitorStatus;
		} catch (Throwable t) {
			throw AusException.format(t);
		}
	}
}
