/*
 * A serializable table column holding a column name and type string, with accessors and
 * constructors generated by Lombok.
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
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"ColName","ColType"})
}))
public class TableColumnBean implements Serializable {
	private static final long serialVersionUID = 1L;

    private String ColName;
    private String ColType;
}
