/*
 * Serializable holder pairing a table name with its list of column beans; Lombok supplies
 * accessors, toString, and no-arg and all-args constructors whose argument names match the
 * capitalized fields.
 */
package com.galrotix.aus.meta.datain.model;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"TableName","TableCol"})
}))
public class TableBean implements Serializable {
	private static final long serialVersionUID = 1L;

    private String TableName;
    private List<TableColumnBean> TableCol;
}
