/*
 * Unchecked exception whose message is taken from an AusException built from the given error code
 * and arguments.
 */
package com.galrotix.aus.common.exception;

public class IllegalConfException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	private AusException ausException; 

	public IllegalConfException(ErrorCode code, Object... args){
		ausException = new AusException(code, args);
	}
	
	public String getMessage() {
		return ausException.getMessage();
	}


}
