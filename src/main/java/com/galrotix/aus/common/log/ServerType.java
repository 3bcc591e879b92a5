/*
 * Lists server kinds, each carrying the log file name that LogUtil.getServerLogPropeties appends
 * to the log directory.
 */
package com.galrotix.aus.common.log;

public enum ServerType {
    VIEW("view.log"),
    MQL("mql.log"),
    DATAIN_SERVER("datain_server.log"),
    SCH_WORKER("sch_woker.log"),
    SCH_MASTER("sch_master.log");
    private String logName = null;

    private ServerType(String name) {
        logName = name;
    }

    public String logName() {
        return logName;
    }
}
