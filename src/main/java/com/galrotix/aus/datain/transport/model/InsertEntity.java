/*
 * Request model for inserting one row as a field map with an optional id and isIndexName. Lombok
 * @NonNull puts null checks into the generated all-args constructor and setters, while the no-arg
 * constructor leaves every field null.
 */
package com.galrotix.aus.datain.transport.model;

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
public class InsertEntity {


    @NonNull
    private String token = null;

    @NonNull
    private String datasetName = null;

    private Boolean isIndexName = null;

    private String id = null;

    @NonNull
    private Map<String, ?> data = null;

    public InsertEntity() {
    }
}
