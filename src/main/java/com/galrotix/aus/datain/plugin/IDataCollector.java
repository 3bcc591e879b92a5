package com.galrotix.aus.datain.plugin;

import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataOperationException;
import com.galrotix.aus.common.exception.IllegalConfException;
import com.galrotix.aus.meta.plugin.model.CollectorBean;
import com.galrotix.aus.meta.plugin.model.PropBean;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 数据采集器
 * 每个接口为一个独立的数据采集器
 * 
 *
 */
@Deprecated
public interface IDataCollector {
	
	/**
	 * 初始化参数
	 * 1. 初始化通用参数doneOffset
	 * 2. srcConf & sinkConf & resourceConf
	 * 3. 其他自定义参数 
	 * @param confPath
	 * @throws IllegalConfException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	void init(String confPath) throws IllegalConfException, FileNotFoundException, IOException;
	
	/**
	 * 初始化参数
	 * 1. 初始化通用参数doneOffset
	 * 2. srcConf & sinkConf & resourceConf
	 * 3. 其他自定义参数 
	 * @param conf
	 * @throws IllegalConfException
	 */
	void init(Map<String, Object> conf) throws IllegalConfException;
	
	/**
	 * 数据采集
	 * @return
	 * @throws DataOperationException 
	 */
	long collect() throws DataOperationException;
	
	/**
	 * 获取完成偏移量
	 * @return
	 */
	String getDoneOffset();
	
	/**
	 * 收尾工作：<br>
	 * 1. 关闭数据源、数据流连接<br>
	 * 2. 删除中间文件
	 */
	void clean();

	/**
	 * 采集器特有属性
	 * @return
	 * @throws AusException 
	 */
	List<PropBean> getSpecialProps() throws AusException;
	
	/**
	 * The interface is deprecated: TaskMain and getCollectorBean load AbstractDataCollector
	 * subclasses instead. Only getCollectorBean1 still casts to it. This method builds the
	 * CollectorBean written into plugin.info for each collector class.
	 */
	CollectorBean getCollectBean() throws AusException;
	
	/**
	 * 测试用户输入的数据源是否可用
	 * @param conf
	 */
	boolean srcAccess(Map<String, Object> conf) throws AusException;
	
	/**
	 * 测试用户输入的数据库是否可用
	 * @param conf
	 */
	boolean sinkAccess(Map<String, Object> conf) throws AusException;


	
}
