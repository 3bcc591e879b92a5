/*
 * Holds one privilege-check policy: a name, the resource type it applies to, owner, system and
 * resource privilege strings, a deprecated admin string, and a ValidType choosing ANY or ALL.
 * PrivilegeValidationPolicy builds these entities from YAML through Gson, which fills the public
 * fields by reflection, and then writes resType from the enclosing map key. equals and hashCode
 * cover the same seven fields, so two entities loaded with identical settings compare equal.
 */
package com.galrotix.aus.meta.privilege;

import com.galrotix.aus.common.model.ResourceType;

/**
 * 权限策略实体类
 */
public class PrivilegePolicyEntity {
	/**
	 * 权限策略的名字
	 */
	public String name;

	/**
	 * 该策略的资源类型
	 */
	public ResourceType resType;

	/**
	 * 所有者权限
	 */
	public String ownPrivilege;

	/**
	 * 系统权限
	 */
	public String sysPrivilege;

	/**
	 * 资源权限
	 */
	public String resPrivilege;

	/**
	 * @deprecated
	 * admin权限
	 */
	@Deprecated
	public String admin;

	/**
	 * 校验类型
	 */
	public ValidType validType;
	
	/**
	 * admin校验结果
	 */
	public enum AdminValid {
		/**
		 * NONE, SUCCESS and FAILED are the three outcomes of an admin check; nothing in this class
		 * reads them.
		 */
		NONE,
		SUCCESS,
		FAILED,
	}

	/**
	 * 校验权限的类型
	 * <p> ANY(任意)：任意校验通过时，则最终结果为通过。</p>
	 * <p> ALL(全部)：所有校验通过时，则最终结果为通过。</p>
	 */
	public enum ValidType {
		ANY, ALL
	}

	/**
	 * 按所有字段计算权限策略实体类的Hash值
	 */
	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier fold over the same seven fields that equals checks, and a
		// null field adds 0. Every field is mutable, so changing one after the entity is placed in
		// a hashed collection leaves it in a stale bucket.
		int prime = 31;
		int result = 1;
		result = prime * result + (admin == null ? 0 : admin.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		result = prime * result + (ownPrivilege == null ? 0 : ownPrivilege.hashCode());
		result = prime * result + (resPrivilege == null ? 0 : resPrivilege.hashCode());
		result = prime * result + (resType == null ? 0 : resType.hashCode());
		result = prime * result + (sysPrivilege == null ? 0 : sysPrivilege.hashCode());
		result = prime * result + (validType == null ? 0 : validType.hashCode());
		return result;
	}

	/**
	 * 按所有字段比较权限策略实体类
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same runtime class, so a subclass instance is never equal to a
		// PrivilegePolicyEntity even when every field matches.
		if (getClass() != obj.getClass()) {
			return false;
		}
		PrivilegePolicyEntity other = (PrivilegePolicyEntity) obj;
		if (admin == null) {
			if (other.admin != null) {
				return false;
			}
		} else if (!admin.equals(other.admin)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (ownPrivilege == null) {
			if (other.ownPrivilege != null) {
				return false;
			}
		} else if (!ownPrivilege.equals(other.ownPrivilege)) {
			return false;
		}
		if (resPrivilege == null) {
			if (other.resPrivilege != null) {
				return false;
			}
		} else if (!resPrivilege.equals(other.resPrivilege)) {
			return false;
		}
		// Enum fields are compared by reference, which also treats two nulls as equal.
		if (resType != other.resType) {
			return false;
		}
		if (sysPrivilege == null) {
			if (other.sysPrivilege != null) {
				return false;
			}
		} else if (!sysPrivilege.equals(other.sysPrivilege)) {
			return false;
		}
		if (validType != other.validType) {
			return false;
		}
		return true;
	}

	/**
	 * 权限策略实体类的转换文本函数
	 */
	@Override
	public String toString() {
		// Only the name and the three privilege strings are printed; resType, validType and admin
		// are left out.
		return "PrivilegeEntity [name=" + name + ", ownPrivilege=" + ownPrivilege + ", sysPrivilege=" + sysPrivilege
				+ ", resPrivilege=" + resPrivilege + "]";
	}

	/**
	 * 获取名字
	 * @return 名字
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取该策略的所有者权限
	 * @return 所有者权限
	 */
	public String getOwnPrivilege() {
		return ownPrivilege;
	}
	
	/**
	 * 获取该策略的系统权限
	 * @return 系统权限
	 */
	public String getSysPrivilege() {
		return sysPrivilege;
	}
	
	/**
	 * 获取该策略的资源权限
	 * @return 资源权限
	 */
	public String getResPrivilege() {
		return resPrivilege;
	}

	/**
	 * 获取admin权限
	 * @deprecated
	 * @return admin权限
	 */
	@Deprecated
	public String getAdmin() {
		return admin;
	}

	/**
	 * 获取该策略的校验类型
	 * @return 校验类型
	 */
	public ValidType getValidType() {
		return validType;
	}

	/**
	 * 获取该策略的资源类型
	 * @return 资源类型
	 */
	public ResourceType getResType() {
		return resType;
	}

	/**
	 * 设置名字
	 * @param name 名字
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * 设置该策略的所有者权限
	 * @param ownPrivilege 所有者权限
	 */
	public void setOwnPrivilege(String ownPrivilege) {
		this.ownPrivilege = ownPrivilege;
	}

	/**
	 * 设置系统权限
	 * @param sysPrivilege 系统权限
	 */
	public void setSysPrivilege(String sysPrivilege) {
		this.sysPrivilege = sysPrivilege;
	}
	
	/**
	 * 设置资源权限
	 * @param resPrivilege 资源权限
	 */
	public void setResPrivilege(String resPrivilege) {
		this.resPrivilege = resPrivilege;
	}
	
	/**
	 * 设置admin权限
	 * @deprecated
	 * @param admin admin权限
	 */
	@Deprecated
	public void setAdmin(String admin) {
		this.admin = admin;
	}

	/**
	 * 设置该策略的校验类型
	 * @param validType 校验类型
	 */
	public void setValidType(ValidType validType) {
		this.validType = validType;
	}

	/**
	 * 设置该策略的资源类型
	 * @param resType 资源类型
	 */
	public void setResType(ResourceType resType) {
		// The policy loader assigns resType directly on the field after deserialization, not
		// through this setter.
		this.resType = resType;
	}

}
