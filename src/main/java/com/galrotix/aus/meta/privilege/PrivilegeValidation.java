/*
 * Answers privilege questions about a user by reading records from the ausmeta store over a shared
 * Elasticsearch connection context. System privileges are space-separated tokens kept on user and
 * role records. listSystemPrivilege unions the user's set with each role's set, and
 * validSystemPrivilege checks one resType_operation token against that union. Resource privileges
 * are META_TYPE records filtered by user or role name and resource type, turned into beans keyed
 * by resource name, with role entries merged into the user's map. Each lookup takes a client from
 * context, returns it in a finally block, and rethrows failures through AusException.format.
 */
package com.galrotix.aus.meta.privilege;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.ClientBasicQueryUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.AuthenticationException;
import com.galrotix.aus.common.exception.DataNotExistException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.model.RoleBean;
import com.galrotix.aus.common.model.UserBean;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.common.tool.MD5Util;
import com.galrotix.aus.meta.privilege.model.AusPrivilegeBean;
import com.galrotix.aus.meta.privilege.model.ResourcePrivilegeBean;
import com.galrotix.aus.meta.user.RoleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 权限验证类
 * <p>目前权限验证类主要实现对用户的权限验证。</p>
 *
 */
public class PrivilegeValidation {

	/**
	 * 日志对象
	 */
	private static final Logger log = LoggerFactory.getLogger(PrivilegeValidation.class);

	/**
	 * ES连接上下文实例
	 */
	protected static ESConnectionContext context = new ESConnectionContext(new AusMetaConfiguration());

	/**
	 * 序列化工具
	 */
	protected static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * META_TYPE AUS元数据的type(auth)
	 */
	public static String META_TYPE = "auth";

	/**
	 * 构造方法
	 * <p>仅提供静态方法，不允许实例化</p>
	 */
	private PrivilegeValidation() {
	}

	/**
	 * 获取用户的系统权限
	 * 包括用户的系统权限和所属角色的系统权限，以空格分隔
	 * 
	 * @param operator 操作者
	 * @param userName 用户名
	 * @throws AusException 获取用户的系统权限异常
	 * @return 所有权限字符串
	 */
	public static String listSystemPrivilege(String operator, String userName) throws AusException {
		log.info("{} list system privilege - {}", operator, userName);
		Client client = null;
		// A set drops duplicates when the same token comes from the user and from several roles;
		// format then joins it back into one string.
		HashSet<String> rs = new HashSet<String>();
		try {
			//ROLES
			List<String> roles = RoleManager.instance.listRolesFromUser(operator, userName);

			//USER
			rs.addAll(toSet(listUserSystemPrivilege(operator, userName)));

			//ROLES
			for (String role : roles) {
				// Each role lookup throws DataNotExistException when its role record is missing,
				// so one dangling role name fails the whole call.
				rs.addAll(toSet(listRoleSystemPrivilege(operator, role)));
			}
			return format(rs);
		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
	}

	/**
	 * 获取角色的系统权限
	 * 
	 * @param operator 操作者
	 * @param roleName 角色名
	 * @throws AusException 获取角色的系统权限异常
	 * @return 系统权限
	 */
	public static String listRoleSystemPrivilege(String operator, String roleName) throws AusException {
		log.info("{} list role system privilege {}:{} {}", operator, "ausmeta", "role", roleName);
		Client client = null;
		try {
			AusAssert.assertNotEmpty("\u89d2\u8272\u540d\u4e0d\u80fd\u4e3a\u7a7a", roleName);

			client = context.getConnection();
			// Role and user documents are stored under the MD5 of their name, so a lookup by name
			// is a direct get by ID rather than a search.
			String id = MD5Util.md5(roleName);
			Document doc = ClientAccessUtil.getByID(client, new Document("ausmeta", "role", id, null));
			// A get that finds nothing yields a document with a null source, which becomes a
			// not-exist error instead of an empty privilege string.
			if (doc.getSource() == null) {
				throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION, "ausmeta:role");
			}
			RoleBean bean = RoleBean.fromJson(doc.getSource());

			// A record with no system privileges yields an empty string, which toSet turns into an
			// empty set.
			return bean.getSysPrivilege() == null ? "" : bean.getSysPrivilege();

		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}

	}

	/**
	 * 获取用户的系统权限
	 * 
	 * @param operator 操作者
	 * @param userName 用户名
	 * @throws AusException 获取用户的系统权限异常
	 * @return 系统权限
	 */
	public static String listUserSystemPrivilege(String operator, String userName) throws AusException {
		log.info("{} list user system privilege {}:{} {}", operator, "ausmeta", "userinfo", userName);
		Client client = null;
		try {
			client = context.getConnection();
			// The check calls listSystemPrivilege(operator, operator), which comes back here with
			// operator equal to userName. That call skips this branch, so the check does not
			// recurse further, and reading your own record needs no privilege.
			if (!operator.equals(userName)) {//查询他人时，操作者需要拥有查询用户的系统权限
				validSystemPrivilege(operator, ResourceType.USER, OperationType.QUERY);
			}
			String id = MD5Util.md5(userName);
			Document doc = ClientAccessUtil.getByID(client, new Document("ausmeta", "userinfo", id, null));
			if (doc.getSource() == null) {
				throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION, "ausmeta:userinfo");
			}
			UserBean bean = UserBean.fromJson(doc.getSource());

			return bean.getSysPrivilege() == null ? "" : bean.getSysPrivilege();

		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
	}

