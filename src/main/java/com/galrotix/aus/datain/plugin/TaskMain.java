/*
 * Entry point for one collection task: the single argument is a JSON object parsed into a map,
 * which supplies the log file path, the collector class name and the collector's settings. run
 * configures logging, instantiates the collector, calls init, collect, getDoneOffset and clean,
 * and prints the done offset. The process exits with 0 on success and -1 on any exception.
 */
package com.galrotix.aus.datain.plugin;

import com.google.gson.reflect.TypeToken;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.log.LogUtil;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据采集器入口<br>
 * 整个流程：<br>
 * 1.构造数据采集器<br>
 * 2.初始化采集器（获取doneOffset, 源信息，目标信息）<br>
 * 3.调用数据采集方法<br>
 * 4.收尾并输出doneOffset<br>
 *
 */
public class TaskMain {
	
	private static final Logger log = LoggerFactory.getLogger(TaskMain.class);
	
	public void run(String[] args) {
		try {
			Map<String, Object> conf = parseArgs(args);
			
			String logFilePath = (String) conf.get("logFilePath");
			LogUtil.getTaskLogPropeties(logFilePath).list(System.out);
			//初始化任务log业务
			PropertyConfigurator.configure(LogUtil.getTaskLogPropeties(logFilePath));
			log.info("PID = " + System.getProperty("pid"));
			
			startReportThread();
			
			String clazzName = (String) conf.get("clazzName");
			
			AbstractDataCollector collector = (AbstractDataCollector) Class.forName(clazzName).newInstance();
			collector.init(conf);
			collector.collect();
			
			// The offset is read before clean, and clean runs only if init and collect succeed;
			// any exception goes straight to the catch block and exit -1.
			String doneOffset = collector.getDoneOffset();

			collector.clean();
			
			//完成信息回传  以独特形式输出
			log.info("End. AUS_doneOffset=" + doneOffset);
			System.out.println("AUS_doneOffset=" + doneOffset);
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			log.warn(AusException.getCausedCode(e));
			System.exit(-1);
		}
	}
	
	
	
	public void startReportThread() {
		
	}

	private static Map<String, Object> parseArgs(String[] args) throws Exception {
		//参数必须为单个Json字符串
		if(args==null || args.length != 1) {
			throw new Exception("Task args is illegal.");
		}
		Path argPath = Paths.get("/tmp/arg.txt");
		Files.deleteIfExists(argPath);
		// The file is recreated on each run with owner-only permissions; the POSIX attribute makes
		// this fail on file systems without POSIX support.
		Files.createFile(argPath, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		Files.write(argPath, args[0].getBytes(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS);
		// the args may carry credentials: they stay in the owner-only file, whose path is printed
		System.out.println(argPath);
		com.google.gson.Gson gson = new com.google.gson.Gson();
		// In this map Gson turns JSON numbers into Double, booleans into Boolean and nested
		// objects into maps, which is why init converts values with String.valueOf.
		return gson.fromJson(args[0], new TypeToken<Map<String, Object>>() {}.getType());
	}

	/**
	 * @param args
	 *            参数1：任务配置，Json对象结构
	 */
	public static void main(String[] args) {
		TaskMain task = new TaskMain();
		task.run(args);
	}
}
