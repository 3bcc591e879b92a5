/*
 * Wraps a MetaManager as a reflection proxy handler that checks, before forwarding a call, whether
 * the operating user passed as the first argument may run it. invoke removes the user from the
 * arguments. valid then looks up the method's policy entry for the manager's resource type and
 * runs the checks in a fixed order. Ownership grants at once; otherwise every system-level
 * privilege must be held, public visibility lets query-type operations through, and finally
 * resource-level privileges are required. The owner and visibility checks read the resource's
 * stored document from Elasticsearch through this proxy's connection context.
 */
package com.galrotix.aus.meta.privilege;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.AuthenticationException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.model.RoleBean;
import com.galrotix.aus.common.model.UserBean;
import com.galrotix.aus.common.tool.MD5Util;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.privilege.model.AusPrivilegeBean;
import com.galrotix.aus.meta.privilege.model.ResourcePrivilegeBean;
import com.galrotix.aus.meta.user.RoleManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于对方法调用进行带权限验证的动态代理
 */
public class PrivilegeValidationProxy<T extends MetaBean> implements InvocationHandler {
	private static final Logger log = LoggerFactory.getLogger(PrivilegeValidationProxy.class);
	protected MetaManager<T> manager;
	/**
	 * Per resource type, maps method names to their policy entries; methods absent from it are
	 * forwarded with no check at all.
	 */
	protected PrivilegeValidationPolicy policy = PrivilegeValidationPolicy.get();
	
	/**
	 * Only used here to parse stored document sources into generic maps.
	 */
	protected final static Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
	protected ESConnectionContext context;
	
	
	public PrivilegeValidationProxy(MetaManager<T> manager) {
		super();
		// Each proxy builds its own connection context; getOwner and getVisable borrow a
		// connection from it for each lookup and hand it back.
		this.context = new ESConnectionContext(AusMetaConfiguration.getInstance());
		this.manager = manager;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String className = manager.getClass().getName();
		String methodName = method.getName();
		try {
			// A dynamic proxy passes null, not an empty array, for a method with no parameters, so
			// this is the path such methods take.
			if (args == null) return method.invoke(manager); // 无参方法（如getUserNums）没有操作用户，不做校验
			// String.valueOf turns a null first argument into the text "null", so a null user is
			// checked under that name.
			String user = args.length>0 ? String.valueOf(args[0]) : null;
			log.debug("{} In invoke - '{}' by {}", className, methodName, user);
			// 构造传入方法的参数，从参数列表中去除第一个，即去除操作用户
			Object[] subArgs = new Object[args.length-1];
			// For args ["alice", "report1", opts], subArgs becomes ["report1", opts]; only these
			// reach the checks.
			for (int i = 0; i < subArgs.length; i++) {
				subArgs[i] = args[i+1];
			}
			// 用户层面第一个参数必须为操作用户
			if (args.length>0) {
				// valid throws on refusal, so the manager is reached only after it returns
				// normally.
				valid(className.substring(className.lastIndexOf('.')+1, className.length()), methodName,user, manager.getResourceType(), subArgs);
			}
			// The full array, user included, is forwarded, so manager methods still receive the
			// operating user as their first parameter.
			return method.invoke(manager, args);
		} catch (InvocationTargetException e) {
			// 抛出被调方法本身的异常（如AusException），而非反射的包装异常
			throw e.getTargetException();
		}
	}
	
	
	/**
	 * 验证调用方法是否有权限执行
	 * 
	 * @param clazzName 类名，用于获取参数
	 * @param method 方法名，用于重载的区别，获取参数
	 * @param user 操作用户
	 * @param resourceType 对应的资源类型
	 * @param resources 调用方法的用户层第二个参数开始值（不包括操作用户）
	 * @throws AusException
	 */
	private void valid(String clazzName, String method, String user, ResourceType resourceType, Object ... resources) throws AusException {
		// A resource type with no policy map, or a method not listed in it, needs no privilege.
		LinkedHashMap<String,PrivilegePolicyEntity> map = policy.get(resourceType);
		if (map!=null && map.containsKey(method)) {
			// 如果没有查询对象，这里根据权限策略，默认都可以查看
			if (resources.length==0) {
				return;
			}
			// 获取方法对应的权限配置项
			PrivilegePolicyEntity privilegePE = map.get(method);
			// 先检查所属情况
			if (checkOwnerPrivilege(user, resourceType, privilegePE, resources)){
				// Ownership short-circuits everything else, including the system-level check.
				return;
			}
			// 检查相应的系统级权限，如果一级权限都没有，则没有下面的权限
			checkSysPrivilege(user, resourceType, privilegePE);
			
			// 根据操作类型和资源对象获取资源的属性，当为 查询、获取 操作且为public时，直接返回无需验证资源级权限 
			if (checkPublicPrivilege(privilegePE,resourceType, resources)) {
				// Public resources skip only the resource-level check; the system privileges were
				// already required above.
				return;
			}
			// 检查相应的二级（资源权限），检查通过后无需更上级权限反馈
			checkResPrivilege(user,resourceType,privilegePE, resources);
		}
	}

