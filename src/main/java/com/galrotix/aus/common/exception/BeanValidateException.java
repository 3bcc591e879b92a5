/*
 * Checked exception for failed bean validation, built from an ErrorCode and message arguments.
 */
package com.galrotix.aus.common.exception;

/**
 * 结构校验过的相关异常的封装
 */
public class BeanValidateException extends AusException {

    private static final long serialVersionUID = 1L;

    public BeanValidateException(ErrorCode code, Object... args) {
        super(code, args);
    }

}
