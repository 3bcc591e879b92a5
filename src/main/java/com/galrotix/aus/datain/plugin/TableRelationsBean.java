/*
 * Wraps a list of TableRelationBean with a count; nothing here keeps relaionCount equal to the
 * list size, so the two can disagree.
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
 * 表间关系
 * 
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TableRelationsBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int relaionCount;
	
	private List<TableRelationBean> relation;
	
	
}
