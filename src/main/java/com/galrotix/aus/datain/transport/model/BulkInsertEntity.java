/*
 * Request model for bulk-inserting rows given as field maps into a dataset, with the same token,
 * dataset name and isIndexName fields as the document variant.
 */
package com.galrotix.aus.datain.transport.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class BulkInsertEntity {

    public boolean valid() {
        if (data != null && data.size() > 0) {
            return true;
        }
        return false;
    }

    @NonNull
    private String token = null;

    @NonNull
    private String datasetName;

    private Boolean isIndexName = null;

    /**
     * Each map is one row; valid() rejects a null or empty list.
     */
    @NonNull
    private List<Map<String, ?>> data;

    public BulkInsertEntity() {
    }
}
