/*
 * Abstract serializable base for metadata objects: subclasses supply a key, a resource type and
 * field validation. The id is the MD5 of the key, so two beans with equal keys share an id. A
 * shared Gson instance with HTML escaping off renders the concrete subclass as JSON, and a
 * privilege map from resource type to name lists travels with the bean.
 */
package com.galrotix.aus.common.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.BeanValidateException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.common.tool.MD5Util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class MetaBean implements Serializable {
    private static final long serialVersionUID = -1281115897881234500L;
    /**
     * Static and shared by every subclass; disabling HTML escaping keeps characters such as < and
     * & literal in the JSON.
     */
    public static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * 对象字段检验
     */
    public abstract void valid(String separator, OperationType operationType) throws AusException;

    public String getId() {
        // Derived from getKey on every call, so a change to the key fields changes the id.
        return MD5Util.md5(getKey());
    }

    public abstract String getKey();

    /**
     * Checks each named field of the concrete class by reflection; getDeclaredField sees only
     * fields declared on that exact class, so a field inherited from a superclass raises
     * FIELDNAME_NOT_EXIST_EXCEPTION.
     */
    public void assertStringFields(String... fields) throws AusException {
        for (String fn : fields) {
            try {
                Field f = getClass().getDeclaredField(fn);
                f.setAccessible(true);
                AusAssert.assertFieldNotEmpty(fn, f.get(this));
            } catch (NoSuchFieldException e) {
                throw new BeanValidateException(ErrorCode.FIELDNAME_NOT_EXIST_EXCEPTION, getClass().getSimpleName(), fn);
            } catch (Exception e) {
                //do nothing
            }
        }
    }


    public String toJSON() {
        return gson.toJson(this);
    }

    public enum Visable {
        PRIVATE, PUBLIC, PROTECTED
    }

    protected LinkedHashMap<ResourceType, ArrayList<String>> privilege;

    /**
     * Stores the given map itself rather than a copy and returns this so it can be chained after
     * construction.
     */
    public MetaBean withDefaultPrivilege(LinkedHashMap<ResourceType, ArrayList<String>> privilege) {
        this.privilege = privilege;
        return this;
    }

    public abstract ResourceType getResourceType();

    public LinkedHashMap<ResourceType, ArrayList<String>> getPrivilege() {
        return privilege;
    }

    public void setPrivilege(LinkedHashMap<ResourceType, ArrayList<String>> privilege) {
        this.privilege = privilege;
    }
}
