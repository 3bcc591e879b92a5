package com.galrotix.aus.meta.dataset.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One field of a dataset schema. fieldName, key, name and schema are what the UI works with;
 * DatasetManager.changeSchema clears them and the rest is sent to Elasticsearch as the field's
 * mapping, so those are mapping parameters (null ones are left out of the JSON).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String key;
    private String name;
    /** Sub-fields of an object or nested field, as the UI sends them. */
    private ArrayList<FieldBean> schema;

    private String type;
    private String index;
    private String analyzer;
    private String format;
    private Boolean fielddata;
    /** Sub-fields by name, as the mapping takes them. */
    private HashMap<String, FieldBean> properties;
}
