/*
 * Describes a role as a MetaBean whose identity comes from its name: getKey returns the name,
 * getId hashes it, and valid checks the name before a create or modify.
 */
package com.galrotix.aus.common.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.common.tool.MD5Util;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/*
角色id：角色名的md5值
 */

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RoleBean extends MetaBean {

    private static final long serialVersionUID = 7230888368822759471L;
    public String roleName;
    public String desc;
    public List<Object> member;
    public String sysPrivilege;
    public String owner;
    public String createTime;

    /**
     * 角色id：角色名的md5值
     */
    @Override
    public String getId() {
        // A null, empty or over-long name fails here with an AssertionError before hashing, so
        // roles with equal names get equal ids.
        AusAssert.assertFieldValid("角色名", roleName);
        return MD5Util.md5(roleName);
    }

    /**
     * 角色的唯一键：roleName
     */
    @Override
    public String getKey() {
        return roleName;
    }

    @Override
    public void valid(String operator, OperationType type) throws AusException {
        switch (type) {
            case CREATE:
                AusAssert.assertFieldValid("角色名", roleName);
                // A create without members gets an empty list, and an existing list is kept.
                // Operation types other than CREATE and MODIFY pass without checks.
                member = (member == null) ? new ArrayList<>() : member;
                break;
            case MODIFY:
                AusAssert.assertFieldValid("角色名", roleName);
                break;
        }
    }

    public static RoleBean fromJson(String json) {
        return gson.fromJson(json, RoleBean.class);
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.ROLE;
    }
}
