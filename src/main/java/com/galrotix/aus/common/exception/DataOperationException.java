/*
 * Reports a failed operation on a named dataset, keeping the name and the operation both as fields
 * and as message arguments.
 */
package com.galrotix.aus.common.exception;

/**
 * 与各类数据集相关的异常的封装
 */
public class DataOperationException extends AusException {

    private static final long serialVersionUID = 4134951724863623157L;

    public String datasetName;

    public OP op;

    public DataOperationException(ErrorCode code, String datasetName, OP op) {
        super(code, datasetName, op);
        this.datasetName = datasetName;
        this.op = op;
        // Metadata names switch to METADATA_OPERATION_EXCEPTION with no arguments, while the
        // datasetName and op fields keep their values.
        if (datasetName.contains("ausmeta")) {
            this.code = ErrorCode.METADATA_OPERATION_EXCEPTION;
            args = new Object[] {};
        }
    }

    public static enum OP {
        CREATE, INSERT, BULK_INSERT, DELETE, UPDATE, QUERY, EXIST, UPSERT, OFFLINE, ONLINE;
    }
}
