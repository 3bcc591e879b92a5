/*
 * Holds a user's granted operations as a map from resource type to operation names, and converts
 * between that form and the space-separated privilege token strings stored for users. The shared
 * PrivilegeValidationPolicy supplies, per resource type, the policy entities whose sysPrivilege or
 * resPrivilege strings list the tokens each operation needs. fromValues grants an operation only
 * when all its tokens are present, and toValues gathers the strings of the named operations.
 * enrichNewPrivilegeAndGetExtra combines these conversions with getAddAndRemove to settle a
 * requested change of grants and report which operations were pulled in or dropped as a side
 * effect.
 */
package com.galrotix.aus.meta.privilege.model;

import com.google.gson.Gson;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.privilege.PrivilegePolicyEntity;
import com.galrotix.aus.meta.privilege.PrivilegeValidationPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 标记用户的权限是对哪些资源的那些操作<br />
 */
public class AusPrivilegeBean extends LinkedHashMap<ResourceType, ArrayList<String>> {

	private static final long serialVersionUID = -622561115272945266L;
	/**
	 * Only used by main.
	 */
	static Gson gson = new Gson();
	/**
	 * Resource types mapped to their method-name-keyed policy entities; every conversion here
	 * reads it.
	 */
	static PrivilegeValidationPolicy config = PrivilegeValidationPolicy.get();
	
	/**
	 * 将系统级或者资源级的权限字符串转换成权限对象
	 * @param values 系统级或者资源级的权限字符串
	 * @param resPrivilege 是否是资源级别的
	 * @return
	 */
	public static AusPrivilegeBean fromValues(String values, boolean resPrivilege) {
		if (values==null || values.isEmpty()) {
			// A null or empty string yields every configured resource type with an empty list, not
			// an empty map.
			return defaultBean();
		} else {
			String[] valuesArray = values.split(" ");
			// For example, "A B C" is split into three tokens before being matched against each
			// entity.
			return fromValues(Arrays.asList(valuesArray), resPrivilege);
		}
	}

	public AusPrivilegeBean() {
	}
	
	/**
	 * 构造一个默认的权限对象，为每个资源对应一个空的操作列表
	 * @return
	 */
	public static AusPrivilegeBean defaultBean() {
		AusPrivilegeBean bean = new AusPrivilegeBean();
		for (ResourceType resType : config.keySet()) {
			// Each configured resource type starts with its own empty list, so callers can add to
			// any of them without a null check.
			bean.put(resType, new ArrayList<String>());
		}
		return bean;
	}

	public AusPrivilegeBean(LinkedHashMap<ResourceType, ArrayList<String>> map) {
		if (map!=null) {
			// The lists stay shared with the given map rather than copied; use deepClone for an
			// independent bean.
			this.putAll(map);
		}
		
	}

	/**
	 * 资源对应的权限文本集合转换成权限对象
	 * 
	 * @param valuesArray
	 * @param resPrivilege
	 * @return
	 */
	private static AusPrivilegeBean fromValues(Collection<String> valuesArray, boolean resPrivilege) {
		AusPrivilegeBean ausPrivilegeBean = defaultBean();
		if (valuesArray==null) {
			return ausPrivilegeBean;
		}

		// Every entity of every resource type is tested, so one token string can grant operations
		// across several types.
		for (LinkedHashMap<String,PrivilegePolicyEntity> map : config.values()) {
			for (PrivilegePolicyEntity entity : map.values()) {
				// Entities are filed under their own resType, which is added if the policy keys
				// lack it.
				if (!ausPrivilegeBean.containsKey(entity.resType)) {
					ausPrivilegeBean.put(entity.resType, new ArrayList<>());
				}
				String privilege = resPrivilege ? entity.resPrivilege : entity.sysPrivilege;
				// 权限字符串为空的项不会加进去，其他的需全部权限都包含才加入
				if (privilege!=null && !privilege.isEmpty() && valuesArray.containsAll(Arrays.asList(privilege.split(" ")))) {
					ArrayList<String> list = ausPrivilegeBean.get(entity.resType);
					if (!list.contains(entity.getName())) {
						list.add(entity.getName());
					}
				}
			}
		}
		
		return ausPrivilegeBean;
	}
	
