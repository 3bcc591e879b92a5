package com.galrotix.aus.meta.user;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.model.UserBean;
import com.galrotix.aus.meta.common.MetaManagerI;

import java.util.List;

public interface UserManagerI extends MetaManagerI<UserBean> {

	public int getUserNums() throws AusException;
	/**
	 * 查询用户的完整信息
	 * 
	 * @param operator
	 *            操作用户
	 * @param userName
	 *            用户名
	 * @return 用户信息
	 * @throws AusException
	 */
	public UserBean getUserInfo(String operator, String userName)
			throws AusException;

	/**
	 * 查询用户的名字
	 * 
	 * @param operator
	 *            操作用户
	 * @param name
	 *            用户名
	 * @return userBean仅包含名字，其它信息需要跳到getUserInfo接口处获取
	 * @throws AusException
	 */
	public UserBean getName(String operator, String name) throws AusException;

	/**
	 * 列举所有用户
	 * 
	 * @param operator
	 *            操作用户
	 * @return 所有用户的基本信息
	 * @throws AusException
	 */
	public List<UserBean> listUser(String operator) throws AusException;

	/**
	 * 用户登录验证
	 * 
	 * @param operator
	 *            用户名
	 * @param passwd
	 *            密码
	 * @throws AusException
	 */
	public void validUser(String operator, String passwd) throws AusException;

	/**
	 * 修改用户基本信息
	 * 
	 * @param operator
	 *            操作用户
	 * @param userBean
	 *            用户信息
	 * @throws AusException
	 */
	public void modifyUserInfo(String operator, UserBean userBean)
			throws AusException;
	
	/**
	 * 赋予用户权限
	 * @param operator
	 * @param userBean
	 * @throws AusException
	 */
	public void chownUser(String operator, UserBean userBean)
			throws AusException;

}
