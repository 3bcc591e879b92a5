/*
 * Command-line tool that builds plugin metadata. It takes the plugin name, description, developer
 * and version, then one or more collector class names, and instantiates each collector to get its
 * CollectorBean. It then writes the whole PluginBean as JSON to src/main/resources/plugin.info
 * under the working directory, so it must run from the project root with the collector classes on
 * the classpath.
 */
package com.galrotix.aus.datain.plugin;

import com.google.gson.Gson;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.meta.plugin.model.CollectorBean;
import com.galrotix.aus.meta.plugin.model.PluginBean;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * 收集采集器工程中的采集类信息，生成plugin.info文件<br>
 * 
 * 
 *
 */
public class PluginInfoGenerator {

	/**
	 * Sample XML argument list, included in the error message when arguments are missing.
	 */
	private static String ARGUMENTS = "<arguments> \n" + 
			"   <argument>plugin-test</argument> <!-- 参数1：插件名 --> \n" + 
			"   <argument>功能 1 2 3</argument> <!-- 参数2：插件工程描述 -->\n" + 
			"   <argument>张三</argument> <!-- 参数3：开发者 -->\n" + 
			"   <argument>1.0</argument> <!-- 参数4：版本 -->\n" + 
			"   <!-- 多个采集器类名 -->\n" + 
			"   <argument>com.galrotix.aus.test.Collector1</argument>\n" + 
			"</arguments>";	

	/**
	 * 读取本本主机项目路径：new File("").getAbsolutePath()
	 * 
	 * @param args
	 *            参数1：插件名，<br>
	 *            参数2：插件工程描述，<br>
	 *            参数3：开发者，<br>
	 *            参数4：版本，<br>
	 *            参数5~n: clazz名 <br>
	 *            例如：plugin-test,功能 1 2 3,开发者,1.0,com.galrotix.aus.test.Collector1
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		//当前项目路径
		String pluginInfoPath = new File("").getAbsolutePath()+"/src/main/resources/plugin.info";
		System.out.println(pluginInfoPath);
		
		//参数不足
		if(args==null || args.length< (4+1)) {
			// Four fixed arguments plus at least one class name make five in all, so four
			// arguments alone are refused.
			throw new Exception("Wrong args Exception. Right example \n" + ARGUMENTS);
		}
		
		PluginBean plugin = new PluginBean(args[0]);
		plugin.setDescription(args[1]);
		plugin.setDeveloper(args[2]);
		plugin.setVersion(args[3]);
		
		for (int i = 4; i < args.length; i++) {
			System.out.println(args[i]);
			String clazzName = args[i];
				plugin.addCollector(getCollectorBean(clazzName));
		}
		System.out.println(new Gson().toJson(plugin));
		// Writes UTF-8 JSON; TRUNCATE_EXISTING replaces any older plugin.info and CREATE makes it
		// if absent, but the resources directory must already exist.
		Files.write(Paths.get(pluginInfoPath), new Gson().toJson(plugin).getBytes(Charset.forName("UTF-8")), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
		return;
	}
	
	
	public static CollectorBean getCollectorBean(String clazzName) throws AusException, InstantiationException, IllegalAccessException, ClassNotFoundException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// Each class must extend AbstractDataCollector and have an accessible no-argument
		// constructor; otherwise newInstance or the cast throws, and main stops before writing.
		AbstractDataCollector collector = (AbstractDataCollector) Class.forName(clazzName).newInstance();
		return collector.getCollectBean();
		
	}
	
	@Deprecated
	public static CollectorBean getCollectorBean1(String clazzName) throws AusException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		IDataCollector collector = (IDataCollector) Class.forName(clazzName).newInstance();
		return collector.getCollectBean();
	}
	
}
