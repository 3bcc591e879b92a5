/*
 * Manages role documents in an Elasticsearch index on top of the generic meta manager, adding
 * member checks, privilege conversion and cleanup of a role's resource grants. Callers reach it
 * through a JDK dynamic proxy that exposes only RoleManagerI and routes each call through
 * PrivilegeValidationProxy. Create and modify store the structured privilege as the sysPrivilege
 * string; reads turn it back and clear the string. Membership edits read the role by the MD5 of
 * its name, change the member list, then update and flush the index. Failures are rethrown as
 * AusException.
 */
package com.galrotix.aus.meta.user;

import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.ClientBasicQueryUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataNotExistException;
import com.galrotix.aus.common.exception.DataOperationException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.model.RoleBean;
import com.galrotix.aus.common.model.UserBean;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.common.tool.MD5Util;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.privilege.PrivilegeManager;
import com.galrotix.aus.meta.privilege.PrivilegeValidation;
import com.galrotix.aus.meta.privilege.PrivilegeValidationProxy;
import com.galrotix.aus.meta.privilege.model.AusPrivilegeBean;
import com.galrotix.aus.meta.privilege.model.ResourcePrivilegeBean;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleManager extends MetaManager<RoleBean> implements RoleManagerI{

	private static final Logger log = LoggerFactory.getLogger(RoleManager.class);
	
	/**
	 * Used by chownRole to read and write a role's system privileges, and by delete to find and
	 * remove the role's resource grants.
	 */
	protected PrivilegeManager privilegeManager  = new PrivilegeManager();
	
	/**
	 * Built during class loading; getInstance returns this shared proxy, while newInstance builds
	 * a fresh manager and proxy on each call.
	 */
	public static RoleManagerI instance = newInstance();
	
	private RoleManager() {
		super(ResourceType.ROLE, RoleBean.class);
	}

	public static RoleManagerI getInstance(){
		return instance;
	}
	
	public static RoleManagerI newInstance(){
		RoleManager manager = new RoleManager();
		
		// Only RoleManagerI methods are reachable on the proxy, and each call passes through the
		// handler before reaching the wrapped manager; calls the manager makes on itself skip the
		// handler.
		return (RoleManagerI) Proxy.newProxyInstance(
				manager.getClass().getClassLoader(),
				new Class[]{RoleManagerI.class},
				new PrivilegeValidationProxy<RoleBean>(manager)
		);
	}
	
	@Override
	public void create(String operator, RoleBean metaBean) throws AusException {
		log.info("{} create {}:{} {}", operator, META_INDEX, META_TYPE, metaBean);
		try{
			// Naming members requires user query rights, and every named member must resolve to an
			// existing user, else the assertion fails before anything is stored.
			if (metaBean.member != null){
				PrivilegeValidation.validSystemPrivilege(operator, ResourceType.USER, OperationType.QUERY);
				for(Object obj : metaBean.member){
					String userName = String.valueOf(obj);
					UserBean userBean = UserManager.instance.get(operator, userName);
					AusAssert.assertNotNull("用户"+userName+"不存在", userBean);
				}
			}
			// The structured privilege is stored as the sysPrivilege string and removed from the
			// bean, so only the string form is persisted; list and getRoleInfo reverse this.
			if (metaBean.getPrivilege() != null){
				String sysPrivilege = AusPrivilegeBean.toValues(metaBean.getPrivilege(),false);
				metaBean.setSysPrivilege(sysPrivilege);
				metaBean.setPrivilege(null);
			}
			super.create(operator, metaBean);
		}catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	@Override
	public void modify(String operator, RoleBean metaBean) throws AusException {
		log.info("{} modify {}:{} {}", operator, META_INDEX, META_TYPE, metaBean);
		try{
			// Same member and privilege handling as create, applied before the generic modify.
			if (metaBean.member != null){
				PrivilegeValidation.validSystemPrivilege(operator, ResourceType.USER, OperationType.QUERY);
				for(Object obj : metaBean.member){
					String userName = String.valueOf(obj);
					UserBean userBean = UserManager.instance.get(operator, userName);
					AusAssert.assertNotNull("用户"+userName+"不存在", userBean);
				}
			}
			
			if (metaBean.getPrivilege() != null){
				String sysPrivilege = AusPrivilegeBean.toValues(metaBean.getPrivilege(),false);
				metaBean.setSysPrivilege(sysPrivilege);
				metaBean.setPrivilege(null);
			}
			super.modify(operator, metaBean);
		}catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	
	@Override
	public List<RoleBean> list(String operator) throws AusException {
		log.info("{} list {}:{} ", operator, META_INDEX, META_TYPE);
		try{
			List<RoleBean> listRole = super.list(operator);
			// Turns each stored sysPrivilege string back into a structured privilege and clears
			// the string, the inverse of create.
			for(RoleBean roleBean : listRole){
				if(roleBean.getSysPrivilege() != null){
					AusPrivilegeBean ausPrivilegeBean = AusPrivilegeBean.fromValues(roleBean.getSysPrivilege(),false);
					roleBean.setPrivilege(ausPrivilegeBean);
					roleBean.setSysPrivilege(null);
				}
			}
			return listRole;
		}catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	/**
	 * List Roles from a user
	 * @param operator 操作者名
	 * @param userName 用户名 
	 * @return 用户所在角色列表
	 * @throws AusException 访问统一服务异常
	 */
	@Override
	public List<String> listRolesFromUser(String operator,String userName) throws AusException {
		log.info("{} list roles from user - {}", operator, userName);
		Client client = null;
		try {
			client = context.getConnection();
			
			MetaQueryBean queryBean = new MetaQueryBean().addFilter("member", MetaQueryBean.Operator.EQ, userName);//创建根据用户名条件的查询bean
			// A user may list their own roles without the role query right; anyone else needs it.
			if (!operator.equals(userName)){
				PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.QUERY);
			}
			// Matches role documents whose member field equals userName; every hit is parsed into
			// a RoleBean.
			List<String> rsJSON = ClientBasicQueryUtil.searchSourcesAsJSON(client, queryBean, new String[]{META_INDEX},
					new String[]{META_TYPE});
			List<RoleBean> rs = new ArrayList<>();
			rsJSON.forEach(item -> rs.add(gson.fromJson(item, beanClz)));
			List<String> list = new ArrayList<String>();
			for(RoleBean bean : rs){
				// Roles without a name are left out of the result.
				if (bean.getRoleName() != null){
					list.add(bean.getRoleName());
				}
			}
			return list;
		} catch (Throwable e) {
			throw AusException.format(e);
		}finally{
			// The client may still be null here if getConnection failed.
			context.release(client);
		}
	}

	/**
	 * Add member to a role
	 */
	@Override
	public void addMemberToRole(String operator,String role, String... member) throws AusException {
		log.info("{} add member {}:{} {}", operator, META_INDEX, META_TYPE, Arrays.toString(member));
		//1.拿到该role的bean信息
		Client client = null;
		try {
			client = context.getConnection();
			// Role documents are looked up by the MD5 of the role name, so this must agree with
			// the id the role was stored under.
			String id = MD5Util.md5(role);//对角色名取MD5,作为唯一标识
			// All three checks run before the read, so a caller lacking any of them changes
			// nothing.
			PrivilegeValidation.validSystemPrivilege(operator, ResourceType.USER, OperationType.QUERY);
			PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.MODIFY);
			PrivilegeValidation.validResourcePrivilege(operator, role, resourceType, OperationType.MODIFY);
			Document rs = ClientAccessUtil.getByID(client, new Document(META_INDEX, META_TYPE, id, null));
			// 判断查询的结果是否存在
			if (rs.getSource() == null) {
				throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION, META_INDEX + ":" + META_TYPE);
			}
			RoleBean bean = RoleBean.fromJson(rs.getSource());
			
			List<Object> memberList = bean.getMember();//2.member属性为用户的列表,遍历添加
			if (memberList == null){
				memberList = new ArrayList<>();
			}
			// Names already present are skipped, so adding the same member twice leaves one entry.
			for(String m : member){
				if (!memberList.contains(m)){
					memberList.add(m);
				}
			}
			bean.setMember(memberList);
			
			Document doc = getDocumentFromBean(bean);
			// Flushes the role index after the update, as the other write paths here do.
			ClientAccessUtil.update(client, doc);//3.update bean
			ClientAccessUtil.flush(client, doc.getIndex());
		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
	}

	/**
	 * remove member from a role
	 */
	@Override
	public void removeMemberFromRole(String operator,String role, String... members) throws AusException {
		log.info("{} remove member {}:{} {}", operator, META_INDEX, META_TYPE,Arrays.toString(members));
		//1.拿到该role的bean信息
		Client client = null;
		try {
			client = context.getConnection();
			String id = MD5Util.md5(role);//对角色名取MD5,作为唯一标识
			PrivilegeValidation.validSystemPrivilege(operator, ResourceType.USER, OperationType.QUERY);
			PrivilegeValidation.validSystemPrivilege(operator, resourceType, OperationType.MODIFY);
			PrivilegeValidation.validResourcePrivilege(operator, role, resourceType, OperationType.MODIFY);
			Document rs = ClientAccessUtil.getByID(client, new Document(META_INDEX, META_TYPE, id, null));
			// 判断查询的结果是否存在
			if (rs.getSource() == null) {
				throw new DataNotExistException(ErrorCode.DATA_NOT_EXIST_EXCEPTION, META_INDEX + ":" + META_TYPE);
			}
			RoleBean bean = RoleBean.fromJson(rs.getSource());
			List<Object> memberList = bean.getMember();//2.member属性为用户的列表,遍历删除
			// As in addMemberToRole, a role with no members yet starts from an empty list.
			if (memberList == null){
				memberList = new ArrayList<>();
			}
			// Because member is a String, List.remove(Object) is used rather than the index
			// overload; it drops only the first matching entry, and absent names are ignored.
			for(String member : members){
				if (memberList.contains(member)){
					memberList.remove(member);
				}
			}
			bean.setMember(memberList); //3.update
			Document doc = getDocumentFromBean(bean);
			ClientAccessUtil.update(client, doc);
			ClientAccessUtil.flush(client, doc.getIndex());
		} catch (Throwable t) {
			throw AusException.format(t);
		} finally {
			context.release(client);
		}
	}

	/**
	 * list roles
	 */
	@Override
	public List<RoleBean> listRole(String operator) throws AusException {
		log.info("{} listRole {}:{}", operator, META_INDEX, META_TYPE);
		try{
			// Unlike list, this replaces member names with UserBean objects and clears
			// sysPrivilege without setting the structured privilege.
			List<RoleBean> rs = super.list(operator);
			for(RoleBean bean : rs){
				List<Object> member = bean.getMember();
				if (member == null) continue;
				List<Object> list = new ArrayList<>();
				for(Object obj : member){
					String userName = String.valueOf(obj);
					if ("admin".equals(userName)){//系统用户默认不展示
						continue;
					}
					// A user that cannot be fetched, or whose lookup throws, is silently dropped,
					// so one bad member does not fail the whole listing.
					try{
						UserBean userBean = UserManager.instance.get(operator, userName);
						if (userBean != null){
							list.add(userBean);
						}
					}catch(Throwable t){
						
					}
				}
				bean.setMember(list);
				bean.setSysPrivilege(null);
			}
			return rs;
		}catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	/**
	 * get role info
	 */
	@Override
	public RoleBean getRoleInfo(String operator, String roleName) throws AusException {
		log.info("{} getRoleInfo {}:{} {}", operator, META_INDEX, META_TYPE, roleName);
		RoleBean roleBean = new RoleBean();
		try{
			roleBean = super.get(operator, roleName);
			List<Object> rs = new ArrayList<Object>();
			// A missing role is reported as DOC_NOT_FOUND rather than returned as null.
			if(roleBean == null)
				throw new AusException(ErrorCode.DOC_NOT_FOUND,META_INDEX+"_"+META_TYPE,roleName,DataOperationException.OP.QUERY);
			List<Object> memberList = roleBean.getMember();
			// A role stored without a member list has no members to fetch.
			if (memberList == null){
				memberList = new ArrayList<>();
			}
			// Each member name is resolved to a UserBean; a missing user throws inside the try and
			// is caught at once, so it is simply left out. For members u1 and u2 where u2 does not
			// exist, the result holds only u1's UserBean.
			for(Object object:memberList){
				try{
					UserBean userBean = UserManager.instance.get(operator, object.toString());	
					if(userBean != null)
						rs.add(userBean);
					else
						throw new AusException(ErrorCode.DOC_NOT_FOUND,META_INDEX+"_"+META_TYPE,memberList,DataOperationException.OP.QUERY);	
				}catch(Throwable t){
					
				}
			}
			roleBean.setMember(rs);
			// The stored sysPrivilege string is converted back into the structured privilege, as
			// in list.
			AusPrivilegeBean ausPB = AusPrivilegeBean.fromValues(roleBean.getSysPrivilege(),false); 
			roleBean.setPrivilege(ausPB);	//拼装
			roleBean.setSysPrivilege(null);	//置空
		}catch (Throwable t) {
			throw AusException.format(t);
		}
		return roleBean;
		
	}

	@Override
	public void chownRole(String operator, RoleBean roleBean) throws AusException {
		log.info("{} chownRole {}:{} {}", operator, META_INDEX, META_TYPE, roleBean);
		try{
			/***********************获取该角色当前权限**********************/
			AusPrivilegeBean oldBean = privilegeManager.getPrivilegeBean(operator, new PrivilegeManager.CheckBean(null, roleBean.getRoleName(), null));
			
			/***********************扩充新增的 sysprivilege 基础权限********************/
			AusPrivilegeBean newBean = new AusPrivilegeBean(roleBean.getPrivilege());
			// The role's current privileges are read, the requested ones are copied into a new
			// bean, and enrichNewPrivilegeAndGetExtra adjusts that new bean against the old one;
			// its return value is ignored, so only its changes to newBean reach the stored string.
			AusPrivilegeBean.enrichNewPrivilegeAndGetExtra(oldBean, newBean, false);
			
			/***********************需修改的 sysprivilege 基础权限*********************/
			String ausPrivilege = AusPrivilegeBean.toValues(newBean, false);
			// The serialized string is written for the role through PrivilegeManager, not through
			// this manager's own modify.
			privilegeManager.chownRole(operator,roleBean.getRoleName(),ausPrivilege);
		}catch (Throwable t) {
			throw AusException.format(t);
		}
	}

	@Override
	public DeleteResultBean delete(String operator, String... names) throws AusException {
		log.info("{} delete {}:{} {}", operator, META_INDEX, META_TYPE, Arrays.toString(names));
		// Starts at code 0 with an insertion-ordered status map, so results are reported per name
		// in the order given.
		DeleteResultBean rs = new DeleteResultBean(0,new LinkedHashMap<>());
		Client client = null;
		try{
			client = context.getConnection();
			// Each name is handled in its own try, so one failure is recorded and the loop moves
			// on to the next name.
			for(String name : names){
				try{
					Document doc = getDocumentFromKey(name);
					// A false result from delete is reported as DOC_NOT_FOUND for this name.
					if(!ClientAccessUtil.delete(client, doc)){
						throw new AusException(ErrorCode.DOC_NOT_FOUND,META_INDEX+"_"+META_TYPE,name,DataOperationException.OP.DELETE);
					};
					ClientAccessUtil.flush(client, doc.getIndex());
					rs.getStatus().put(name, DataOperationException.OP.DELETE+ErrorCode.SUCCESS.format);
					/*******************删除该角色相关的resourceprivilege************************************/
					MetaQueryBean queryBean = new MetaQueryBean(); 
					// Resource grants are cleaned up only after the role document itself was
					// deleted; if that step fails, the grants for this name stay in place.
					queryBean.addFilter("roleName", MetaQueryBean.Operator.EQ, name);
					List<ResourcePrivilegeBean> listResPrivilegeBean = privilegeManager.query(operator,queryBean);
					for(ResourcePrivilegeBean resourcePrivilegeBean:listResPrivilegeBean){
						Document doc1 = privilegeManager.getDocumentFromKey(resourcePrivilegeBean.getKey());
						// When delete returns false the grant is skipped without error and without
						// a flush.
						if(ClientAccessUtil.delete(client, doc1)){
							ClientAccessUtil.flush(client, doc1.getIndex());
						}
					}
				}catch(Throwable t){
					// The overall code keeps the highest error level seen, so a single failed name
					// raises the result code even if the others succeed.
					ErrorCode err = ErrorCode.parse(t);	//返回错误码
					AusException e = AusException.format(t);
					rs.getStatus().put(name, e.getMessage());
					rs.setCode(Math.max(rs.getCode(), err.level.value));
				}
			}
		}catch(Throwable t){
			// Only failures outside the per-name loop, such as getting the connection, abort the
			// whole call.
			throw AusException.format(t);
		}finally{
			context.release(client);
		}
		return rs;
	}
}
