/*
 * Carries a query request: a report name or MQL text, free-form filters and a start and end time,
 * each time kept as a string.
 */
package com.galrotix.aus.meta.analysis.model;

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
@AllArgsConstructor
public class SearchBean implements Serializable {
    private static final long serialVersionUID = -3543256822979875927L;

    public String reportName;
    public String mql;
    public Object filters;
    public String startTime;
    public String endTime;
}
