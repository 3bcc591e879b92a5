/*
 * AusException subtype for sink access failures, passing code and arguments to the superclass.
 */
package com.galrotix.aus.common.exception;

public class SinkAccessException extends AusException {
	
	private static final long serialVersionUID = -9208140266978690997L;
	
	public SinkAccessException(ErrorCode code, Object... args){
		super(code, args);
	}

}
