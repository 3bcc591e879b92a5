/*
 * Checked AusException subtype for invalid parameters, passing the error code and arguments
 * straight through.
 */
package com.galrotix.aus.common.exception;

public class IllegalParameterException extends AusException {

    private static final long serialVersionUID = -786923434216646313L;
    public IllegalParameterException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
