/*
 * Serializable container for a list of table relations plus a separate count field; the count is
 * stored as given and is never derived from or checked against the list's size.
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
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"relaionCount","relation"})
}))
public class TableRelationsBean implements Serializable {
	private static final long serialVersionUID = 1L;

    private int relaionCount;
    private List<TableRelationBean> relation;
}