	/**
	 * 验证资源对象是否为公共资源对象和相应的操作类别
	 * 
	 * @param privilegePE
	 * @param resourceType
	 * @param resources
	 * @return
	 */
	private boolean checkPublicPrivilege(PrivilegePolicyEntity privilegePE, ResourceType resourceType, Object ... resources) {
		
		// 执行对应操作方法的操作类别是否是属于public类型 
		if (OperationType.isPublicTypes(privilegePE.name)) {
			// A failed lookup, including a stored visable value that is not a Visable constant,
			// counts as not public rather than raising an error.
			try {
				// 获取资源属性
				if (resources[0] instanceof String) {
					// getVisable returns null for a missing document or field, which compares
					// unequal to PUBLIC.
					return getVisable(resourceType, resources[0].toString())==MetaBean.Visable.PUBLIC;
				} else if (resources[0] instanceof MetaBean) {
					MetaBean metaBean = (MetaBean) resources[0];
					// Beans are looked up by their key, the same string a String argument would
					// supply.
					return getVisable(resourceType, metaBean.getKey().toString())==MetaBean.Visable.PUBLIC;
				}else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;	
		}
	}

	/**
	 * 验证资源级权限
	 * 
	 * @param user 操作用户
	 * @param resourceType 对应的资源类型
	 * @param privilegePE 对应方法的
	 * @param resources
	 * @throws AusException
	 * @throws AuthenticationException
	 */
	@SuppressWarnings("unchecked")
	private void checkResPrivilege(String user, ResourceType resourceType, PrivilegePolicyEntity privilegePE, Object ... resources) throws AusException, AuthenticationException {
		
		// 系统资源不进行此项权限验证
		if (resourceType.isSystemResource()) {
			return;
		}
		// Space-separated tokens the operation needs on this specific resource.
		String resPrivileges = privilegePE.getResPrivilege();
		if (resPrivileges!=null && !resPrivileges.isEmpty()) {
			// TODO （超级管理员拥有所有权限，这个权限验证管理器不能管理）
			Map<String, ResourcePrivilegeBean> resMap = PrivilegeValidation.listResourcePrivilege(user,user,resourceType);
			if (resources[0] instanceof String) {
				try {
					// The user's stored privilege for this resource key is rendered as
					// resource-level tokens; a key missing from resMap raises a
					// NullPointerException, which the catch below turns into the same refusal.
					String privilege = new AusPrivilegeBean(resMap.get(resources[0]).getPrivilege()).toValues(true);
					// Every required token must be held; for example, required "R_READ R_WRITE"
					// against held "R_READ" fails on R_WRITE.
					for (String resPrivilege : resPrivileges.split(" ")) {
						if (!hasPrivilege(privilege, resPrivilege)) {
							throw new AuthenticationException(ErrorCode.RESPRIVILEGE_EXCEPTION, user,privilegePE.getName(),resourceType.desc,resources[0]);
						}
					}
				} catch (Exception e) {
					// Any failure here, including the refusal thrown just above, leaves as one
					// RESPRIVILEGE_EXCEPTION naming the resource argument.
					throw new AuthenticationException(ErrorCode.RESPRIVILEGE_EXCEPTION, user,privilegePE.getName(),resourceType.desc,resources[0]);
				}
			} else if (resources[0] instanceof MetaBean) {
				MetaBean metaBean = (MetaBean) resources[0];
				try {
					// Same as the String case, keyed by the bean's key.
					String privilege = new AusPrivilegeBean(resMap.get(metaBean.getKey()).getPrivilege()).toValues(true);
					for (String resPrivilege : resPrivileges.split(" ")) {
						if (!hasPrivilege(privilege, resPrivilege)) {
							throw new AuthenticationException(ErrorCode.RESPRIVILEGE_EXCEPTION, user,privilegePE.getName(),resourceType.desc,metaBean.getKey());
						}
					}
				} catch (Exception e) {
					throw new AuthenticationException(ErrorCode.RESPRIVILEGE_EXCEPTION, user,privilegePE.getName(),resourceType.desc,resources[0]);
				}
			}
		}
	}
	
	/**
	 * 根据映射关系检查系统级权限
	 * 
	 * @param user 操作用户
	 * @param resourceType 对应的资源类型
	 * @param privilegePE
	 * @throws AusException
	 */
	private void checkSysPrivilege(String user, ResourceType resourceType, PrivilegePolicyEntity privilegePE) throws AusException {
		
		// 检查entity所需的系统级权限
		String sysPrivileges = privilegePE.getSysPrivilege();
		if (sysPrivileges!=null && !sysPrivileges.isEmpty()) {
			if (user.equals("admin")) {
				// TODO （超级管理员拥有所有权限，这个权限验证管理器不能管理）
			}
			// The user's system privileges as one space-separated token string.
			String privileges = PrivilegeValidation.listSystemPrivilege(user,user);
			for (String sysPrivilege : sysPrivileges.split(" ")) {
				if (!hasPrivilege(privileges, sysPrivilege)) {
					// Unlike the resource check, this refusal is a plain AusException naming the
					// resource type and operation.
					throw new AusException(ErrorCode.SYSPRIVILEGE_EXCEPTION, resourceType.desc, privilegePE.getName());
				}
			}
		}
	}

	/**
	 * 判断以空格分隔的权限字符串中是否包含指定的权限项
	 */
	private static boolean hasPrivilege(String privileges, String required) {
		// Matches whole tokens, not substrings: "USER_QUERY" is not found in "USER_QUERY_ALL". An
		// empty required token, which doubled spaces in a policy string produce, always passes.
		return required.isEmpty() || Arrays.asList(privileges.split(" ")).contains(required);
	}

	/**
	 * 判断操作用户是否为本人、所属角色成员或资源的所有者
	 * 
	 * @param user 操作用户
	 * @param resourceType 对应的资源类型
	 * @param privilegePE
	 * @param resources
	 * @return
	 * @throws AusException
	 */
	@SuppressWarnings("unchecked")
	private boolean checkOwnerPrivilege(String user, ResourceType resourceType, PrivilegePolicyEntity privilegePE, Object ... resources) throws AusException {
		
		// 没有配置所属权限，则返回没有
		if (privilegePE.getOwnPrivilege()==null || privilegePE.getOwnPrivilege().isEmpty()) {
			// Without an owner rule the call falls through to the system and resource checks.
			return false;
		}
		// 是否是本人
		if (privilegePE.getOwnPrivilege()!=null && privilegePE.getOwnPrivilege().contains("USER")) {
			if (resources.length>0) {
				if (resources[0] instanceof String) {
					// A String argument decides the outcome here, so the ROLE and OWNER rules are
					// never consulted for it; a UserBean that does not match falls through to
					// them.
					return resources[0].equals(user);
				} else if (resources[0] instanceof UserBean) {
					UserBean userBean = (UserBean) resources[0];
					if (userBean.getUserName().equals(user)){
						return true;
					}
				}
			}
		}
		// 是否是属于用户的角色
		if (privilegePE.getOwnPrivilege()!=null && privilegePE.getOwnPrivilege().contains("ROLE")) {
			if (resources.length>0) {
				if (resources[0] instanceof String) {
					// The role is read on behalf of the operating user; a missing role falls
					// through to the OWNER rule, while a found role returns its membership result
					// directly.
					RoleBean roleBean = RoleManager.instance.get(user,resources[0].toString());
					if (roleBean!= null) {
						List<Object> listMember = roleBean.getMember();
						return listMember != null && listMember.contains(user);
					}
				} else if (resources[0] instanceof RoleBean) {
					RoleBean roleBean = RoleManager.instance.get(user, ((RoleBean) resources[0]).getRoleName());
					if (roleBean!= null) {
						List<Object> listMember = roleBean.getMember();
						return listMember != null && listMember.contains(user);
					}
				}
			}
		}
		// 是否是属于资源的所有者
		if (privilegePE.getOwnPrivilege()!=null && privilegePE.getOwnPrivilege().contains("OWNER")) {
			
			// 取得现在查的是哪个元素
			if (resources.length>0) {
				if (resources[0] instanceof String) {
					// The owner is the stored owner field of the resource document; a missing
					// document or field gives null and so false.
					return user.equals(getOwner(resourceType, resources[0].toString()));
				} else if (resources[0] instanceof MetaBean) {
					MetaBean metaBean = (MetaBean) resources[0];
					return user.equals(getOwner(resourceType, metaBean.getKey()));
				}
			}
			
		}
		return false;
	}

	public String getOwner(ResourceType resType,String key) throws AusException {
		Client client = null;
		try {
			client = context.getConnection();
			// Documents are stored under the MD5 of the resource key as their id, in the index and
			// type of the resource type.
			Document doc = ClientAccessUtil.getByID(client, new Document(resType.index, resType.type, MD5Util.md5(key), null));
			if (doc.getSource() == null) {
				return null;
			}
			// The source is parsed as a generic JSON map, so the owner value may be any JSON type
			// and is turned into text.
			Map<String, Object> rs = gson.fromJson(doc.getSource(), LinkedHashMap.class);
			if (!rs.containsKey("owner")) {
				return null;
			}
			return String.valueOf(rs.get("owner"));
		} catch (Throwable t) {
			// Any failure, including connection errors, is rethrown as an AusException.
			throw AusException.format(t);
		} finally {
			// The client is handed back on every path, including after a failed lookup.
			context.release(client);
		}
	}
	public MetaBean.Visable getVisable(ResourceType resType,String key) throws AusException {
		Client client = null;
		try {
			client = context.getConnection();
			Document doc = ClientAccessUtil.getByID(client, new Document(resType.index, resType.type, MD5Util.md5(key), null));
			if (doc.getSource() == null) {
				return null;
			}
			Map<String, Object> rs = gson.fromJson(doc.getSource(), LinkedHashMap.class);
			if (!rs.containsKey("visable")) {
				return null;
			}
			// A value that is not a Visable constant name throws IllegalArgumentException, which
			// is rethrown below as an AusException.
			return MetaBean.Visable.valueOf(String.valueOf(rs.get("visable")));
		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
	}
}
