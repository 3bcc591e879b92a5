/*
 * Declares the log operations on top of MetaManagerI; LogManager implements it, and its proxy
 * exposes only this interface to callers.
 */
package com.galrotix.aus.meta.log;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.meta.common.MetaManagerI;
import com.galrotix.aus.meta.log.model.LogBean;
import com.galrotix.aus.meta.log.model.LogSearchBean;

import java.util.List;

/**
 * 日志管理
 */
public interface LogManagerI  extends MetaManagerI<LogBean> {

	public List<LogBean> queryLog (String operator, LogSearchBean serachBean) throws AusException;
	
	public List<LogBean> queryService (String operator, LogSearchBean serachBean) throws AusException;

	}
