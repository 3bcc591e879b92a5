/*
 * A user resource: the account fields that are stored, the role names the managers fill in, the
 * key, the resource type, and the checks run before a create or a modify. valid checks fields only
 * for CREATE and MODIFY and does nothing for any other operation type.
 */
package com.galrotix.aus.common.model;

import com.galrotix.aus.common.elastic.MetaConstants;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.tool.AusAssert;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/*
用户id：用户名的md5值
 */

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class UserBean extends MetaBean {

    private static final long serialVersionUID = 1L;
    /**
     * getKey returns this value, so it is also what tells one user from another.
     */
    public String userName;
    public String password;
    public String name;
    /**
     * The stored privilege string; the managers turn it into the privilege map for callers.
     */
    public String sysPrivilege;
    /**
     * Filled by the managers from the roles whose member list holds this user; not stored.
     */
    public List<String> roleName;
    public String quickLink;

    /**
     * 用户的唯一键：userName
     */
    @Override
    public String getKey() {
        return userName;
    }

    @Override
    public void valid(String operator, OperationType type) throws AusException {
        switch (type) {
            case CREATE:
                // On create the password is required and may be at most PASSWORD_MAX_LENGTH long;
                // name may be null, but when it is given it is capped at COMMON_FIELD_MAX_LENGTH.
                AusAssert.assertFieldValid("用户名", userName);
                AusAssert.assertNotEmpty("密码不能为空", password);
                AusAssert.assertTrue("密码长度超过限制", password.length() <= MetaConstants.PASSWORD_MAX_LENGTH);
                AusAssert.assertTrue("姓名长度超过限制", name == null || name.length() <= MetaConstants.COMMON_FIELD_MAX_LENGTH);
                break;
            case MODIFY:
                AusAssert.assertFieldValid("用户名", userName);
                // On modify a null password is allowed, so an update may leave it out; only a
                // password that is given has its length checked.
                AusAssert.assertTrue("密码长度超过限制", password == null || password.length() <= MetaConstants.PASSWORD_MAX_LENGTH);
                AusAssert.assertTrue("姓名长度超过限制", name == null || name.length() <= MetaConstants.COMMON_FIELD_MAX_LENGTH);
                break;
        }
    }

    public static UserBean fromJson(String json) {
        // Uses the gson that UserBean inherits; fields missing from the JSON stay null.
        return gson.fromJson(json, UserBean.class);
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.USER;
    }
}
