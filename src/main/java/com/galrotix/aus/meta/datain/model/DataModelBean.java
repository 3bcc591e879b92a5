/*
 * Holds the metadata of one data model: its plugin, schedule, last and current run state, sources
 * and special properties, identified by modelName as a DATAMODEL resource. Beans come from JSON
 * through the shared gson or from a YAML file, whose specialProps map is first turned into a
 * PropBean list so the YAML-to-JSON round trip fits the list-typed field. Special properties can
 * be overwritten by key in place, replaced by equality, or turned back into a map with
 * propSetToMap. valid checks required fields only for CREATE and MODIFY, and adds end time and
 * cron checks for CYCLE schedules.
 */
package com.galrotix.aus.meta.datain.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.MetaBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.AusAssert;
import com.galrotix.aus.meta.plugin.model.PropBean;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DataModelBean extends MetaBean {
	private static final long serialVersionUID = 1L;
	/**
	 * 模型名称
	 */
	private String modelName;

	/**
	 * 所属人
	 */
	private String owner;

	/**
	 * 备注
	 */
	private String description;

	/**
	 * 创建时间
	 */
	private String createDate;

	/**
	 * 插件名称
	 */
	private String pluginName;

	/**
	 * jar包名称
	 */
	private String jarName;

	/**
	 * 插件实现
	 */
	private String collectorName;

	/**
	 * 插件实现全限定名
	 */
	private String clazzName;

	/**
	 * 调度策略
	 */
	private DataModelScheduleStrategy scheduleStrategy;

	/**
	 * 触发时间
	 */
	private String startTriggerTime;

	/**
	 * 结束触发时间点
	 */
	private String endTriggerTime;

	/**
	 * 执行周期表达式
	 */
	private String cronExpression;

	/**
	 * 触发错失策略
	 */
	private DataModelMisfireStrategy misfireStrategy;

	/**
	 * 是否允许并发
	 */
	private Boolean concurrent;

	/**
	 * 作业完成偏移量
	 */
	private String doneOffset;

	private String offsetColumn;

	/**
	 * 分配节点
	 */
	private String assignedNode = null;

	/**
	 * 最近一次运行的开始时间
	 */
	private String lastStartTime = null;

	/**
	 * 最近一次运行的耗时
	 */
	private Long lastSpendSecond;

	/**
	 * 最后一次执行结果
	 */
	private ResultType lastResult;

	/**
	 * 日志文件路径
	 */
	private String logFilePath = null;

	/**
	 * 下次执行时间
	 */
	private String nextStartTime = null;

	/**
	 * 调度状态
	 */
	private DataModelSchStatus schStatus = null;

	/**
	 * 运行状态
	 */
	private DataModelRunStatus runStatus = null;

	/**
	 * 可见范围
	 */
	private Visable visable = null;

	/**
	 * 任务参数
	 */
	private String javaOpts = null;

	/**
	 * 特有属性
	 */
	private List<PropBean> specialProps;

	private List<DataSourceBean> sources;
	private String dataModelSQL;

	/**
	 *源数据库
	 */
	private String prestoSource;
	private TableRelationsBean sourceTableRelations;
	private String destServer = null;

	@Override
	public String getKey() {
		// The key is the model name alone, so a bean built with the no-arg constructor has a null
		// key until modelName is set.
		return modelName;
	}
	
	@Override
	public ResourceType getResourceType() {
		return ResourceType.DATAMODEL;
	}

	@Override
	public String toJSON() {
		// Serializes with the same shared gson that fromJson and flat use, so all three read and
		// write fields the same way.
		return gson.toJson(this);
	}

	public static DataModelBean fromJson(String json) {
		return gson.fromJson(json, DataModelBean.class);
	}

	/**
	 * Only modelName is set; every other field declared here stays null.
	 */
	public DataModelBean(String modelName){
		this.modelName = modelName;
	}

	public enum ResultType {
		SUCCEED, FAILED, KILLED
	}

	public enum DataModelMisfireStrategy {
		DO_NOTHING, FIRE_ONCE_NOW, FIRE_ALL_MISSED
	}

	public enum DataModelScheduleStrategy {
		ONCE, CYCLE
	}

	public enum DataModelValidStatus {
		VALID, INVALID
	}

	public enum DataModelRunStatus {
		RUNNING, READY, END
	}



	public enum DataModelSchStatus {
		ON, OFF
	}

	public static DataModelBean getDataModelBeanFile(String file) throws IOException {
		// A local Gson with HTML escaping off, so characters such as <, > or = in SQL or cron text
		// stay literal in the intermediate JSON.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		try(InputStream input = new FileInputStream(file)) {
			// SafeConstructor limits the load to standard YAML types such as maps, lists, strings
			// and numbers instead of arbitrary Java objects.
			Yaml yaml = new Yaml(new SafeConstructor());
			Map<String, Object> conf = yaml.load(input);
			// The YAML gives specialProps as a key-value map but the field is a List<PropBean>, so
			// it is converted first; for example {a: 1} becomes one PropBean with key a and value
			// "1", and a missing or empty map stores null.
			conf.put("specialProps", mapToPropSet((Map<String, ?>)conf.get("specialProps")));
			// Writing the loaded map as JSON and parsing it back fills the bean's fields by
			// matching key names; Gson skips keys with no matching field.
			return gson.fromJson(gson.toJson(conf), DataModelBean.class);
		}
	}

	/**
	 * Each entry becomes one PropBean in the map's iteration order, a number or boolean value as
	 * its text. Null or empty input gives null, not an empty list.
	 */
	public static List<PropBean> mapToPropSet(Map<String, ?> conf) {
		if(conf == null || conf.isEmpty())
		{
			return null;
		}
		List<PropBean> set = new ArrayList<>();
		conf.forEach((k, v) -> set.add(new PropBean(k, Objects.toString(v, null))));
		return set;
	}

	/**
	 * Reverses mapToPropSet and keeps list order through LinkedHashMap; a repeated key keeps its
	 * first position but takes the later value, and a null or empty list gives null.
	 */
	public static Map<String, Object> propSetToMap(List<PropBean> props) {
		if(props == null || props.isEmpty()) {
			return null;
		}
		Map<String , Object> map = new LinkedHashMap<>();
		props.forEach(e -> map.put(e.getKey(), e.getValue()));
		return map;
	}

	/**
	 * Serializes the bean and parses the JSON back into a generic map, so nested objects such as
	 * sources become nested maps and lists stay lists.
	 */
	public Map<String, Object> flat() {
		return gson.fromJson(
				gson.toJson(this), new TypeToken<Map<String, Object>>(){}.getType());
	}

	/**
	 * Only props that already exist are overwritten, in place and in their current order; keys in
	 * conf with no matching prop are ignored, and a bean without props is left unchanged.
	 */
	public void updateSpecialProps(Map<String, String> conf) {
		if(specialProps == null) {
			return;
		}
		specialProps.forEach(e -> {
			if(conf.containsKey(e.getKey())) {
				e.setValue(conf.get(e.getKey()));
			}
		});
	}

	public void updateSpecialProp(String key, String value) {
		updateSpecialProp(new PropBean(key, value));
	}

	/**
	 * Remove then add replaces an equal entry and moves it to the end. Which entry counts as equal
	 * depends on PropBean.equals. A bean without props gets a new list.
	 */
	public void updateSpecialProp(PropBean bean) {
		if(specialProps == null) {
			specialProps = new ArrayList<>();
		}
		specialProps.remove(bean);
		specialProps.add(bean);
	}

	public void updateSpecialProps(Collection<PropBean> props)
	{
		if(props == null) {
			return;
		}
		for(PropBean b : props) {
			updateSpecialProp(b);
		}
	}

	/**
	 * getDeclaredField finds only fields declared on DataModelBean itself, not those inherited
	 * from MetaBean. Any failure, such as an unknown name or a value of the wrong type, becomes
	 * METADATA_OPERATION_EXCEPTION carrying the field name.
	 */
	public void setAttr(String fieldName, Object value) throws AusException {
		try {
			Field f = DataModelBean.class.getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(this, value);
		} catch (Exception e) {
			throw new AusException(ErrorCode.METADATA_OPERATION_EXCEPTION, fieldName);
		}
	}

	/**
	 * A null sep falls back to "-"; each status is followed by sep, so ON and RUNNING give
	 * "ON-RUNNING-", and an unset status prints as null.
	 */
	public String getAllStatus(String sep) {
		if(sep == null) {
			sep = "-";
		}
		StringBuilder buf = new StringBuilder();
		buf.append(schStatus).append(sep);
		buf.append(runStatus).append(sep);
		return buf.toString();
	}

	@Override
	public void valid(String operator, OperationType type) throws AusException {
		AusAssert.assertFieldValid("modelName", modelName);
		// Any other operation type needs only a valid modelName.
		switch (type) {
			case CREATE:
			case MODIFY: {
				assertStringFields("startTriggerTime", "doneOffset");
				// Only a CYCLE schedule needs an end time and a cron expression; ONCE or a null
				// strategy skips this check.
				if(scheduleStrategy == DataModelScheduleStrategy.CYCLE) {
					assertStringFields("endTriggerTime", "cronExpression");
				}
			}
			default :{
			}
		}
	}
}
