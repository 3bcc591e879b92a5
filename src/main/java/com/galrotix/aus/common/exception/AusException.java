/*
 * Checked exception that carries an ErrorCode and its arguments; the message is rendered from them
 * by ErrorCode.toInfo on each call. format turns any Throwable into an AusException, and
 * getRealException strips reflection wrappers first. getCausedCode gives a one-line string of an
 * exception and the frame where it was thrown.
 */
package com.galrotix.aus.common.exception;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统内所有异常都通过此类进行封装
 */
public class AusException extends Exception {

    private final static Logger log = LoggerFactory.getLogger(AusException.class);

    private static final long serialVersionUID = -5176452493549594359L;

    /**
     * Public and mutable; subclasses reassign code and args after calling super to change the
     * rendered message.
     */
    public ErrorCode code;
    public Object[] args;

    public Throwable parent;

    public AusException(ErrorCode code, Object... args) {
        this.code = code;
        this.args = args;
    }

    /**
     * Reached only through format. The code comes from ErrorCode.parse and the original message
     * becomes the sole argument.
     */
    private AusException(Throwable t) {
        super(t);
        this.code = ErrorCode.parse(t);
        this.args = new Object[] { t.getMessage() };
        this.parent = t;
    }

    @Override
    public String getMessage() {
        return code.toInfo(args);
    }

    /**
     * Produces toString, then " at ", then the top stack frame. With an empty stack trace the
     * string ends in " at ".
     */
    public String getCausedCode() {
        StringBuilder buf = new StringBuilder();
        buf.append(this.toString());
        buf.append(" at ");
        if (this.getStackTrace().length > 0)
            buf.append(this.getStackTrace()[0].toString());
        return buf.toString();
    }

    public static String getCausedCode(Exception e) {
        if (null == e)
            return null;

        StringBuilder buf = new StringBuilder();
        buf.append(e.toString());
        buf.append(" at ");
        if (e.getStackTrace().length > 0)
            buf.append(e.getStackTrace()[0].toString());
        return buf.toString();
    }

    /**
     * Checks run in order. Null returns null, and an AusException is returned unchanged. An
     * AssertionError becomes an ApplicationAssertException, and an AusRuntimeException is copied
     * by code and args. Only other throwables are logged and wrapped.
     */
    public static AusException format(Throwable t) {
        if (null == t)
            return null;

        if (t instanceof AusException)
            return (AusException) t;

        if (t instanceof AssertionError) {
            return new ApplicationAssertException(t.getMessage());
        }

        if (t instanceof AusRuntimeException) {
            AusRuntimeException are = (AusRuntimeException) t;
            return new AusException(are.code, are.args);
        }

        log.error(t.getMessage(), t);

        return new AusException(t);
    }

    /**
     * Loops because wrappers can nest. For example, an InvocationTargetException around an
     * UndeclaredThrowableException around an IOException yields the IOException. A wrapper with no
     * target yields null.
     */
    public static Throwable getRealException(Throwable te) {
        Throwable t = te;
        while (t != null
                && (t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException)) {
            if (t instanceof InvocationTargetException)
                t = ((InvocationTargetException) t).getTargetException();
            else if (t instanceof UndeclaredThrowableException)
                t = ((UndeclaredThrowableException) t).getUndeclaredThrowable();
        }
        return t;
    }

}
