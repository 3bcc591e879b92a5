/*
 * Serializable description of one source database: its name, type, URL, login, database and
 * tables; Lombok generates accessors and both constructors, and the generated toString leaves out
 * sourcePwd.
 */
package com.galrotix.aus.datain.plugin;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 数据库实例
 * 
 *
 */
@Getter
@Setter
@ToString(exclude = "sourcePwd")
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String sourceName;
	private String sourceType;
	private String sourceUrl;
	
	private String sourceUsername;
	private String sourcePwd;
	private String sourceDB;
	
	private List<TableBean> sourceTable;
	
	
}
