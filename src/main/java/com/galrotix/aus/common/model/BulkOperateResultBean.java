/*
 * Holds a bulk operation's integer code and a per-key status map; Lombok generates the
 * constructors, accessors and toString.
 */
package com.galrotix.aus.common.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class BulkOperateResultBean {
    private int code;
    private Map<String, String> status;
}
