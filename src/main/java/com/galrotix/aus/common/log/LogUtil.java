/*
 * Builds log4j Properties for the caller by reading log4j.properties (located through
 * ConfigurationUtils.getConfPath) afresh on every call, so each caller gets its own copy to
 * adjust. The server and task variants fill in aus.log.dir with DEFAULT_LOG_DIR when it is absent
 * or empty, then point the file appender at a log file under that directory. The task variant also
 * deletes .log files older than ten days that sit beside the task log. The stdout variant only
 * rewrites the root logger line.
 */
package com.galrotix.aus.common.log;

import com.galrotix.aus.common.configuration.ConfigurationUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.Level;

public class LogUtil {

    static public String KEY_AUS_LOG_DIR = "aus.log.dir";
    static public String KEY_LOG4J_APPENDER_FILE = "log4j.appender.file.File";

    static public String DEFAULT_LOG_DIR = null;

    static {
        String ENV_AUS_HOME = System.getProperty("AUS_HOME");
        // The AUS_HOME lookup is a JVM system property, not an environment variable; null or blank
        // gives /tmp/aus, otherwise e.g. AUS_HOME=/opt/aus gives /opt/aus/log.
        DEFAULT_LOG_DIR = ENV_AUS_HOME == null || "".equals(ENV_AUS_HOME.trim()) ? "/tmp/aus" : ENV_AUS_HOME + File.separator + "log";
    }

    /**
     * 获取服务日志的配置文件信息
     *
     * @param:serverType:日志名
     * @return:Properties 返回服务日志的参数
     */
    static public Properties getServerLogPropeties(ServerType serverType) throws IOException {
        Properties pps = new Properties();
        try (InputStream in = new BufferedInputStream(new FileInputStream(ConfigurationUtils.getConfPath("log4j.properties").getAbsolutePath()))) {
            pps.load(in);
        }
        String logDir = pps.getProperty(KEY_AUS_LOG_DIR);
        if (null == logDir || "".equals(logDir)) {
            logDir = DEFAULT_LOG_DIR;
            // Writing the fallback back keeps aus.log.dir consistent for any other entries in the
            // file that reference it.
            pps.setProperty(KEY_AUS_LOG_DIR, logDir);
            // Only this server variant publishes AUS_LOG_DIR, and only when the fallback directory
            // was used.
            System.setProperty("AUS_LOG_DIR", logDir);
        }
        // For example, logDir /tmp/aus and ServerType.MQL give /tmp/aus/mql.log.
        pps.setProperty(KEY_LOG4J_APPENDER_FILE, logDir + File.separator + serverType.logName());
        return pps;
    }

    static public Properties getTaskLogPropeties(String taskFileName) throws IOException {
        Properties pps = new Properties();
        try (InputStream in = new BufferedInputStream(new FileInputStream(ConfigurationUtils.getConfPath("log4j.properties").getAbsolutePath()))) {
            pps.load(in);
        }
        String logDir = pps.getProperty(KEY_AUS_LOG_DIR);
        if (null == logDir || "".equals(logDir)) {
            logDir = DEFAULT_LOG_DIR; //默认配置
            pps.setProperty(KEY_AUS_LOG_DIR, logDir);
        }
        // taskFileName may hold subfolders: with logDir /tmp/aus, "job1/run.log" makes
        // /tmp/aus/job1 the folder scanned below, while a bare name makes logDir itself the
        // scanned folder.
        String taskLogDir = logDir + File.separator + taskFileName;
        // Old logs are looked for beside the task log. listFiles returns null when that folder does
        // not exist or is not a readable directory, hence the null check below.
        File[] files = Paths.get(taskLogDir).toFile().getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return false;
                }
                // The age limit is 1000*60*60*24*10 = 864,000,000 ms, ten days, which still fits
                // in an int.
                if (pathname.getName().endsWith(".log") && System.currentTimeMillis() - pathname.lastModified() > 1000 * 60 * 60 * 24 * 10) {
                    return true;
                }
                return false;
            }
        });
        if (files != null) {
            for (File file : files) {
                // Files.delete throws IOException on the first file it cannot remove, which skips
                // the remaining files and propagates out of the method.
                Files.delete(file.toPath());
            }
        }
        pps.setProperty(KEY_LOG4J_APPENDER_FILE, taskLogDir);
        return pps;
    }

    static public Properties getStdoutProperties(Level level) throws IOException {
        Properties pps = new Properties();
        try (InputStream in = new BufferedInputStream(new FileInputStream(ConfigurationUtils.getConfPath("log4j.properties").getAbsolutePath()))) {
            pps.load(in);
        }
        // Replaces whatever root logger the file defined with the given level and an appender
        // named stdout, e.g. "INFO,stdout"; that appender has to be configured in the loaded file.
        pps.setProperty("log4j.rootLogger", level.toString() + ",stdout");
        return pps;
    }

}
