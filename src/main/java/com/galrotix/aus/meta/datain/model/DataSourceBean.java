/*
 * Describes one source database a data model reads from: its name, type, connection URL,
 * credentials, database name and the tables taken from it. It is a plain serializable bean with an
 * all-args constructor, a no-arg constructor and a getter and setter for each field. Mapping code
 * can bind it either through the named constructor parameters or through the no-arg constructor
 * followed by setters.
 */
package com.galrotix.aus.meta.datain.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.List;

public class DataSourceBean implements Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * 源名称
     */
    private String sourceName;

    /**
     * 源类型
     */
    private String sourceType;

    /**
     * 源数据库地址
     */
    private String sourceUrl;

    /**
     * 源数据库用户名
     */
    private String sourceUsername;

    /**
     * 源数据库用户密码
     */
    private String sourcePwd;
    

    /**
     * 源数据库名称
     */
    private String sourceDB;

    /**
     * 表名
     */
    private List<TableBean> sourceTable;
    /**
     * Gives the parameter names in declaration order so java.beans tools and libraries that read
     * this annotation can match properties to constructor arguments; the list must change whenever
     * the parameters do.
     */
    @ConstructorProperties({"sourceName", "sourceType", "sourceUrl", "sourceUsername", "sourcePwd", "sourceDB", "sourceTable"})
    public DataSourceBean(String sourceName, String sourceType, String sourceUrl, String sourceUsername, String sourcePwd, String sourceDB, List<TableBean> sourceTable) {
        this.sourceName = sourceName;
        this.sourceType = sourceType;
        this.sourceUrl = sourceUrl;
        this.sourceUsername = sourceUsername;
        this.sourcePwd = sourcePwd;
        this.sourceDB = sourceDB;
        this.sourceTable = sourceTable;
    }

    /**
     * Leaves every field null, for reflective creation followed by setters.
     */
    public DataSourceBean() {
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setSourceUsername(String sourceUsername) {
        this.sourceUsername = sourceUsername;
    }

    public void setSourcePwd(String sourcePwd) {
        this.sourcePwd = sourcePwd;
    }

    public void setSourceDB(String sourceDB) {
        this.sourceDB = sourceDB;
    }

    public void setSourceTable(List<TableBean> sourceTable) {
        this.sourceTable = sourceTable;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public String getSourceType() {
        return this.sourceType;
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    public String getSourceUsername() {
        return this.sourceUsername;
    }

    public String getSourcePwd() {
        return this.sourcePwd;
    }

    public String getSourceDB() {
        return this.sourceDB;
    }

    public List<TableBean> getSourceTable() {
        return this.sourceTable;
    }

    @Override
    public String toString() {
        // sourcePwd is left out, so the password never appears in this text; sourceTable is
        // printed through the list's own toString, which relies on TableBean's toString.
        return "DataSourceBean(sourceName=" + this.getSourceName() + ", sourceType=" + this.getSourceType() + ", sourceUrl=" + this.getSourceUrl() + ", sourceUsername=" + this.getSourceUsername() + ", sourceDB=" + this.getSourceDB() + ", sourceTable=" + this.getSourceTable() + ")";
    }
}
