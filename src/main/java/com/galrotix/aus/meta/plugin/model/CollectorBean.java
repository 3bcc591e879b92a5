/*
 * Describes one collector: its name, the name of its implementing class, a description and a list
 * of PropBean settings. Equality and hashing use only collectorName, so collections treat two
 * beans with the same name as one entry. PluginBean relies on this for its duplicate checks,
 * removal and lookups. A new version can be compared with an old one to decide whether the change
 * could damage running work.
 */
package com.galrotix.aus.meta.plugin.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollectorBean extends MetaBean{
    private static final long serialVersionUID = 1L;

    private String collectorName;
    private String clazzName;
    private String description;
    private List<PropBean> props ;

    public CollectorBean(String collectorName, String clazzName, String description) {
        this.collectorName = collectorName;
        this.clazzName = clazzName;
        this.description = description;
    }

    /**
     * Hashes only collectorName, consistent with equals. For the name "a": 1*59 + 97 = 156.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.collectorName.hashCode();
        return result;
    }
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if(!(obj instanceof CollectorBean)) {
            return false;
        }
        CollectorBean other = (CollectorBean)obj;
        if(this.collectorName.equals(other.getCollectorName())) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the name or class differs, or when the new props do not contain every old
     * prop. PropBean equality is by key, so only removed keys count and changed values do not. For
     * example, old keys {host, port} against new {host} gives true, while new {host, port, user}
     * gives false.
     */
    public boolean canChangesMakeDamege(CollectorBean old) {
        if(!this.collectorName.equals(old.getCollectorName())) {
            return true;
        }
        if(!this.clazzName.equals(old.getClazzName())) {
            return true;
        }
        if(!this.props.containsAll(old.getProps())) {
            return true;
        }
        return false;
    }

    @Override
    public String getKey() {
        return collectorName;
    }

    @Override
    public void valid(String operator, OperationType type) throws AusException {
        AusAssert.assertFieldValid("collectorName", collectorName);

        switch(type) {
            case CREATE:
                this.assertStringFields("clazzName", "props");
                break;
            case MODIFY:
                this.assertStringFields("clazzName", "props");
                break;
            default: break;
        }

    }

    /**
     * Builds a key-to-value map. If two props share a key, the later one in the list wins.
     */
    public Map<String,String> faltProps(){
        Map<String, String> ps = new HashMap<>();
        props.forEach(e -> ps.put(e.getKey(), e.getValue()));

        return ps;
    }


    @Override
    public ResourceType getResourceType() {
        return null;
    }
}
