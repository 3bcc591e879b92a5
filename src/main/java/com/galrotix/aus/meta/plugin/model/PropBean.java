/*
 * Describes one collector setting: its key, value, input type, description, validation regex and
 * whether it is needed. Equality and hashing use only the key. As a result, a comparison of prop
 * lists notices added or removed settings but ignores changed values or types.
 */
package com.galrotix.aus.meta.plugin.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class PropBean implements Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * Read directly by equals; it must be non-null for equals and hashCode to work.
     */
    public String key;
    private String value;
    private PropType propType;
    private String desc;
    private String regex;
    private Boolean needed;

    public PropBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public PropBean(String key, String value, PropType type, String desc) {
        this.key = key;
        this.value = value;
        this.propType = type;
        this.desc = desc;
    }

    public enum PropType{
	    /**
	     * Each constant carries the lowercase type string stored in its public type field.
	     */
	    TEXT("text"), PASSWORD("password"), TEXTAREA("textarea"), DATETIME("datetime"), NUMBER_UNIT("n_unit"), TIME_UNIT("t_unit"),
        SELECT_AUS_DATASETS("select_aus_datasets");
        public String type;
        PropType(String type) {
            this.type = type;
        }
    }

    /**
     * Returns the same value as the getter.
     */
    public String value() {
        return value;
    }

    /**
     * Two props with the same key are equal even if their values, types or descriptions differ.
     */
    public boolean equals(Object o) {
        if(o == this) return true;
        if(o == null) return false;
        if(!(o instanceof PropBean)) {
            return false;
        }
        PropBean other = (PropBean)o;
        if(this.key.equals(other.key)) {
            return true;
        }
        return false;
    }

    /**
     * Only the key is hashed, to match equals.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.key.hashCode();
        return result;
    }

    /**
     * A null propType gives false.
     */
    public boolean isAusDataset() {
        return this.propType == PropType.SELECT_AUS_DATASETS;
    }
}
