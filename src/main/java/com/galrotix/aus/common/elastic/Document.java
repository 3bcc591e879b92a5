package com.galrotix.aus.common.elastic;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One Elasticsearch document: where it lives (index, type, id) and its source as a JSON string.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Document {
    private String index;
    private String type;
    private String id;
    private String source;

    /**
     * A document without id: Elasticsearch generates one when it is inserted.
     */
    public Document(String index, String type, String source) {
        this(index, type, null, source);
    }
}
