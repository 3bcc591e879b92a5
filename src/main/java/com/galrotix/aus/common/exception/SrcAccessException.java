/*
 * AusException subtype for source access failures, passing code and arguments to the superclass.
 */
package com.galrotix.aus.common.exception;

public class SrcAccessException extends AusException {
	
	private static final long serialVersionUID = -9208140266978690997L;
	
	public SrcAccessException(ErrorCode code, Object... args){
		super(code, args);
	}

}
