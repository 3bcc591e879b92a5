/*
 * Tracks whether configuration is valid through a lock file at a fixed path. Creating the file
 * marks it invalid, deleting it marks it valid, and the check is a plain existence test. All three
 * methods synchronize on the class, so their calls within one JVM do not interleave.
 */
package com.galrotix.aus.common.tool;

import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过锁文件标记配置状态：锁文件存在表示配置失效，锁文件不存在表示配置有效。
 */
public class ClusterStatusUtil {
    private static final Logger log = LoggerFactory.getLogger(ClusterStatusUtil.class);

    private static String fileName = "/opt/XDataAus/conf/config.lock";

    public synchronized static void setConfigInvalidate() {
        // 仅创建锁文件，不写入内容
        try (FileOutputStream os = new FileOutputStream(fileName)) {

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public synchronized static void setConfigValidate() {
        if (isConfigValidate()) {
            return;
        }
        try {
            File file = new File(fileName);
            file.delete();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public synchronized static boolean isConfigValidate() {
        return !(new File(fileName).exists()); // 文件不存在即可用。
    }
}
