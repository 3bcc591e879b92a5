/*
 * Enumerates resource kinds, each with a Chinese display name, an index name and a type name. All
 * constants except LOG use the ausmeta index, and isSystemResource picks out roles, users and
 * logs.
 */
package com.galrotix.aus.common.model;

/**
 * <p>
 * 资源类型枚举
 */
public enum ResourceType {
    // job
    JOB("作业", "ausmeta", "job"),

    //plugin
    PLUGIN("插件", "ausmeta", "plugin"),
    //dashboard
    DASHBOARD("仪表板", "ausmeta", "dashboard"),
    //report
    REPORT("报表", "ausmeta", "report"),
    //dataset
    DATASET("数据集", "ausmeta", "dataset"),
    //user
    USER("用户", "ausmeta", "userinfo"),
    //role
    ROLE("角色", "ausmeta", "role"),
    //datasource
    DATASOURCE("数据源", "ausmeta", "datasource"),
    //tableunion
    TABLEUNION("合并表", "ausmeta", "tableunion"),
    //driver
    DRIVER("驱动", "ausmeta", "driver"),
    //datamodel
    DATAMODEL("数据模型", "ausmeta", "datamodel"),
    LOG("日志", "auslog", "logs");

    ResourceType(String cn, String index, String type) {
        this.desc = cn;
        this.index = index;
        this.type = type;
    }

    /**
     * No constant uses this constructor, so managerClazzName is null for every constant unless it
     * is assigned later, which is possible because the field is public and not final.
     */
    @Deprecated
    ResourceType(String cn, String index, String type, String managerClazzName) {
        this.desc = cn;
        this.index = index;
        this.type = type;
        this.managerClazzName = managerClazzName;
    }

    public final String desc;
    public final String index;
    public final String type;
    @Deprecated
    public String managerClazzName;

    public boolean isSystemResource() {
        return this == ROLE || this == USER || this == LOG;
    }
}
