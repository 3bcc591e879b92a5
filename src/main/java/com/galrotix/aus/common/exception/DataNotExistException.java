/*
 * Reports that a dataset does not exist. Names containing "ausmeta" switch to NOT_EXIST_EXCEPTION
 * with a fixed label in place of the name. A null name throws NullPointerException.
 */
package com.galrotix.aus.common.exception;

/**
 * 与各类数据集相关的异常的封装
 */
public class DataNotExistException extends AusException {

    private static final long serialVersionUID = -5525695143327121933L;

    public DataNotExistException(ErrorCode code, String datasetName) {
        super(code, datasetName);
        if (datasetName.contains("ausmeta")) {
            this.code = ErrorCode.NOT_EXIST_EXCEPTION;
            args = new Object[] { "指定数据" };
        }
    }

}
