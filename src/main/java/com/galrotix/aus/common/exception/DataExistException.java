/*
 * Reports that a dataset already exists. Names containing "ausmeta" switch to EXIST_EXCEPTION with
 * a fixed label in place of the name. A null name throws NullPointerException.
 */
package com.galrotix.aus.common.exception;

/**
 * 与各类数据集相关的异常的封装
 */
public class DataExistException extends AusException {

    private static final long serialVersionUID = 3276233036923983813L;

    public DataExistException(ErrorCode code, String datasetName) {
        super(code, datasetName);
        if (datasetName.contains("ausmeta")) {
            this.code = ErrorCode.EXIST_EXCEPTION;
            args = new Object[] { "元数据" };
        }
    }

}
