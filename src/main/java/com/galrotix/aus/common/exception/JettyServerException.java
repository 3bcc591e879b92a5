/*
 * AusException subtype for server errors, taking a code and exactly one String argument.
 */
package com.galrotix.aus.common.exception;

public class JettyServerException extends AusException{
	
	private static final long serialVersionUID = 9191831188614815343L;

	public JettyServerException(ErrorCode code, String args){
		super(code, args);
	}

}
