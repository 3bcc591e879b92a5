package com.galrotix.aus.meta.datasource.model;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A datasource as the UI sends it with an uploaded file: file holds the hex of a keytab, or null
 * when there is none.
 */
@ToString(callSuper = true)
@NoArgsConstructor
public class DataSourceFileBean extends DataSourceBean {
    private static final long serialVersionUID = 1L;
}
