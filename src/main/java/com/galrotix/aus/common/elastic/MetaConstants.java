/*
 * Names of the Elasticsearch index and types that hold platform metadata and logs, and fixed field
 * length limits. Also holds the administrator user name and the role names. The exception classes
 * test dataset names for the METADATA_INDEX value "ausmeta" to hide metadata names from messages.
 */
package com.galrotix.aus.common.elastic;

public class MetaConstants {

	// index:db, type:table, id:_id(primary key)
	public final static String METADATA_INDEX = "ausmeta";
    /**
     * Log entries go to this index under LOG_TYPE, kept apart from the metadata index.
     */
    public final static String LOG_INDEX = "auslog";
	
	public final static String USER_INFO_TYPE = "userinfo";
	public final static String AUTHENTICATION_TYPE = "auth";
	public final static String DASHBOARD_TYPE = "dashboard";
	public final static String DATASET_TYPE = "dataset";
	public final static String JOB_TYPE = "job";
	public final static String PLUGIN_TYPE = "plugin";
	public final static String REPORT_TYPE = "report";
	public final static String ROLE_TYPE = "role";
	public final static String DATASOURCE_TYPE = "datasource";
	public final static String TABLEUNION_TYPE = "tableunion";
	public final static String DRIVER_TYPE = "driver";
	public final static String DATAMODEL_TYPE = "datamodel";

	public final static String LOG_TYPE = "logs";
	
	// 平台参数
	public final static String LICENSE_USER_NUMS = "xdataUserNum";
	
	/**一般字段最大长度**/
	public final static int COMMON_FIELD_MAX_LENGTH = 128;
	/**
	 * Limit for passwords, tighter than the general field limit of 128.
	 */
	public final static int PASSWORD_MAX_LENGTH = 30;
	
	/**超级管理员用户名**/
	public static final String ADMIN = "admin";
	
	// 角色名称
	public static final String ADMIN_ROLE = "超级管理员";
    public static final String ANALYSIS_ROLE = "数据分析师";
    /**
     * Kept for existing references; ADMIN_ROLE and ANALYSIS_ROLE are the other role names.
     */
    @Deprecated
	public static final String DEFAULT_ROLE = "普通用户";
	
}
