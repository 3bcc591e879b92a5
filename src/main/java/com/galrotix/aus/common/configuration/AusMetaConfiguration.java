/*
 * Loads the Elasticsearch client settings from YAML into the properties map inherited from
 * Configuration. The single instance is created eagerly, and its base constructor calls
 * loadDefault, which reads aus_meta.yml through defaultConf and passes the map to init. init
 * copies every YAML entry into properties, then adds a built Settings object with cluster name,
 * sniff (default true) and ping timeout. addConf merges another YAML file the same way, so its
 * keys overwrite earlier ones.
 */
package com.galrotix.aus.common.configuration;

import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.exception.IllegalConfException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * es 数据库的配置对象
 * 主要参数为： cluster.name、client.transport.sniff 和 client.transport.ping_timeout, 其中 cluster.name 表示es集群的名称。
 */
public class AusMetaConfiguration extends Configuration {
    /**
     * Declared before instance, so the logger is already set when the constructor's loadDefault
     * call logs during class initialization.
     */
    private static final Logger log = LoggerFactory.getLogger(AusMetaConfiguration.class);
    // 单例
    private static volatile AusMetaConfiguration instance = new AusMetaConfiguration();

    @Override
    protected void loadDefault() {
        try {
            init(defaultConf("aus_meta.yml"));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // This also catches the FileNotFoundException that defaultConf throws when no copy is
            // found, so a missing default file makes creating the singleton fail.
            throw new IllegalConfException(ErrorCode.CONFIGURATION_EXCEPTION, "数据");
        }
    }

    @Override
    public void addConf(String filePath) {
        log.info("Add ESConfig...");
        try (InputStream input = new FileInputStream(filePath)) {
            // load text to yaml
            Yaml yaml = new Yaml();
            // An empty file loads as null; init then fails before it changes anything, and the
            // failure is thrown. A missing file is only logged.
            Map<String, Object> conf = yaml.load(input);
            // init es config
            init(conf);
        } catch (FileNotFoundException e) {
            log.warn("default config file {} is not found", filePath);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new IllegalConfException(ErrorCode.CONFIGURATION_EXCEPTION, filePath);
        }
    }

    /**
     * 使用yaml配置文件进行初始化.
     *
     * @param conf
     */
    public void init(Map<String, Object> conf) {
        log.info("Init ESConfig...");
        // 创建es配置参数
        Settings esSettings = Settings.builder()
                .put("cluster.name", conf.get("cluster.name"))
                // 开启嗅探模式 ； 连接所有集群节点
                .put("client.transport.sniff", conf.getOrDefault("client.transport.sniff", true))
                .put("client.transport.ping_timeout", conf.get("client.transport.ping_timeout"))
                .build();
        // Raw entries go in first, so a YAML key named "es.settings" is replaced by the Settings
        // object put next.
        this.properties.putAll(conf);
        // 添加es的参数配置
        this.properties.put("es.settings", esSettings);
    }

    public static AusMetaConfiguration getInstance() {
        return instance;
    }
}
