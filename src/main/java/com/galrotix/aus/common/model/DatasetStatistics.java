/*
 * Holds a dataset's count and size as longs; Lombok generates accessors, equality, a builder and
 * constructors.
 */
package com.galrotix.aus.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Value bean
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DatasetStatistics {
    private long count;
    private long size;
}
