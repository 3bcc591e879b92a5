/*
 * Signals a failed application assertion; AusException.format turns any AssertionError into this,
 * carrying its message.
 */
package com.galrotix.aus.common.exception;

public class ApplicationAssertException extends AusException {

	private static final long serialVersionUID = 557543854077243914L;

	public ApplicationAssertException(String msg) {
		super(ErrorCode.APPLICATION_ASSERT_EXCEPTION, msg);
	}
}
