/*
 * Holds one relation between two sides, A and B, each given as source, table and column, together
 * with a RELATION kind; Lombok builds the accessors.
 */
package com.galrotix.aus.datain.plugin;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Join 字段
 * 
 *
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TableRelationBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Gson writes and reads these by constant name, e.g. LEFTJOIN.
	 */
	public static enum RELATION{
		
		LEFTJOIN,
		
		RIGHTJOIN,
		
		JOIN,

		FULLJOIN
		
	}
	
	private RELATION relation;
	
	private String sourceA;		//源1
	private String sourceB;		//源2
	
	private String tableA;
	private String tableB;
	
	private String colA;
	private String colB;

	
}
