/*
 * Unchecked counterpart of AusException with the same public code and args and the same message
 * rendering. AusException.format converts it to the checked form by copying code and args.
 */
package com.galrotix.aus.common.exception;

/**
 * 系统内所有异常都通过此类进行封装
 */
public class AusRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -1550923753518695214L;

    public ErrorCode code;
    public Object[] args;

    public AusRuntimeException(ErrorCode code, Object... args) {
        this.code = code;
        this.args = args;
    }

    @Override
    public String getMessage() {
        return code.toInfo(args);
    }

    /**
     * Subtype that lets callers catch query errors separately while keeping the same code and
     * argument handling.
     */
    public static class MqlException extends AusRuntimeException {

        private static final long serialVersionUID = 3368601288070874883L;

        public MqlException(ErrorCode code, Object... args) {
            super(code, args);
        }

    }
}
