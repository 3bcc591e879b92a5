package com.galrotix.aus.datain.plugin;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 表字段实例
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TableColumnBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Capitalised like TableBean's fields: the JSON keys are "ColName" and "ColType".
	 */
	private String ColName;

	private String ColType;
}
