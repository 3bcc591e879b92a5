/*
 * Base for data collectors run by TaskMain: a subclass declares PropBean fields, init fills each
 * one from the configuration map by the prop's key, then collect, getDoneOffset and clean are
 * called in that order. getSpecialProps lists the same PropBean fields, and getCollectBean packs
 * them with the name and class into a CollectorBean, which PluginInfoGenerator writes out as
 * plugin metadata. doneOffset is the one setting every collector needs, and init refuses a map
 * without it.
 */
package com.galrotix.aus.datain.plugin;

import com.google.gson.Gson;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataOperationException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.exception.IllegalConfException;
import com.galrotix.aus.meta.plugin.model.CollectorBean;
import com.galrotix.aus.meta.plugin.model.PropBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 标准数据采集与摄取插件
 * 
 *
 */
public abstract class AbstractDataCollector {

	private static final Logger log = LoggerFactory.getLogger(AbstractDataCollector.class);

	
	/**
	 * 采集器本工程名称
	 */
	private final String collectorName;
	
	/**
	 * 描述信息
	 */
	private String description = null;

	/**
	 * 上一次采集偏移量
	 */
	private String doneOffset = null;
	
	
	public AbstractDataCollector() {
		super();
		// Uses the simple class name, e.g. MyCollector for a.b.MyCollector; TaskMain and
		// PluginInfoGenerator create collectors through this no-argument constructor by
		// reflection.
		this.collectorName = this.getClass().getSimpleName();
	}

	public AbstractDataCollector(String collectorName,  String description, String doneOffset) {
		super();
		this.collectorName = collectorName;
		this.description = description;
		this.doneOffset = doneOffset;
	}

	/**
	 * 初始化参数
	 * 1. 初始化通用参数doneOffset
	 * 2. srcConf & sinkConf & resourceConf
	 * 3. 其他自定义参数 
	 * @param conf
	 * @throws IllegalConfException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public final void init(Map<String, Object> conf) throws IllegalConfException, IllegalArgumentException, IllegalAccessException {
		// getDeclaredFields sees only fields declared in the concrete subclass, so PropBean fields
		// inherited from an intermediate class are neither filled nor listed; each matched field
		// must already hold a PropBean whose key is set.
		Field[] fields = this.getClass().getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			//通过反射方式,把参数值设置到类的PropBean属性中
			if (field.getType().equals(PropBean.class)) {
				PropBean prop = (PropBean) field.get(this);
				String value = null;
				//对sources进行特殊处理
				if ("sources".equals(prop.getKey())) {
					Gson gson = new Gson();
					// The list cast is unchecked and erased, so whatever Gson parsed (lists of
					// maps) is turned back into a JSON string for the prop.
					value = gson.toJson((List<DataSourceBean>)conf.get(prop.getKey()));
				} 
				else if ("sourceTableRelation".equals(prop.getKey())) {
					Gson gson = new Gson();
					// A missing key is not refused here, because Gson renders null as the text
					// null.
					value = gson.toJson(conf.get(prop.getKey()));
				}
				else {
					// A missing key stays a Java null, so the check below refuses it.
					value = conf.get(prop.getKey()) == null ? null : String.valueOf(conf.get(prop.getKey()));
					// Values become text through String.valueOf; a JSON number 5 parsed by
					// TaskMain arrives as a Double and is stored as 5.0.
					if(value==null) {
						throw new IllegalConfException(ErrorCode.JOB_TASK_INIT_EXCETPITON, field.getName());
					}
				}
				prop.setValue(value);
				// sources and PASSWORD props carry credentials, so their values are not printed
				boolean secret = "sources".equals(prop.getKey()) || prop.getPropType() == PropBean.PropType.PASSWORD;
				System.out.println(prop.getKey() + ":" + (secret ? "******" : prop.getValue()));
			}
		}
		//单独处理doneOffset
		this.doneOffset = (String) conf.get("doneOffset");
		if(this.doneOffset==null) {
			throw new IllegalConfException(ErrorCode.JOB_TASK_INIT_EXCETPITON, "doneOffset is lost");
		}
		
	}

	/**
	 * 数据采集
	 * @return
	 * @throws DataOperationException 
	 */
	public abstract long collect() throws DataOperationException, TaskException;

	/**
	 * 获取完成偏移量
	 * @return
	 */
	public final String getDoneOffset() {
		return this.doneOffset;
	}

	/**
	 * 收尾工作：<br>
	 * 1. 关闭数据源、数据流连接<br>
	 * 2. 删除中间文件
	 */
	public abstract void clean();

	/**
	 * 采集器特有属性
	 * @return
	 * @throws AusException
	 */
	public final List<PropBean> getSpecialProps() throws AusException {
		// Returns the same PropBean instances that init fills, not copies; their order follows
		// getDeclaredFields, which Java does not guarantee.
		List<PropBean> list = new ArrayList<PropBean>();
		Field[] fs;
		try {
			fs = this.getClass().getDeclaredFields();
			for (Field field : fs) {
				field.setAccessible(true);
				if(field.getType().equals(PropBean.class))
					list.add((PropBean) field.get(this));
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			log.warn(AusException.getCausedCode(e));
			throw new AusException(ErrorCode.COLLECTOR_GET_PROPS_EXCEPTION, collectorName);
		}
	}

	public final CollectorBean getCollectBean() throws AusException {
		return new CollectorBean(collectorName, this.getClass().getName(), description, getSpecialProps());
	}

	/**
	 * 测试用户输入的数据源是否可用
	 * @param conf
	 */
	public abstract boolean srcAccess(Map<String, Object> conf) throws AusException;
	
	/**
	 * 测试用户输入的数据库是否可用
	 * @param conf
	 */
	public abstract boolean sinkAccess(Map<String, Object> conf) throws AusException;
	
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setDoneOffset(String doneOffset) {
		this.doneOffset = doneOffset;
	}
	public String getCollectorName() {
		return collectorName;
	}
	public String getDescription() {
		return description;
	}

	
}
