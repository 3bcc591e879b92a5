/*
 * Carries a response as an integer code, message, result payload and optional metadata. Several
 * constructors cover error results built from an ErrorCode, results with a message, and results
 * with payload and metadata.
 */
package com.galrotix.aus.common.model;

import com.galrotix.aus.common.exception.ErrorCode;

public class AusResultBean {
    private int code;
    private String msg;
    private Object result = null;
    private Object meta = null;

    /**
     * A null err gives code 0 and no message; otherwise err.toInfo formats the varargs. Messages
     * over 200 characters are cut, so a 250-character text becomes its first 200 characters plus
     * "...", 203 in all.
     */
    public AusResultBean(ErrorCode err, Object... message) {
        this.code = err == null ? 0 : err.getValue();
        this.msg = err == null ? null : err.toInfo(message);
        if (this.msg != null && this.msg.length() > 200) this.msg = this.msg.substring(0, 200) + "...";
    }

    public AusResultBean(Object result, int code, String info) {
        this.result = result;
        this.code = code;
        this.msg = info;
    }

    public AusResultBean(int code, String info) {
        this(null, code, info);
    }

    /**
     * Unlike the (result, code, info) constructor, this one sets meta and leaves msg null.
     */
    public AusResultBean(int code, Object result, Object meta) {
        this.code = code;
        this.result = result;
        this.meta = meta;
    }

    /**
     * Sets no message and no meta.
     */
    public AusResultBean(int code, Object result) {
        this.code = code;
        this.result = result;
    }

    public AusResultBean() {
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setMeta(Object meta) {
        this.meta = meta;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getResult() {
        return result;
    }

    public Object getMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return String.format("AusResultBean(code=%d, msg=%s, result=%s, meta=%s)", code, msg, result, meta);
    }
}
