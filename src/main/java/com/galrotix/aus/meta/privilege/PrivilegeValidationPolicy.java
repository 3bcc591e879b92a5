/*
 * Loads the privilege policies once, at class initialization, from aus_privilege.yml in the
 * configuration directory. It exposes them as a map from ResourceType to policy entities keyed by
 * string. The YAML is parsed into plain maps, written back out as JSON and read by Gson into this
 * class, which turns the second level into PrivilegePolicyEntity objects. Afterwards each entity's
 * resType is set from its outer key.
 */
package com.galrotix.aus.meta.privilege;

import com.google.gson.Gson;
import com.galrotix.aus.common.configuration.ConfigurationUtils;
import com.galrotix.aus.common.model.ResourceType;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * 权限校验策略
 * <p>读取配置目录下的aus_privilege.yml，通过初始化静态块实例化。</p>
 *
 */
public class PrivilegeValidationPolicy extends LinkedHashMap<ResourceType, LinkedHashMap<String, PrivilegePolicyEntity>> {

	private static final long serialVersionUID = -5694026769508439052L;

	static Gson gson = new Gson();

	/**
	 * 权限校验策略实例
	 */
	public static PrivilegeValidationPolicy instance;
	
	/**
	 * 初始化静态块
	 * <p>从配置目录下获取aus_privilege.yml，然后将该文件的所有配置转化为PrivilegeValidationPolicy的instance实例</p>
	 * @throws RuntimeException 静态初始化异常
	 */
	static {
		Map<String, Object> load;
		FileInputStream is = null;
		try {
			is = new FileInputStream(ConfigurationUtils.getConfPath("aus_privilege.yml"));

			load = new Yaml().load(is);
			instance = gson.fromJson(gson.toJson(load), PrivilegeValidationPolicy.class);
		} catch (Exception e) {
			// Any read or parse error becomes a RuntimeException, which makes initialization of
			// this class fail.
			throw new RuntimeException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		//填充instance中PrivilegePolicyEntity的resType字段信息
		for (Map.Entry<ResourceType, LinkedHashMap<String, PrivilegePolicyEntity>> entry : instance.entrySet()) {
			for (PrivilegePolicyEntity entity : entry.getValue().values()) {
				entity.resType = entry.getKey();
			}
		}
	}
	
	/**
	 * 构造方法
	 * <p>静态初始化</p>
	 */
	private PrivilegeValidationPolicy() {
	}

	/**
	 * 获取校验策略实例
	 * @return 策略实例
	 */
	public static PrivilegeValidationPolicy get() {
		return instance;
	}

	/**
	 * 根据resType和name，在PrivilegeValidationPolicy的instance实例中获取对应的PrivilegePolicyEntity实例
	 * @param resType 资源类型
	 * @param name 策略
	 * @return 策略实体类实例，找不到时返回空实体
	 */
	public PrivilegePolicyEntity getEntityFromName(ResourceType resType, String name) {
		if (!this.containsKey(resType)) {
			return new PrivilegePolicyEntity();
		}
		for (PrivilegePolicyEntity entity : this.get(resType).values()) {
			// Matches on the entity's name field, not its map key. A missing type or name returns
			// a new entity with every field null rather than null.
			if (entity.name.equals(name)) {
				return entity;
			}
		}
		return new PrivilegePolicyEntity();
	}

}