	/**
	 * 验证用户是否有对应的系统权限
	 * 
	 * @param operator 操作者
	 * @param resType，资源类型
	 * @param operation，操作
	 * @throws AusException 系统权限验证失败异常
	 */
	public static void validSystemPrivilege(String operator, ResourceType resType, OperationType operation) throws AusException {
		// The operator's own union of user and role tokens is fetched again on every call; nothing
		// is cached.
		String privileges = listSystemPrivilege(operator, operator);
		// The space-separated list is matched on whole tokens, each built from the string forms of
		// both enums joined by an underscore.
		if (!toSet(privileges).contains(resType + "_" + operation)) {
			throw new AuthenticationException(ErrorCode.SYSPRIVILEGE_EXCEPTION, operation.value, resType.desc);
		}

	}

	/**
	 * 获取用户的资源权限
	 * 包括用户的资源权限和所属角色的资源权限
	 * 
	 * @param operator 操作者
	 * @param userName 用户名
	 * @param resType 资源类型
	 * @throws AusException 获取用户的资源权限异常
	 * @return 资源名到资源权限的映射
	 */
	public static Map<String, ResourcePrivilegeBean> listResourcePrivilege(String operator, String userName, ResourceType resType) throws AusException {
		// The user's own map is the base, and it is changed in place and returned, so role entries
		// extend it rather than replace it.
		Map<String, ResourcePrivilegeBean> rs = listUserResourcePrivilege(operator, userName, resType);

		//ROLES
		List<String> roles = RoleManager.instance.listRolesFromUser(operator, userName);

		//ROLES
		for (String role : roles) {
			Map<String, ResourcePrivilegeBean> roleMap = listRoleResourcePrivilege(operator, role, resType);

			//MERGE: 将角色的过滤条件和权限合并到用户的资源权限中
			for (Map.Entry<String, ResourcePrivilegeBean> entry : roleMap.entrySet()) {
				String resName = entry.getKey();
				// A resource granted only by a role gets a fresh bean for this user, starting from
				// the default privilege, so the merge below has a target. For example, with user
				// entries {a} and role entries {a, b}, the role's a is merged into the user's
				// bean, while b is first created and then merged.
				if (!rs.containsKey(resName)) {
					rs.put(resName, (ResourcePrivilegeBean) new ResourcePrivilegeBean(resName, //ResName
							resType, //ResType
							null, //ResPrivilege
							userName, //userName
							null, null
					).withDefaultPrivilege(AusPrivilegeBean.defaultBean()));
				}
				// The role's filter and its parsed privilege are both merged, one role after
				// another, into the same user bean.
				rs.get(resName).mergeFilter(entry.getValue().filter);
				rs.get(resName).mergePrivilege(entry.getValue().getPrivilege());
			}
		}

		return rs;

	}

