/*
 * Defines the application's error codes, each holding a numeric value, a message template with %s
 * placeholders and a severity Level. parse maps a throwable to a code: exceptions that carry a
 * code return their own, no remaining exception gives SUCCESS, IOException and
 * AssertionFailedError give UNKNOWN_EXCEPTION, and anything else gives UNKNOWN_ERROR. toInfo turns
 * a code and its arguments into a message prefixed with the value as zero-padded decimal. Values
 * are not unique across constants, so a number alone cannot be mapped back to one constant.
 */
package com.galrotix.aus.common.exception;

import java.io.IOException;

import junit.framework.AssertionFailedError;

import org.apache.commons.lang.StringUtils;

/**
 * 异常代码表
 * 
 */
public enum ErrorCode {

	/**
	 * Returned by parse when AusException.getRealException leaves no exception.
	 */
	SUCCESS(0x000, "操作成功", Level.INFO), 
	
	DATA_OPERATION_EXCEPTION(0x001, "数据请求 %s %s 操作异常", Level.ERROR), 
	
	JETTY_SERVER_EXCEPTION(0x002, "%s jetty 服务器异常", Level.ERROR), 
	
	PARAMETER_FORMAT_EXCEPTION(0x003, "param %s 格式错误, 正确格式 %s", Level.ERROR), 
	
	CONFIGURATION_EXCEPTION(0x004, "%s 集群配置初始化异常", Level.ERROR), 
	
	DATA_NOT_EXIST_EXCEPTION(0x005, "索引%s中的指定数据不存在", Level.WARN), 
	
	DATA_EXIST_EXCEPTION(0x006, "索引%s中的数据已存在", Level.WARN), 
	
	/**
	 * 0x015 is decimal 21, so toInfo prefixes this message with "021_".
	 */
	APPLICATION_ASSERT_EXCEPTION(0x015, "参数异常 - %s", Level.WARN), 
	
	/*
	 * 业务流通逻辑错误
	 */
	INDEX_NOT_FOUND(0x00B, "索引%s未找到或已被删除 ,%s操作异常", Level.INFO), 
	
	DOC_NOT_FOUND(0x00C, "%s中唯一标识为%s的doc未找到或已被删除,%s操作异常", Level.INFO), 
	
	INDEX_ALREADY_CREATED(0x00D, "索引%s已存在 ,%s操作异常", Level.INFO), 
	
	TEMPLATE_NOT_FOUND(0x00E, "模板%s未找到或已被删除 ,%s操作异常", Level.INFO), 
	
	TEMPLATE_ALREADY_CREATED(0x00F, "模板%s已存在 ,%s操作异常", Level.INFO), 

	ILLEGAL_PARAMETER_EXCEPTION(0x010, "参数%s不合法 正确参数为 %s", Level.ERROR), 
	
	ILLEGAL_KEY_EXCEPTION(0x028, "秘钥异常 - %s", Level.ERROR), 
	
	//Adapter
	DATASET_NOT_EXIST_EXCEPTION(0x046, "Dataset %s 不存在", Level.ERROR), 
	
	/*
	 * Collector
	 */
	COLLECTOR_CONF_INIT_EXCEPTION(0x083, "采集器 %s 参数初始化异常", Level.WARN), 
	
	COLLECTOR_SRC_ACCESS_EXCEPTION(0x084, "采集器 %s 数据源 %s 不能访问", Level.WARN), 
	
	COLLECTOR_SINK_ACCESS_EXCEPTION(0x085, "采集器 %s 目的 %s 不能访问", Level.WARN), 
	
	COLLECTOR_EXCEPTION(0x086, "采集器 %s %s异常", Level.WARN), 
	
	/**
	 * Shares value 0x086 with COLLECTOR_EXCEPTION; only the constant itself tells them apart.
	 */
	COLLECTOR_GET_PROPS_EXCEPTION(0x086, "采集器%s获取作业特有参数列表异常", Level.WARN), 
	
	PLUGIN_FILE_NOT_MEET_REQUIREMENT(0x08D, "插件包不完整或不满足要求 %s", Level.ERROR), 
	
	PLUGIN_UPLOAD_FILE_NOT_FOUND(0x08E, "找不到上传的JAR包文件 %s", Level.ERROR), 
	
