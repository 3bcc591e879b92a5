/*
 * Checked exception for authentication failures, built from an ErrorCode and message arguments.
 */
package com.galrotix.aus.common.exception;

public class AuthenticationException extends AusException {

	private static final long serialVersionUID = 4134951724863623157L;

	public AuthenticationException(ErrorCode code, Object... args) {
		super(code, args);
	}

}