	/**
	 * 权限对象转换成权限文本集合
	 * @param entities
	 * @param resPrivilege 是否是资源级别的
	 * 
	 */
	public static String toValues(LinkedHashMap<ResourceType, ArrayList<String>> entities, boolean resPrivilege) {
		if (entities==null) {
			return "";
		}
		List<String> toValues = new ArrayList<>();
		
		for (Map.Entry<ResourceType, ArrayList<String>> entry : entities.entrySet()) {
			// 当资源映射的资源类型是本配置文件中没有的类型时，跳过
			ResourceType resType = entry.getKey();
			// Types absent from the policy contribute nothing.
			if (!config.containsKey(resType)) {
				continue;
			}
			for (PrivilegePolicyEntity entity : config.get(resType).values()) {
				String privilege = resPrivilege ? entity.resPrivilege : entity.sysPrivilege;
				// Whole privilege strings are deduplicated, not single tokens, so two operations
				// needing "A" and "A B" put both strings in the output and A appears twice.
				if (privilege!=null && !privilege.isEmpty() && entry.getValue().contains(entity.name) && !toValues.contains(privilege)) {
					toValues.add(privilege);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String value : toValues) {
			sb.append(value+" ");
		}
		// Drops the trailing space; an empty result stays "".
		sb.setLength(sb.length()>0 ? sb.length()-1 : 0);
		return sb.toString();
	}
	public String toValues(boolean resPrivilege) {
		return toValues(this, resPrivilege);
	}
	
	@Deprecated
	public static void main(String[] args) {
		// Demonstrates a Gson round trip and a token-string round trip, printing each step.
		AusPrivilegeBean bean = new AusPrivilegeBean();
		ResourceType type = ResourceType.valueOf("USER");
		bean.put(type, new ArrayList<String>());
		String str = gson.toJson(bean);
		System.out.println(str);
		
		bean = gson.fromJson(str, AusPrivilegeBean.class);
		System.out.println(bean);
		
		AusPrivilegeBean fromValues = fromValues("REPORT_CREATE REPORT_QUERY USER_QUERY",false);
		System.out.println(fromValues);
		
		
		String fromValues1 = toValues(fromValues,false);
		System.out.println(fromValues1);
	}
	
	/**
	 * 解出历史最小配型情况
	 * @param oldBean
	 * @param newBean
	 * @param resPrivilege
	 * @return
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public static LinkedHashMap<PrivilegePolicyEntity, AusPrivilegeBean>[] enrichNewPrivilegeAndGetExtra(AusPrivilegeBean oldBean,
			AusPrivilegeBean newBean, boolean resPrivilege) {
		// Snapshot of the request before newBean is rewritten; it is compared with the settled
		// result at the end.
		AusPrivilegeBean compareBean = newBean.deepClone();
		// Slot 0 collects operations granted beyond the request, slot 1 requested operations that
		// ended up dropped; each is keyed by the changed entity held responsible.
		LinkedHashMap[] rs = new LinkedHashMap[]{new LinkedHashMap<PrivilegePolicyEntity, AusPrivilegeBean>(),new LinkedHashMap<PrivilegePolicyEntity, AusPrivilegeBean>()};

		LinkedHashMap<String,PrivilegePolicyEntity> addMap = new LinkedHashMap<>();
		LinkedHashMap<String,PrivilegePolicyEntity> removeMap = new LinkedHashMap<>();
		
		// Operations present in oldBean but not in newBean.
		AusPrivilegeBean removeBean = getAddAndRemove(oldBean, newBean)[1];
		// Token set of the request; the removals and additions below edit it before it is turned
		// back into operations.
		Set<String> midList = new HashSet<>(Arrays.asList(newBean.toValues(resPrivilege).split(" ")));
		for (Map.Entry<ResourceType, ArrayList<String>> entry : removeBean.entrySet()) {
			// 当资源映射的资源类型是本配置文件中没有的类型时，跳过
			ResourceType resType = entry.getKey();
			if (!config.containsKey(resType)) {
				continue;
			}
			LinkedHashMap<String,PrivilegePolicyEntity> map = config.get(resType);
			for (PrivilegePolicyEntity entity : map.values()) {
				if (entry.getValue().contains(entity.name)) {
						String privilege = resPrivilege ? entity.resPrivilege : entity.sysPrivilege;
						if (privilege!=null && !privilege.isEmpty() ) {
							// Only the first token of a removed operation is withdrawn, so every
							// operation needing that token is lost as well.
							String basePrivilege = privilege.split(" ", 2)[0];
							// 初始化移除选项，存第一个
							if (!removeMap.containsKey(basePrivilege)) {
								// The first removed operation per token is the one blamed in the
								// result.
								removeMap.put(basePrivilege, entity);
							}
							// 移除中间list里面的
							if (midList.contains(basePrivilege)) {
								midList.remove(basePrivilege);
							}
						}
				}
			}
		}
		// getAddAndRemove also gives newBean an empty list for each resource type it lacked.
		AusPrivilegeBean addBean = getAddAndRemove(oldBean, newBean)[0];
		for (Map.Entry<ResourceType, ArrayList<String>> entry : addBean.entrySet()) {
			// 当资源映射的资源类型是本配置文件中没有的类型时，跳过
			ResourceType resType = entry.getKey();
			if (!config.containsKey(resType)) {
				continue;
			}
			LinkedHashMap<String,PrivilegePolicyEntity> map = config.get(resType);
			for (PrivilegePolicyEntity entity : map.values()) {
				if (entry.getValue().contains(entity.name)) {
						String privilege = resPrivilege ? entity.resPrivilege : entity.sysPrivilege;
						if (privilege!=null && !privilege.isEmpty()) {
							// All tokens of an added operation enter the set, which can grant
							// further operations that need only those tokens.
							for (String basePrivilege : privilege.split(" ")) {
								if (!addMap.containsKey(basePrivilege)) {
									addMap.put(basePrivilege, entity);
								}
								if (!midList.contains(basePrivilege)) {
									midList.add(basePrivilege);
									newBean.add(resType, basePrivilege);
								}
							}
						}
				}
			}
		}
		// Operations whose tokens are all present in the edited set.
		AusPrivilegeBean finalBean = fromValues(midList, resPrivilege);
		String finalValues = finalBean.toValues(resPrivilege);
		// finalValues keeps only tokens that back a granted operation; the bean rebuilt from it is
		// what newBean receives at the end.
		finalBean = fromValues(finalValues, resPrivilege);

		// 补全
		AusPrivilegeBean[] addRemove = getAddAndRemove(compareBean, finalBean);
		// 移除部分
		for (Map.Entry<ResourceType, ArrayList<String>> entry : addRemove[1].entrySet()) {
			// addRemove compares the settled grants against the untouched request: [0] holds
			// operations granted but not asked for, [1] those asked for but not granted.
			ResourceType resType = entry.getKey();
			for (String name : entry.getValue()) {
				PrivilegePolicyEntity entity = config.getEntityFromName(resType, name);
				if (entity==null || entity.name==null) {
					continue;
				}
				if (!rs[1].containsKey(entity)) {
					// A dropped operation is listed with an empty bean even when no responsible
					// removal is found.
					rs[1].put(entity, defaultBean());
				}
				String privilege = resPrivilege ? entity.resPrivilege : entity.sysPrivilege;
				if (privilege!=null && !privilege.isEmpty()) {
					for (String token : privilege.split(" ")) {
						// The first of its tokens that is missing from the final string and was
						// withdrawn by a removal names the culprit. For example, if Q needs "Q"
						// and E needs "Q E", removing Q from {Q, E} withdraws Q, so E cannot be
						// granted and is reported under Q.
						if (!finalValues.contains(token) && removeMap.containsKey(token)) {
							PrivilegePolicyEntity keyEntity = removeMap.get(token);
							if (!rs[1].containsKey(keyEntity)) {
								rs[1].put(keyEntity, defaultBean());
							}
							((AusPrivilegeBean) rs[1].get(keyEntity)).add(resType, entity.name);
							break;
						}
					}
				}
			}
		}
		// 新增部分
		for (Map.Entry<ResourceType, ArrayList<String>> entry : addRemove[0].entrySet()) {
			ResourceType resType = entry.getKey();
			for (String name : entry.getValue()) {
				PrivilegePolicyEntity entity = config.getEntityFromName(resType, name);
				if (entity!=null && entity.name!=null) {
					String privilege = resPrivilege ? entity.resPrivilege : entity.sysPrivilege;
					if (privilege!=null && !privilege.isEmpty()) {
						for (String token : privilege.split(" ")) {
							 // For example, requesting E alone (needs "Q E") from nothing also
							 // grants Q (needs "Q"); Q's token came from E's addition, so Q is
							 // reported under E.
							 if (finalValues.contains(token) && addMap.containsKey(token)) {
								PrivilegePolicyEntity keyEntity = addMap.get(token);
								if (!rs[0].containsKey(keyEntity)) {
									rs[0].put(keyEntity, defaultBean());
								}
								((AusPrivilegeBean) rs[0].get(keyEntity)).add(resType, entity.name);
								break;
							}
						}
					}
				}
			}
		}
		
		// The caller's newBean is rewritten to the settled grants, in addition to the returned
		// report.
		newBean.clear();
		newBean.putAll(finalBean);
		return rs;
	}

	/**
	 * 深拷贝
	 * 
	 * @return
	 */
	public AusPrivilegeBean deepClone() {
		// The lists are copied so edits to the clone never reach this bean; the keys themselves
		// are shared.
		AusPrivilegeBean clone = new AusPrivilegeBean();
		for (Map.Entry<ResourceType, ArrayList<String>> entry : this.entrySet()) {
			ResourceType key = entry.getKey();
			clone.put(key, new ArrayList<String>());
			for (String str : entry.getValue()) {
				clone.get(key).add(str);
			}
		}
		return clone;
	}

	public void add(ResourceType resType,String name){
		if (!containsKey(resType)) {
			put(resType, new ArrayList<>());
		}
		ArrayList<String> list = get(resType);
		// Names stay unique per type; adding the same one twice has no effect.
		if (!list.contains(name)) {
			list.add(name);
		}
	}

	/**
	 * Union of grants, going through add so duplicates are skipped.
	 */
	public void merge(LinkedHashMap<ResourceType, ArrayList<String>> other) {
		for (Map.Entry<ResourceType, ArrayList<String>> entry : other.entrySet()) {
			for (String str : entry.getValue()) {
				add(entry.getKey(), str);
			}
		}
	}
	
	/**
	 * 进行一次简单的求差，区分出新增项（新-旧）和移除项（旧-新）的结果
	 * @param oldBean
	 * @param filledBean 补充后的bean，缺少的资源类型会被补上空列表
	 */
	@SuppressWarnings("unchecked")
	public static AusPrivilegeBean[] getAddAndRemove(AusPrivilegeBean oldBean, AusPrivilegeBean filledBean) {
		// 求出旧项对于新项更新的增添项与移除项
		AusPrivilegeBean[] rs = new AusPrivilegeBean[] {defaultBean(), defaultBean()};
		// The result covers every configured type plus every key of either bean, each starting
		// empty.
		for (ResourceType resType : oldBean.keySet()) {
			rs[0].put(resType, new ArrayList<String>());
			rs[1].put(resType, new ArrayList<String>());
		}
		for (ResourceType resType : filledBean.keySet()) {
			rs[0].put(resType, new ArrayList<String>());
			rs[1].put(resType, new ArrayList<String>());
		}
		for (ResourceType resType : rs[0].keySet()) {
			if (!filledBean.containsKey(resType)) {
				filledBean.put(resType, new ArrayList<String>());
			}
			// 取出两个bean的差量
			ArrayList<String> filledList = filledBean.containsKey(resType)?filledBean.get(resType):new ArrayList<String>();
			ArrayList<String> oldList = oldBean.containsKey(resType)?oldBean.get(resType):new ArrayList<String>();
			ArrayList<String> filledClone = (ArrayList<String>) filledList.clone();
			ArrayList<String> oldClone = (ArrayList<String>) oldList.clone();
			// For example, old USER [a, b] and new USER [b, c] give added [c] and removed [a].
			filledClone.removeAll(oldList);
			oldClone.removeAll(filledList);
			rs[0].get(resType).addAll(filledClone);
			rs[1].get(resType).addAll(oldClone);
		}
		return rs;
	}
	
	

	public ArrayList<String> info(){
		ArrayList<String> list = new ArrayList<>();
		for (Map.Entry<ResourceType, ArrayList<String>> entry : this.entrySet()) {
			for (String str : entry.getValue()) {
				// One "desc-name" string per granted operation, across all types.
				list.add(entry.getKey().desc+"-"+str);
			}
		}
		return list;
	}
	
	/**
	 * 解析的操作权限列表对象
	 * 
	 */
	public static class PrivilegeBeanList extends ArrayList<AusPrivilegeBean> {
		private static final long serialVersionUID = -1373332156367924319L;
	}
}