	PLUGIN_FILE_REPLACE_EXCEPTION(0x08F, "插件替换异常", Level.ERROR), 
	
	/*
	 * Job
	 */
	//Quartz相关异常.
	JOB_QUARTZ_EXCEPTION(0x097, "Quartz %s操作异常", Level.WARN), 
	
	JOB_ALREADY_IN_QUARTZ_SCH_EXCEPTION(0x098, "作业%s已经在Quartz调度中", Level.WARN), 

	//JobWorker相关异常
	JOB_WORKER_END_EXCEPITON(0x0A1, "调度worker端%s异常", Level.WARN), 

	JOB_NOT_EXIST_EXCEPTION(0x0AA, "作业%s不存在", Level.WARN), 
	
	JOB_MODIFY_EXCEPTION(0x0AB, "作业%s修改异常", Level.WARN), 
	
	JOB_NOT_SATISFY_MODIFIABLE_EXCEPTION(0x0AC, "作业状态%s不满足修改条件", Level.WARN), 
	
	JOB_NOT_SATISFY_SCH_EXCEPTION(0x0AD, "作业%s不满足上线条件，当前状态 [%s]", Level.WARN), 
	
	JOB_CAN_NOT_BE_OFF_SCH_EXCEPTION(0x0AE, "作业%s不能下调度 ", Level.WARN), 
	
	JOB_ALREADY_RUNNING_EXCEPTION(0x0AF, "作业%s已经在运行 ", Level.WARN), 

	JOB_CAN_NOT_BE_START_EXCEPTION(0x0B0, "作业%s不能够被立即执行 ", Level.WARN), 
	
	JOB_CAN_NOT_BE_KILL_EXCEPTION(0x0B1, "作业%s不能够被KILL ", Level.WARN), 
	
	/**
	 * Shares 0x0B0 with JOB_CAN_NOT_BE_START_EXCEPTION, just as JOB_TASK_LOG_EXCEPTION shares
	 * 0x0B1 with JOB_CAN_NOT_BE_KILL_EXCEPTION.
	 */
	JOB_TASK_INIT_EXCETPITON(0x0B0, "作业任务初始化异常 %s", Level.WARN), 
	
	JOB_TASK_LOG_EXCEPTION(0x0B1, "作业任务日志异常 %s", Level.WARN), 

	//作业调度通道异常
	JOB_SCH_WORKER_END_EXCEPTION(0x0B4, "执行调度命令出错 %s", Level.WARN), 
	
	SCH_MESSAGE_CODEC_EXCEPITON(0x0B5, "调度系统编码错误 %s", Level.ERROR), 
	
	/*
	 * 数据通道异常
	 */
	DATA_TRANSPORT_EXCEPITON(0x0BE, "数据服务异常 %s", Level.WARN), 
	
	/*
	 * Meta
	 * Meta.Sys 语义权限
	 */
	SYSPRIVILEGE_EXCEPTION(0x0C9, "%s%s 系统权限不足", Level.WARN), 

	ILLEGALUSER_EXCEPTION(0x0CA, "用户%s不存在", Level.WARN), 
	
	ILLEGALPASSWORD_EXCEPTION(0x0CB, "用户%s的密码输入错误，请检查后继续操作", Level.WARN), 
	
	TOOMANYUSERS_EXCEPTION(0x0CC, "用户总数已达上限个数%s：需要购买license才可以创建更多用户", Level.WARN), 
	
	//Meta.Data 语义权限
	METADATA_OPERATION_EXCEPTION(0x0D2, "元数据操作异常", Level.ERROR), 
	
	/**
	 * Takes four placeholders; toInfo needs at least four arguments to format this one.
	 */
	RESPRIVILEGE_EXCEPTION(0x0D3, "%s%s%s%s 资源权限不足", Level.WARN), 
	
	META_CANNOT_DELETE_SELF_EXCEPTION(0x0D4, "不能删除当前用户", Level.WARN), 
	
	META_CANNOT_DELETE_ADMIN_EXCEPTION(0x0D5, "不能删除admin用户", Level.WARN), 
	
	EXIST_EXCEPTION(0x0D6, "%s已存在", Level.WARN), 
	
	NOT_EXIST_EXCEPTION(0x0D7, "%s不存在", Level.WARN), 
	
