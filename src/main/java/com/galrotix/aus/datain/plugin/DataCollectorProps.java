package com.galrotix.aus.datain.plugin;

/**
 * 数据采集插件参数
 * 
 *
 */
public class DataCollectorProps {
	
}
