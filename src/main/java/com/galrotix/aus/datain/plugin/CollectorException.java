/*
 * Collector-specific AusException that passes an ErrorCode and its message arguments straight to
 * the base class.
 */
package com.galrotix.aus.datain.plugin;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.ErrorCode;

/**
 * 
 * 数据采集异常
 * 
 *
 */
public class CollectorException extends AusException {

	private static final long serialVersionUID = 1L;

	public CollectorException(ErrorCode code, Object... args) {
		super(code, args);
	}

}