	/*
	 * Meta.MQL and Meta.SQL 语义权限
	 */
	META_MQL_FILL_EXCEPTION(0x0F1, "MQL占位符填充异常", Level.WARN), 
	
	/*
	 * Meta.AUSMPP语义权限
	 */
	AUSMPP_EXCEPTION(0x0FB, "AUSMPP执行异常", Level.WARN), 
	
	/**
	 * 0xFC (252) is used by all three AUSMPP connect, sync and start codes.
	 */
	AUSMPP_CONNECT_EXCEPTION(0xFC, "AUSMPP连通异常", Level.WARN), 
	
	AUSMPP_SYNC_EXCEPTION(0xFC, "AUSMPP同步异常", Level.WARN), 
	
	AUSMPP_START_EXCEPTION(0xFC, "AUSMPP启动异常", Level.WARN), 
	
	/*
	 * Exception
	 */
	FIELDNAME_NOT_EXIST_EXCEPTION(0XCC, "在Bean %s中无filed %s", Level.WARN), 
	
	/*
	 * View
	 */
	VIEW_ILLEGAL_ARGUMENTS_EXCEPTION(0x12D, "前端参数异常 %s", Level.ERROR), 
	
	USER_NOT_LOGIN(0x12E, "用户未登陆", Level.WARN), 
	
	LICENSE_ILLEGAL_EXCEPTION(0x12F, "不合法的许可证异常", Level.ERROR), 
	
	LICENSE_ILLEGAL_USER_NUM_EXCEPTION(0x130, "license用户数小于当前用户数", Level.ERROR), 
	
	LICENSE_BEEN_USED_EXCEPTION(0x131, "license已使用", Level.ERROR), 
	
	FILE_UPLOAD_EXCEPTION(0x15E, "文件%s上传错误", Level.ERROR), 
	
	DATASOURCE_ASSIGN_EXCEPTION(0x15F, "数据源%s分发错误", Level.ERROR), 
	
	DATASOURCE_UNINSTALL_EXCEPTION(0x160, "数据源%s卸载异常", Level.ERROR), 
	
	DRIVER_UNINSTALL_EXCEPTION(0x162, "驱动%s卸载异常", Level.ERROR), 
	
	/*
	 * MQL 语义异常
	 */
	MQL_DATASET_PRIVILEGE_EXCEPTION(0x191, "MQL权限异常 - %s", Level.WARN), 
	
	MQL_PARSE_EXCEPTION(0x192, "MQL语法错误 - %s", Level.WARN), 
	
	MQL_EXPLAIN_EXCEPTION(0x193, "MQL语义错误 - %s", Level.WARN), 
	
	MQL_SERVICE_EXCEPTION(0x195, "MQL服务异常 - %s", Level.ERROR), 
	
	MQL_EXECUTE_EXCEPTION(0x196, "MQL执行异常 - %s", Level.ERROR), 
	
	MQL_SYSTEM_EXCEPTION(0x197, "MQL系统异常 - %s", Level.ERROR), 

/*
 * MQL Application 语义错误
 */
	MQL_APP_STEP_INTERVAL_ZERO_EXCEPTION(0x1AF, "步长必须大于0", Level.WARN), 
	
	MQL_APP_STEP_OUT_OF_RANGE_EXCEPTION(0x1B0, "步长越界", Level.WARN), 
	
	MQL_APP_INTERVAL_UNIT_EXCEPTION(0x1B1, "非法的步长间隔单位 - %s", Level.WARN), 
	
	MQL_APP_DISTANCE_UNIT_EXCEPTION(0x1B2, "非法的距离单位 - %s", Level.WARN), 
	
	MQL_APP_DATE_EXCEPTION(0x1B3, "日期格式不正确 - %s", Level.WARN), 
	
	MQL_APP_ATOMIC_TYPE_EXCEPTION(0x1B4, "不支持的原子实体类型 - %s", Level.WARN), 
	
	MQL_APP_EXPRESS_TYPE_EXCEPTION(0x1B5, "不支持的运算类型 - %s", Level.WARN),
	
	MQL_APP_FUNCTION_AGG_NOT_SUPPORT_EXCEPTION(0x1B6, "不支持的聚合方法 - %s", Level.WARN), 
	
