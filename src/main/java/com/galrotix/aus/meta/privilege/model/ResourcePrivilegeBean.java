/*
 * Models one resource-level grant: a named resource of a given type, assigned to exactly one user
 * or one role, with a privilege string and an optional filter. Its key joins resource name, type
 * and subject, and its id is the MD5 of that key, so the same resource and subject always map to
 * one id. The merge methods fold several grants into one object by widening the filter and taking
 * the union of the privilege lists.
 */
package com.galrotix.aus.meta.privilege.model;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.common.tool.MD5Util;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourcePrivilegeBean extends MetaBean{
	
	private static final long serialVersionUID = -946116458206879222L;

	public String resName;
	
	public ResourceType resType;
	
	public String roleName;
	
	public String userName;
	
	public String resPrivilege;
	
	public String filter;
	
	/**
	 * Space-separated list of every ResourceType and OperationType pairing, each written as
	 * type_operation from the constants' string forms, filled once by the static block below.
	 */
	public static String MAX_PRIVILEGE;
	
	static {//生成可用最大权限
		StringBuilder sb = new StringBuilder();
		for(ResourceType resType : ResourceType.values()){
			for(OperationType operation : OperationType.values()){
				sb.append(resType+"_"+operation+" ");
			}
		}
		// Drops the trailing space left by the last append; the guard keeps the length at 0 if
		// either enum has no constants.
		sb.setLength(sb.length() > 0 ? sb.length() - 1 : 0);
		
		MAX_PRIVILEGE = sb.toString();
	}
	
	public static ResourcePrivilegeBean fromJson(String json){
		return gson.fromJson(json, ResourcePrivilegeBean.class);
	}
	
	@Override
	public String getId() {
		return MD5Util.md5(getKey());
	}

	@Override
	public String getKey() {
		// Exactly one of userName and roleName must be set. With resName "r1", resType USER and
		// userName "u1" the key is "r1_USER_u_u1"; the u or r marker keeps a user and a role with
		// the same name apart.
		AusAssert.assertFalse("用户名和角色名必须有且仅有一个", (userName != null && roleName != null) || (userName == null && roleName == null));
		if (userName != null){
			return resName+"_"+resType+"_u_"+userName;
		}else{
			return resName+"_"+resType+"_r_"+roleName;
		}
	}


	@Override
	public void valid(String operator, OperationType type) throws AusException {
		// Only CREATE and MODIFY are checked, with the same three rules; any other operation
		// passes without checks.
		switch(type){
			case CREATE:
				AusAssert.assertFieldValid("资源名", resName);
				AusAssert.assertNotNull("资源类型", resType);
				AusAssert.assertFalse("用户名和角色名必须有且仅有一个", (userName != null && roleName != null) || (userName == null && roleName == null));
				break;
			case MODIFY:
				AusAssert.assertFieldValid("资源名", resName);
				AusAssert.assertNotNull("资源类型", resType);
				AusAssert.assertFalse("用户名和角色名必须有且仅有一个", (userName != null && roleName != null) || (userName == null && roleName == null));
				break;
			default:
		}
	}

	@Override
	public ResourceType getResourceType() {
		return null;
	}
	

	@Override
	public String toString() {
		return "ResourcePrivilegeBean [resName=" + resName + ", resType=" + resType + ", roleName=" + roleName
				+ ", userName=" + userName + ", resPrivilege=" + resPrivilege + ", filter=" + filter + "]";
	}

	/**
	 * With no filter yet, the new one is taken as is, even null; otherwise a null, empty or
	 * identical filter changes nothing, and a different one is ORed in, so "a=1" merged with "b=2"
	 * gives "(a=1) OR (b=2)".
	 */
	public void mergeFilter(String filter) {//合并过滤
		if (this.filter==null||this.filter.isEmpty()){
			this.filter = filter;
		}else{
			if (filter==null||filter.isEmpty())return ;
			if (this.filter.equals(filter))return;
			this.filter = "("+this.filter+") OR ("+filter+")";
		}
	}
	
	public void mergePrivilege(LinkedHashMap<ResourceType, ArrayList<String>> privilege) {//合并权限
		if (privilege == null)return;
		// With no inherited privilege map yet, the incoming map is adopted by reference, so later
		// merges into this bean also change the caller's map.
		if (this.privilege==null){
			this.privilege = privilege;
			return;
		}
		
		// Otherwise lists are unioned per resource type, keeping the existing order and appending
		// only items not already present; the existing lists are changed in place.
		for(Map.Entry<ResourceType, ArrayList<String>> entry : privilege.entrySet()){//遍历以合并权限
			ResourceType resType = entry.getKey();
			if(!this.privilege.containsKey(resType)){
				this.privilege.put(resType, new ArrayList<String>());
			}
			ArrayList<String> myList = this.privilege.get(resType);
			for(String item : entry.getValue()){
				if(!myList.contains(item)){
					myList.add(item);
				}
			}
		}
	}
	
	public static class ResourcePrivilegeBeanList extends ArrayList<ResourcePrivilegeBean>{
		private static final long serialVersionUID = 352877589795436347L;
	}

	public String getResName() {
		return resName;
	}

	public ResourceType getResType() {
		return resType;
	}

	public String getRoleName() {
		return roleName;
	}

	public String getUserName() {
		return userName;
	}

	public String getResPrivilege() {
		return resPrivilege;
	}

	public String getFilter() {
		return filter;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public void setResType(ResourceType resType) {
		this.resType = resType;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setResPrivilege(String resPrivilege) {
		this.resPrivilege = resPrivilege;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Maps constructor arguments to property names for bean tools that build instances through
	 * this constructor.
	 */
	@ConstructorProperties({"resName","resType","roleName","userName","resPrivilege","filter"})
	public ResourcePrivilegeBean(String resName, ResourceType resType, String roleName, String userName,
			String resPrivilege, String filter) {
		this.resName = resName;
		this.resType = resType;
		this.roleName = roleName;
		this.userName = userName;
		this.resPrivilege = resPrivilege;
		this.filter = filter;
	}

	public ResourcePrivilegeBean() {
	}

}
