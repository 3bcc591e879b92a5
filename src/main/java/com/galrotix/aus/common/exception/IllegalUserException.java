/*
 * AusException subtype for user errors; the error code and arguments go straight to the
 * superclass.
 */
package com.galrotix.aus.common.exception;

public class IllegalUserException extends AusException {

    private static final long serialVersionUID = 1799024921280264854L;

    public IllegalUserException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
