/*
 * Serializable description of one join between two tables: the join kind, each side's source and
 * table, and the column on each side that links them, with Lombok-generated accessors, toString
 * and constructors.
 */
package com.galrotix.aus.meta.datain.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"relation","sourceA","sourceB","tableA","tableB","colA","colB"
})
}))
public class TableRelationBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum RELATION{
        LEFTJOIN, RIGHTJOIN, JOIN, FULLJOIN
    }

    private RELATION relation;
    private String sourceA;
    private String sourceB;
    private String tableA;
    private String tableB;
    private String colA;
    private String colB;
}
