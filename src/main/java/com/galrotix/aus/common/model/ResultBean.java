package com.galrotix.aus.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The answer of a transport server: a code (200 on success), a description and the data.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class ResultBean<T> {
    private int code;
    private String desc;
    private T data;
}
