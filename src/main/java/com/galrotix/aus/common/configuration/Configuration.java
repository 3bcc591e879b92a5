/*
 * Base for configuration classes that keep their settings in one string-keyed map. The no-argument
 * constructor always calls the subclass's loadDefault and the boolean one does so on request;
 * because this happens inside the base constructor, it runs before the subclass's instance field
 * initializers. Later addConf calls merge more entries, with each later source overwriting equal
 * keys. defaultConf finds and parses a YAML file from the classpath or a few conf directories, and
 * saveConfToFile writes a map back as block-style YAML.
 */
package com.galrotix.aus.common.configuration;

import com.galrotix.aus.common.exception.IllegalConfException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * 基础配置类，所有配置类的抽象类
 * @see AusMetaConfiguration
 * @see AusServiceConfiguration
 *
 */
public abstract class Configuration {

    private static final Logger log = LoggerFactory.getLogger(Configuration.class);

    /**
     * A HashMap, so get returns null both for an absent key and for a key stored with a null
     * value.
     */
    protected Map<String, Object> properties;

    /**
     * 构造默认配置
     * @throws IllegalConfException
     */
    public Configuration() throws IllegalConfException {
        // 初始化属性
        this.properties = new HashMap<>();
        // 加载默认配置文件
        this.loadDefault();
    }

    /**
     * 根据参数选择是否加载默认配置
     * @param loadDefault
     */
    public Configuration(boolean loadDefault) {
        // 初始化属性
        this.properties = new HashMap<>();
        // Unlike the no-argument constructor, this one prints and swallows a loadDefault failure,
        // leaving an empty or partly filled map.
        if (loadDefault) {
            try {
                this.loadDefault();
            } catch (IllegalConfException e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void loadDefault() throws IllegalConfException;

    /**
     * 加载配置文件 filePath
     *
     * @param filePath
     */
    public abstract void addConf(String filePath);

    /**
     * 根据HashMap进行配置
     * @param props
     */
    public void addConf(HashMap<String, Object> props) {
        this.properties.putAll(props);
    }

    /**
     * 根据 @see Configuration 类对象进行配置
     * @param conf
     */
    public void addConf(Configuration conf) {
        // Copies the other object's current entries; keys added to it later are not seen here,
        // though the values themselves are shared.
        this.properties.putAll(conf.getProperties());
    }

    /**
     * 读取指定路径的配置文件
     *
     * @param fileName
     * @return
     */
    public static Map<String, Object> defaultConf(String fileName) throws IOException {
        // 从不同的位置获取配置文件
        try (InputStream input = AusServiceConfiguration.class.getResourceAsStream("/" + fileName)) {
            Yaml yaml = new Yaml();
            return yaml.load(input);
        } catch (Exception e) {
            log.info("default config file /" + fileName + " is not found");
        }
        /**
         * 如果没有放在classpath目录下，则到工作目录下找
         */
        // 方案一：
        String path = null;
        // The first regular file wins, tried in order: the working directory, conf/, then conf/
        // one to four levels up; for example, run from bin/ it finds ../conf/aus_meta.yml.
        if (new File(fileName).isFile())
            path = fileName;
        // 方案二
        else if (new File("conf/" + fileName).isFile())
            path = "conf/" + fileName;
        else if (new File("../conf/" + fileName).isFile())
            path = "../conf/" + fileName;
        else if (new File("../../conf/" + fileName).isFile())
            path = "../../conf/" + fileName;
        else if (new File("../../../conf/" + fileName).isFile())
            path = "../../../conf/" + fileName;
        else if (new File("../../../../conf/" + fileName).isFile())
            path = "../../../../conf/" + fileName;
        // FileNotFoundException is an IOException, so the subclasses' loadDefault catch turns this
        // into IllegalConfException.
        if (path == null)
            throw new FileNotFoundException("File not found - " + fileName);
        Yaml yaml = new Yaml();
        try (InputStream input = new FileInputStream(path)) {
            return yaml.load(input);
        }
    }

    /**
     * 自定义获取参数
     *
     * @param key
     * @return
     */
    public Object get(String key) {
        return this.properties.get(key);
    }

    public Object get(String key, Object defaultValue) {
        // An absent key and a null-valued key both yield defaultValue.
        return this.properties.get(key)==null?defaultValue:this.properties.get(key);
    }

    /**
     * 保存yaml到文件
     * @param props
     * @param fileName
     */
    public static void saveConfToFile(Map<String, Object> props, String fileName) {
        DumperOptions options = new DumperOptions();
        // BLOCK style writes nested maps and lists as indented lines rather than inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(options);

        try (BufferedWriter writer =
                     Files.newBufferedWriter(Paths.get(fileName), Charset.forName("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            yaml.dump(props, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Map<String, Object> getProperties() {
        // Returns the live map, so a caller's changes alter this configuration.
        return properties;
    }


}
