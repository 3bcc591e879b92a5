/*
 * Manages user accounts stored as documents in an Elasticsearch index: creation, lookup, listing,
 * modification, deletion, password checking and privilege assignment. Callers get the manager as a
 * dynamic proxy over a private UserManager, so interface calls pass through
 * PrivilegeValidationProxy, while calls made on this inside the class bypass it. Each storage
 * method takes a connection from the inherited context and releases it in finally. Privileges sit
 * on the bean as an AusPrivilegeBean but are stored as a string in sysPrivilege, so writes convert
 * and clear the object and reads convert back. Deleting a user also removes it from its roles and
 * deletes its resource privilege records.
 */
package com.galrotix.aus.meta.user;

import com.galrotix.aus.common.configuration.ConfigurationUtils;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataExistException;
import com.galrotix.aus.common.exception.DataOperationException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.exception.IllegalUserException;
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.model.UserBean;
import com.galrotix.aus.common.tool.MD5Util;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.privilege.PrivilegeManager;
import com.galrotix.aus.meta.privilege.PrivilegeValidation;
import com.galrotix.aus.meta.privilege.PrivilegeValidationProxy;
import com.galrotix.aus.meta.privilege.model.AusPrivilegeBean;
import com.galrotix.aus.meta.privilege.model.ResourcePrivilegeBean;
import com.galrotix.xl.util.LicenseUtil;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager extends MetaManager<UserBean> implements UserManagerI {
	private static final Logger log = LoggerFactory
			.getLogger(UserManager.class);

	/**
	 * Built once when the class loads; getInstance returns this same proxy, while newInstance
	 * builds a fresh manager and proxy on every call.
	 */
	public static UserManagerI instance = UserManager.newInstance();

	/**
	 * Private, so a manager is only made through newInstance, which wraps it in the proxy.
	 */
	private UserManager() {
		super(ResourceType.USER, UserBean.class);
	}

	public static UserManagerI getInstance() {
		return instance;
	}

	public static UserManagerI newInstance() {
		UserManager manager = new UserManager();
		// The proxy implements only UserManagerI, so it can be cast to that interface but not to
		// UserManager; every interface call reaches the PrivilegeValidationProxy handler that
		// holds the real manager.
		return (UserManagerI) Proxy.newProxyInstance(
				manager.getClass().getClassLoader(),
				new Class[] { UserManagerI.class },
				new PrivilegeValidationProxy<UserBean>(manager));
	}

	public void create(String operator, UserBean metaBean) throws AusException {
		log.info("{} create {}:{} {}", operator, META_INDEX, META_TYPE,
				metaBean);
		Client client = null;
		try {
			client = context.getConnection();
			// Bean validation runs first, then the system privilege check for CREATE on USER.
			metaBean.valid(operator, OperationType.CREATE);
			metaBean.setQuickLink("");
			PrivilegeValidation.validSystemPrivilege(operator, resourceType,
					OperationType.CREATE);
			LicenseUtil licenseUtil = new LicenseUtil();
			int userNums = getUserNums();
			// The user limit comes from the xdataUserNum parameter in aus-license.dat under the
			// conf path; a missing or non-numeric value makes Integer.valueOf throw, and the
			// Throwable handler formats that.
			int maxUserNum = Integer
					.valueOf(licenseUtil.getLicensePara(
							"xdataUserNum",
							ConfigurationUtils.getPath("conf")
									+ "/aus-license.dat"));
			// With a limit of 5 and six users listed, getUserNums gives 5; 5 >= 5 holds, so the
			// insert is refused.
			if (userNums >= maxUserNum) {
				throw new AusException(ErrorCode.TOOMANYUSERS_EXCEPTION,
						maxUserNum);
			}
			// Stores privileges as a string and drops the object form, so the document holds only
			// sysPrivilege.
			if (metaBean.getPrivilege() != null) {
				String sysPrivilege = AusPrivilegeBean.toValues(
						metaBean.getPrivilege(), false);
				metaBean.setSysPrivilege(sysPrivilege);
				metaBean.setPrivilege(null);
			}
			Document doc = this.getDocumentFromBean(metaBean);
			ClientAccessUtil.insert(client, doc);
			ClientAccessUtil.flush(client, doc.getIndex());
		} catch (DataExistException e1) {
			throw new AusException(ErrorCode.EXIST_EXCEPTION, "用户");
		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
	}

	public int getUserNums() throws AusException {
		// Lists users as admin through this, skipping the proxy, and subtracts one: three listed
		// users give 2, an empty list gives -1.
		return this.listUser("admin").size() - 1;
	}

	public UserBean getUserInfo(String operator, String userName)
			throws AusException {
		log.info("{} getUserInfo {}:{} {}", operator, META_INDEX, META_TYPE,
				userName);
		UserBean userBean = null;
		try {
			// Calling get on this applies its self-read exemption and privilege checks without
			// passing through the proxy handler.
			userBean = this.get(operator, userName);
			if (userBean == null) {
				throw new AusException(ErrorCode.DOC_NOT_FOUND, META_INDEX
						+ "_" + META_TYPE, userName,
						DataOperationException.OP.QUERY);
			} else {
				// admin gets a fixed super administrator role label; other users get the roles
				// RoleManager reports.
				if (userBean.getUserName().equals("admin")) {
					userBean.setRoleName(Collections
							.singletonList("超级管理员"));
				} else {
					userBean.setRoleName(RoleManager.instance
							.listRolesFromUser(operator,
									userBean.getUserName()));
				}

				if (userBean != null && userBean.getSysPrivilege() != null) {
					AusPrivilegeBean ausPB = AusPrivilegeBean.fromValues(
							userBean.getSysPrivilege(), false);
					userBean.setPrivilege(ausPB);
					userBean.setSysPrivilege(null);
				}

				return userBean;
			}
		} catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	public UserBean get(String operator, String name) throws AusException {
		log.info("{} get {}:{} {}", operator, META_INDEX, META_TYPE, name);
		Client client = null;
		try {
			client = context.getConnection();
			// A user reading their own record skips every privilege check; this brace-less if
			// governs the whole if/else below. A null operator throws here and is reported through
			// AusException.format.
			if (!operator.equals(name))
				if (this.resourceType.isSystemResource()) {
					PrivilegeValidation.validSystemPrivilege(operator,
							resourceType, OperationType.QUERY);
				} else {
					PrivilegeValidation.validResourcePrivilege(operator, name,
							resourceType, OperationType.QUERY);
				}
			Document doc = ClientAccessUtil.getByID(client,
					this.getDocumentFromKey(name));
			// A missing document has a null source and yields null rather than an error;
			// getUserInfo turns that null into DOC_NOT_FOUND.
			UserBean userBean = doc.getSource() == null ? null : gson.fromJson(
					doc.getSource(), beanClz);

			// Reverses the storage form: the string is parsed back into an AusPrivilegeBean and
			// sysPrivilege is cleared.
			if (userBean != null && userBean.getSysPrivilege() != null) {
				AusPrivilegeBean ausPB = AusPrivilegeBean.fromValues(
						userBean.getSysPrivilege(), false);
				userBean.setPrivilege(ausPB);
				userBean.setSysPrivilege(null);
			}

			return userBean;
		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
	}

	public UserBean getName(String operator, String name) throws AusException {
		log.info("{} getName {}:{} {}", operator, META_INDEX, META_TYPE, name);
		Client client = null;
		try {
			client = context.getConnection();
			Document doc = ClientAccessUtil.getByID(client,
					this.getDocumentFromKey(name));
			UserBean userBean = doc.getSource() == null ? null : gson.fromJson(
					doc.getSource(), beanClz);
			if (userBean == null) {
				return null;
			} else {
				// Only name and userName are copied into a fresh bean, so password, roles and
				// privileges are not returned here.
				UserBean rs = new UserBean();
				rs.setName(userBean.getName());
				rs.setUserName(userBean.getUserName());
				return rs;
			}
		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
	}

	public List<UserBean> listUser(String operator) throws AusException {
		List<UserBean> userBeans = null;
		// An empty MetaQueryBean adds no filter conditions to the query.
		MetaQueryBean mqb = new MetaQueryBean();
		try {
			userBeans = this.query(operator, mqb);
			for (UserBean ub : userBeans) {
				ub.setRoleName(RoleManager.instance.listRolesFromUser(operator,
						ub.getUserName()));
				if (ub.getUserName().equals("admin")) {
					// The label is appended to the list RoleManager returned, so that list must
					// accept add.
					ub.getRoleName().add("超级管理员");
				}
				// Leaves the stored privilege string out of every listed user.
				ub.setSysPrivilege(null);
			}
			return userBeans;
		} catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	public void validUser(String operator, String passwd) throws AusException {
		log.info("{} validUser {}:{}", operator, META_INDEX, META_TYPE);
		// The connection is taken outside the try, so a failure in getConnection escapes
		// unformatted.
		TransportClient client = (TransportClient) context.getConnection();
		// Reads directly from the ausmeta index, userinfo type, with the MD5 of the user name as
		// id; no privilege check runs here.
		Document doc = new Document("ausmeta", "userinfo", "");
		doc.setId(MD5Util.md5(operator));
		Document user = null;
		try {
			user = ClientAccessUtil.getByID(client, doc);
		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}

		// Unknown user and wrong password raise different error codes.
		if (user.getSource() == null) {
			throw new IllegalUserException(ErrorCode.ILLEGALUSER_EXCEPTION,
					operator, operator);
		} else {
			UserBean userbean = UserBean.fromJson(user.getSource());
			if (!passwordMatches(passwd, userbean.getPassword())) {
				throw new IllegalUserException(
						ErrorCode.ILLEGALPASSWORD_EXCEPTION, operator, operator);
			}
		}
	}

	private static boolean passwordMatches(String supplied, String stored) {
		// The supplied password is encoded before anything else, so it must not be null.
		byte[] given = supplied.getBytes(StandardCharsets.UTF_8);
		if (stored == null) {
			return false;
		}
		// isEqual returns false on differing lengths and otherwise compares all bytes; "abc"
		// against "abd" gives false, and a null stored password gives false.
		return MessageDigest.isEqual(given,
				stored.getBytes(StandardCharsets.UTF_8));
	}

	public void modifyUserInfo(String operator, UserBean userBean)
			throws AusException {
		log.info("{} modifyUserInfo {}:{} {}", operator, META_INDEX, META_TYPE,
				userBean);
		Client client = null;
		try {
			client = context.getConnection();
			// The bean is validated for MODIFY before any privilege check.
			userBean.valid(operator, OperationType.MODIFY);
			if (!operator.equals(userBean.getUserName()))
				if (this.resourceType.isSystemResource()) {
					PrivilegeValidation.validSystemPrivilege(operator,
							resourceType, OperationType.MODIFY);
				} else {
					PrivilegeValidation.validResourcePrivilege(operator,
							userBean.getKey(), resourceType,
							OperationType.MODIFY);
				}
			if (operator.equals(userBean.getUserName())) {// 修改本人信息不校验权限，故不保存其中的权限（授权用chownUser）
				userBean.setPrivilege(null);
				userBean.setSysPrivilege(null);
			}
			// Same conversion as create: the object becomes the sysPrivilege string and is
			// cleared.
			if (userBean.getPrivilege() != null) {
				String sysPrivilege = AusPrivilegeBean.toValues(
						userBean.getPrivilege(), false);
				userBean.setSysPrivilege(sysPrivilege);
				userBean.setPrivilege(null);
			}
			Document doc = this.getDocumentFromBean(userBean);
			// Writes with update rather than insert, then flushes the index.
			ClientAccessUtil.update(client, doc);
			ClientAccessUtil.flush(client, doc.getIndex());

		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}

	}

	public DeleteResultBean delete(String operator, String... names)
			throws AusException {
		log.info("{} delete {}:{} {}", operator, META_INDEX, META_TYPE,
				Arrays.toString(names));
		// The code starts at 0; the LinkedHashMap keeps the status entries in the order the names
		// were given.
		DeleteResultBean rs = new DeleteResultBean(0,
				new LinkedHashMap<String, String>());
		Client client = null;
		try {
			client = context.getConnection();
			for (String name : names) {
				// Each name has its own try, so one failure is recorded and the loop moves on to
				// the next name.
				try {
					// admin and the operator themselves are refused before any privilege check.
					if (name.equals("admin")) {
						throw new AusException(
								ErrorCode.META_CANNOT_DELETE_ADMIN_EXCEPTION);
					}
					if (name.equals(operator))
						throw new AusException(
								ErrorCode.META_CANNOT_DELETE_SELF_EXCEPTION);
					// 校验权限：是否有删除用户的系统权限，是否有修改角色的权限
					PrivilegeValidation.validSystemPrivilege(operator,
							ResourceType.USER, OperationType.DELETE);
					PrivilegeValidation.validSystemPrivilege(operator,
							ResourceType.ROLE, OperationType.MODIFY);
					// Also needs MODIFY privilege on the ROLE resource for this name, because the
					// user is removed from its roles.
					PrivilegeValidation.validResourcePrivilege(operator,
							name, ResourceType.ROLE, OperationType.MODIFY);

					// Role memberships are removed before the user document is deleted.
					List<String> roles = RoleManager.instance
							.listRolesFromUser(operator, name);
					for (String role : roles) {
						RoleManager.instance.removeMemberFromRole(
								operator, role, name);
					}
					Document doc = this.getDocumentFromKey(name);
					// A false return means no document was deleted; it is reported as
					// DOC_NOT_FOUND.
					if (ClientAccessUtil.delete(client, doc)) {
						ClientAccessUtil.flush(client, doc.getIndex());
						// Success is recorded before the privilege cleanup; if the cleanup then
						// throws, the catch overwrites this entry with the error message.
						rs.getStatus().put(name,
								DataOperationException.OP.DELETE
										+ ErrorCode.SUCCESS.format);
						// 1、构造查询条件去查询该用户对应的权限数据
						MetaQueryBean queryBean = new MetaQueryBean();
						queryBean.addFilter("userName",
								MetaQueryBean.Operator.EQ, name);
						List<ResourcePrivilegeBean> listResPrivilegeBean = privilegeManager
								.query(operator, queryBean);

						// 2、删除相关的权限数据
						for (ResourcePrivilegeBean resourcePrivilegeBean : listResPrivilegeBean) {
							Document doc1 = privilegeManager
									.getDocumentFromKey(resourcePrivilegeBean
											.getKey());
							if (ClientAccessUtil.delete(client, doc1)) {
								ClientAccessUtil.flush(client,
										doc1.getIndex());
							}
						}
					} else {
						throw new AusException(
								ErrorCode.DOC_NOT_FOUND,
								META_INDEX + "_" + META_TYPE, name,
								DataOperationException.OP.DELETE);
					}
				} catch (Throwable t) {
					// The overall code keeps the highest error level seen: levels 0, 2, 1 give 2.
					ErrorCode err = ErrorCode.parse(t);
					AusException e = AusException.format(t);
					rs.getStatus().put(name, e.getMessage());
					rs.setCode(Math.max(rs.getCode(), err.level.value));
				}
			}
			// Returns even when some names failed; the outer catch handles only failures outside
			// the loop.
			return rs;
		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
	}

	public void chownUser(String operator, UserBean userBean)
			throws AusException {
		log.info("{} chownUser {}:{} {}", operator, META_INDEX, META_TYPE,
				userBean);
		// Loads the user's current privileges, builds a new AusPrivilegeBean from the requested
		// ones, lets enrichNewPrivilegeAndGetExtra combine them, then stores the string form
		// through privilegeManager.
		try {
			// 获取userName的原始权限
			AusPrivilegeBean oldBean = privilegeManager.getPrivilegeBean(
					operator, new PrivilegeManager.CheckBean(userBean
							.getUserName(), null, null));
			// 获取新的权限列表
			AusPrivilegeBean newBean = new AusPrivilegeBean(
					userBean.getPrivilege());
			// Takes oldBean and newBean before newBean is turned into a string, so the stored
			// value is newBean as it stands after this call.
			AusPrivilegeBean.enrichNewPrivilegeAndGetExtra(oldBean, newBean,
					false);
			// 转换为权限字符串
			String ausPrivilege = AusPrivilegeBean.toValues(newBean, false);
			// 更新用户权限
			privilegeManager.chownUser(operator, userBean.getUserName(),
					ausPrivilege);
		} catch (Throwable t) {
			throw AusException.format(t);
		}
	}
}
