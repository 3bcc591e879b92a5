/*
 * Holds one driver's metadata, keyed by driverName, and stamps the time and owner when it is
 * created.
 */
package com.galrotix.aus.meta.datasource.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;

import java.beans.ConstructorProperties;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"driverName", "time", "owner", "description", "visable"})))
public class DriverBean extends MetaBean {
    private static final long serialVersionUID = -4259641166446008420L;
    public String driverName;
    public String time;
    public String owner;
    public String description;
    // Beans built with the no-args constructor start as PUBLIC; the all-args constructor sets this
    // from its argument.
    public Visable visable = Visable.PUBLIC;

    @Override
    public String getKey() {
        return driverName;
    }

    @Override
    public void valid(String operator, OperationType type) throws AusException {
        // Only CREATE sets time and owner; other operation types change nothing.
        switch (type) {
            case CREATE: {
                // Local time as yyyy-MM-dd HH:mm:ss; a new SimpleDateFormat per call avoids
                // sharing that non-thread-safe class.
                time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
                owner = operator;
            }
        }
    }
    @Override
    public ResourceType getResourceType() {
        return ResourceType.DRIVER;
    }
}
