/*
 * Declares the role operations beyond the generic meta manager: finding a user's roles, adding and
 * removing members, listing and reading roles with resolved members, and replacing a role's system
 * privileges. RoleManager's proxy exposes exactly this interface.
 */
package com.galrotix.aus.meta.user;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.RoleBean;
import com.galrotix.aus.meta.common.MetaManagerI;

import java.util.List;

public interface RoleManagerI extends MetaManagerI<RoleBean>{
	
	public List<String> listRolesFromUser(String operator,String userName) throws AusException;
	
	public void addMemberToRole(String operator,String role, String... member) throws AusException;
	
	public void removeMemberFromRole(String operator,String role, String... members) throws AusException;
	
	public List<RoleBean> listRole(String operator) throws AusException;
	
	public RoleBean getRoleInfo(String operator, String roleName) throws AusException;

	public void chownRole(String operator, RoleBean roleBean) throws AusException;
}