	MQL_APP_FUNCTION_FILTER_NOT_SUPPORT_EXCEPTION(0x1B7, "不支持的过滤方法 - %s", Level.WARN), 
	
	MQL_APP_FUNCTION_ARGUMENTS_EXCEPTION(0x1B8, "方法参数异常 - %s", Level.WARN), 
	
	MQL_APP_IN_RESULT_NOT_EXIST(0x1B9, "“IN”结果集不存在", Level.WARN), 
	
	MQL_APP_IN_NOT_SUPPORT_AGG_FILTER(0x1BA, "“IN”不支持聚合中过滤", Level.WARN), 
	
	MQL_APP_IN_ARGUMENT_EXCEPTION(0x1BB, "“IN”未指定结果集或字段名", Level.WARN), 
	
	MQL_APP_IN_QUERYSTRING_EXCEPTION(0x1BC, "“IN”结果集不支持非法字符", Level.WARN), 
	
	MQL_RESULTSET_NAME_EXIST_EXCEPTION(0x1BD, "结果集名称已存在 - %s", Level.WARN), 
	
	/*
	 * MQL 执行数据集错误
	 */
	MQL_EXEC_DATASET_FIELD_NOT_EXISTS(0x1CD, "MQL结果集%s中%s字段不存在或分组字段不存在", Level.WARN),
	
	//内部异常
	UNKNOWN_EXCEPTION(0x1F5, "未知异常", Level.ERROR), 
	
	/**
	 * The only constant at FATEL level, and parse's answer for any throwable it does not
	 * recognise.
	 */
	UNKNOWN_ERROR(0x1F6, "未知错误", Level.FATEL);

	/**
	 * Numeric code; toInfo prints it in decimal, not in the hex form written above.
	 */
	public int value;
	/**
	 * Filled positionally by String.format in toInfo, one argument per %s.
	 */
	public String format;
	public Level level;

	private ErrorCode(int value, String format, Level level) {
		this.value = value;
		this.format = format;
		this.level = level;
	}

	public static ErrorCode parse(Throwable e) {
		// The throwable is replaced first, so all type checks below apply to the result of
		// getRealException rather than to the argument as passed.
		e = AusException.getRealException(e);
		if (e == null)
			return SUCCESS;
		// Both the checked and the runtime project exceptions carry their own code, which is
		// returned as is.
		if (e instanceof AusException)
			return ((AusException) e).code;
		if (e instanceof AusRuntimeException)
			return ((AusRuntimeException) e).code;
		// IOException and AssertionFailedError both map to the ERROR-level UNKNOWN_EXCEPTION
		// rather than the FATEL-level UNKNOWN_ERROR.
		if (e instanceof IOException)
			return UNKNOWN_EXCEPTION;
		if(e instanceof AssertionFailedError)
			return UNKNOWN_EXCEPTION;
		return UNKNOWN_ERROR;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Builds "<padded value>_<formatted message>"; extra arguments are ignored by String.format,
	 * while too few make it throw and send control to the fallback below.
	 */
	public String toInfo(Object... args) {
		// Every argument is turned into a String first, so a null prints as "null" and each %s
		// receives a String.
		Object[] as = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			as[i] = String.valueOf(args[i]);
		}
		try {
			// Example: DATA_OPERATION_EXCEPTION.toInfo("get", "idx") pads 1 to "001" and yields
			// "001_数据请求 get idx 操作异常"; values of 1000 or more are left unpadded.
			return String.format(
					StringUtils.leftPad(String.valueOf(value), 3, '0') + "_"
							+ format, as);
		} catch (Exception e) {
			// ignore
		}
		// Fallback when formatting fails: the value is not padded and every %s becomes "-", e.g.
		// DATA_OPERATION_EXCEPTION.toInfo() gives "1_数据请求 - - 操作异常".
		return String.valueOf(value) + "_" + format.replaceAll("%s", "-");
	}

	/**
	 * Severity with a numeric weight, FATEL 4 being the highest; DEBUG and NONE both weigh 0, so
	 * comparing by value cannot tell them apart.
	 */
	public enum Level {
		FATEL(4), ERROR(3), WARN(2), INFO(1), DEBUG(0), NONE(0);

		public int value;

		private Level(int level) {
			this.value = level;
		}
	}

}