	/**
	 * 获取角色的资源权限
	 * 
	 * @param operator 操作者
	 * @param roleName 角色名
	 * @param resType 资源类型
	 * @throws AusException
	 * @return Map<String, ResourcePrivilegeBean> 
	 */
	public static Map<String, ResourcePrivilegeBean> listRoleResourcePrivilege(String operator, String roleName, ResourceType resType) throws AusException {
		Map<String, ResourcePrivilegeBean> resPrivilegeBeanMap = new HashMap<>();
		try {
			MetaQueryBean metaQueryBean = new MetaQueryBean();
			// Two equality filters select this role's records of the given resource type, matching
			// the type on its string form.
			metaQueryBean.addFilter("roleName", MetaQueryBean.Operator.EQ, roleName)
					.addFilter("resType", MetaQueryBean.Operator.EQ, String.valueOf(resType));

			List<ResourcePrivilegeBean> listResPB = query(operator, metaQueryBean);
			for (ResourcePrivilegeBean resourcePrivilegeBean : listResPB) {
				// The stored resPrivilege string is parsed into an AusPrivilegeBean before
				// returning, because the merge in listResourcePrivilege works on getPrivilege().
				resourcePrivilegeBean.setPrivilege(AusPrivilegeBean.fromValues(resourcePrivilegeBean.getResPrivilege(), true));
				// If two records share a resource name, the later one in the search results
				// overwrites the earlier one.
				resPrivilegeBeanMap.put(resourcePrivilegeBean.getResName(), resourcePrivilegeBean);
			}
			return resPrivilegeBeanMap;

		} catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	/**
	 * 获取用户的资源权限
	 * 
	 * @param operator 操作者
	 * @param userName 用户名
	 * @param resType 资源类型
	 * @throws AusException
	 * @return Map<String, ResourcePrivilegeBean> 
	 */
	public static Map<String, ResourcePrivilegeBean> listUserResourcePrivilege(String operator, String userName, ResourceType resType) throws AusException {
		Map<String, ResourcePrivilegeBean> resPrivilegeBeanMap = new HashMap<>();
		try {
			MetaQueryBean metaQueryBean = new MetaQueryBean();
			metaQueryBean.addFilter("userName", MetaQueryBean.Operator.EQ, userName)
					.addFilter("resType", MetaQueryBean.Operator.EQ, String.valueOf(resType));

			List<ResourcePrivilegeBean> listResPB = query(operator, metaQueryBean);
			for (ResourcePrivilegeBean resourcePrivilegeBean : listResPB) {
				resourcePrivilegeBean.setPrivilege(AusPrivilegeBean.fromValues(resourcePrivilegeBean.getResPrivilege(), true));
				resPrivilegeBeanMap.put(resourcePrivilegeBean.getResName(), resourcePrivilegeBean);
			}
			return resPrivilegeBeanMap;

		} catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	/**
	 * 验证用户是否有对应的资源权限
	 * @param userName username
	 * @param resName resName
	 * @param resType resType
	 * @param operationName operationName
	 * @throws AusException 资源权限验证失败异常
	 */
	public static void validResourcePrivilege(String userName, String resName, ResourceType resType, String operationName) throws AusException {
		// The literal user name admin passes every resource check before the resource type is even
		// looked at.
		if ("admin".equals(userName)) {
			return;
		}
		// Other users pass when resType reports itself as a system resource; operationName is used
		// only in the error message.
		if (resType.isSystemResource()) {
			return;
		} else {
			//非admin用户操作非系统资源时一律拒绝
			throw new AuthenticationException(ErrorCode.RESPRIVILEGE_EXCEPTION, userName, operationName, resType.desc, resName);
		}
	}

	/**
	 * 验证用户是否有对应的资源权限
	 * @param userName username
	 * @param resName resName
	 * @param resType resType
	 * @param operation operation
	 * @throws AusException 资源权限验证失败异常
	 */
	@Deprecated
	public static void validResourcePrivilege(String userName, String resName, ResourceType resType, OperationType operation) throws AusException {
		if ("admin".equals(userName)) {
			return;
		}
		// Has the same admin and system-resource shortcuts as the String overload, but a
		// non-system resource is still allowed for QUERY and ANALYSIS.
		if (resType.isSystemResource()) {
			return;
		} else {
			//非系统资源只允许查询和分析操作
			if (operation != OperationType.ANALYSIS && operation != OperationType.QUERY) {
				throw new AuthenticationException(ErrorCode.RESPRIVILEGE_EXCEPTION, userName, operation.value, resType.desc, resName);
			}

		}
	}

	/**
	 * 将权限集合格式化为以空格分隔的字符串
	 * @param privilegeSet 权限集合
	 * @return 权限字符串
	 */
	static String format(HashSet<String> privilegeSet) {
		StringBuilder sb = new StringBuilder();
		for (String s : privilegeSet) {
			sb.append(s + " ");
		}
		// Each token is followed by a space and the last space is trimmed, so {A, B} becomes "A B"
		// and an empty set becomes the empty string. Token order follows HashSet iteration.
		sb.setLength(sb.length() > 0 ? sb.length() - 1 : 0);
		return sb.toString();
	}

	/**
	 * 将以空白分隔的权限字符串转化成HashSet
	 * @param privileges 权限字符串
	 * @return 权限集合
	 */
	static HashSet<String> toSet(String privileges) {
		HashSet<String> set = new HashSet<String>();
		if (privileges == null) {
			return set;
		}
		// Splitting on runs of whitespace gives an empty first token when the string starts with
		// whitespace, and "" gives one empty token. Both are skipped, so " A  B" yields {A, B}.
		for (String s : privileges.split("\\s+")) {
			if (!s.isEmpty()) {
				set.add(s);
			}
		}
		return set;
	}

	/**
	 * 查询资源权限
	 * 
	 * @param operator 操作者
	 * @param queryBean 查询条件
	 * @return List<ResourcePrivilegeBean> 
	 * @throws AusException
	 */
	private static List<ResourcePrivilegeBean> query(String operator, MetaQueryBean queryBean) throws AusException {
		log.info("{} query {}:{} {}", operator, "ausmeta", META_TYPE, queryBean);

		List<ResourcePrivilegeBean> rs = new ArrayList<ResourcePrivilegeBean>();
		Client client = null;
		try {
			client = context.getConnection();
			// Searches ausmeta under META_TYPE, whose value is read again on each call.
			List<String> rsJSON = ClientBasicQueryUtil.searchSourcesAsJSON(client, queryBean, new String[] { "ausmeta" },
					new String[] { META_TYPE });

			// A null result counts as no matches and leaves the list empty; each JSON source is
			// deserialized into a ResourcePrivilegeBean with the shared Gson.
			if (rsJSON != null) {
				rsJSON.forEach(item -> rs.add(gson.fromJson(item, ResourcePrivilegeBean.class)));
			}

		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
		return rs;
	}
}
