/*
 * Names one table and its column list; because Gson uses field names, the JSON keys are TableName
 * and TableCol, capitalised as written.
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
 * 表实例
 * 
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TableBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String TableName;
	
	private List<TableColumnBean> TableCol;
	
	
}
