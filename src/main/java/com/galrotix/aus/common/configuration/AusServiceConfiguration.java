/*
 * Holds service-side configuration read from aus_service.yml: the Elasticsearch address list and
 * client Settings, a pool switch and pool sizes, and nested maps for es-hadoop and Spark. The
 * eager singleton's base constructor calls loadDefault, which loads the default file through
 * defaultConf and hands it to init. addConf(String) runs init again for another file. init fills
 * the typed fields behind the getters and also copies the raw map into the inherited properties,
 * so values can be read either way.
 */
package com.galrotix.aus.common.configuration;

import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.exception.IllegalConfException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * es 数据库的配置对象
 * 主要参数为： cluster.name 和 connection.address, 前者表示es集群的名称，后者为地址列表 List<Map<String, Object>>。
 */
public class AusServiceConfiguration extends Configuration {



    private static final Logger log = LoggerFactory.getLogger(AusServiceConfiguration.class);
    // 单例
    private static AusServiceConfiguration instance = new AusServiceConfiguration();
    /**
     * Key names for the datain transport and scheduler master and worker hosts and ports; init
     * makes no fields for them, so they exist only as raw entries in properties.
     */
    public static class AusServiceConstants {
        public static final String DATAIN_TRANSPORT_HOST = "datain.transport.host";
        public static final String DATAIN_TRANSPORT_PORT = "datain.transport.port";
        public static final String DATAIN_SCH_MASTER_HOST = "datain.sch.master.host";
        public static final String DATAIN_SCH_MASTER_PORT = "datain.sch.master.port";
        public static final String DATAIN_SCH_WORKER_HOST = "datain.sch.worker.host";
        public static final String DATAIN_SCH_WORKER_PORT = "datain.sch.worker.port";
    }

    /**
     * None of these instance fields has an initializer, because init runs from the base
     * constructor before subclass initializers; an initializer here would overwrite what init
     * already set.
     */
    List<Map<String, Object>> addressList;
    private String clusterName;
    private boolean usePool;
    private int poolInitNum;
    private int poolMaxNum;
    private Settings esSettings;
    private HashMap<String, Object> esHadoopCfg;
    private HashMap<String, Object> sparkCfg;

    @Override
    protected void loadDefault() throws IllegalConfException {
        try {
            init(defaultConf("aus_service.yml"));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new IllegalConfException(ErrorCode.CONFIGURATION_EXCEPTION, "数据");
        }
    }

    @Override
    public void addConf(String filePath) {
        log.info("Init ESConfig...");
        try (InputStream input = new FileInputStream(filePath)) {
            // load text to yaml
            Yaml yaml = new Yaml();
            // A missing file is only logged. Any other failure, including an empty file (null
            // map) or a wrong value type, is thrown; fields that init set before the failure keep
            // their new values.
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
        log.info("Init configuration ...");
        // The cast checks only that the value is a List, so a scalar fails here, but the element
        // maps are not checked until they are used.
        addressList = (List<Map<String, Object>>) conf.get("connection.address");
        this.esSettings = Settings.builder()
                .put("cluster.name", conf.get("cluster.name"))
                // 开启嗅探模式 ； 连接所有集群节点
                .put("client.transport.sniff", conf.getOrDefault("client.transport.sniff", true))
                .put("client.transport.ping_timeout", conf.get("client.transport.ping_timeout"))
                .build();
        this.clusterName = (String) conf.get("cluster.name");
        // An absent key gives false; a value that is not a Boolean throws ClassCastException on
        // unboxing.
        this.usePool = (boolean) conf.getOrDefault("client.pool", false);
        // Both pool sizes are required even when client.pool is false: an absent key yields null,
        // and unboxing it throws NullPointerException, which addConf turns into
        // IllegalConfException.
        this.poolInitNum = (int) conf.get("connection.pool.initNum");
        this.poolMaxNum = (int) conf.get("connection.pool.maxNum");
        // SnakeYAML builds mappings as LinkedHashMap, a HashMap subclass, so this cast succeeds
        // for a nested mapping; an absent key leaves the field null.
        this.esHadoopCfg = (HashMap<String, Object>) conf.get("es.hadoop.cfg");
        this.sparkCfg = (HashMap<String, Object>) conf.get("spark.cfg");
        this.properties.putAll(conf);
        // 添加es的参数配置
        this.properties.put("es.settings", esSettings);
        this.properties.put("connection.address", addressList);
        log.info("Init configuration end");
    }

    public static AusServiceConfiguration getInstance() {
        return instance;
    }

    public List<Map<String, Object>> getAddressList() {
        return addressList;
    }

    public String getClusterName() {
        return clusterName;
    }

    public boolean isUsePool() {
        return usePool;
    }

    public int getPoolInitNum() {
        return poolInitNum;
    }

    public int getPoolMaxNum() {
        return poolMaxNum;
    }

    public Settings getEsSettings() {
        return esSettings;
    }

    public HashMap<String, Object> getEsHadoopCfg() {
        return esHadoopCfg;
    }

    public HashMap<String, Object> getSparkCfg() {
        return sparkCfg;
    }
}
