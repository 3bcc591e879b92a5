/*
 * Tests the configuration classes: the singletons loaded from the conf directory, a YAML map
 * written to a file and read back with addConf, and plain maps and whole configurations merged
 * into one another. The second test works on new instances and a temporary file, so the singletons
 * that other tests use are left untouched.
 */
package com.galrotix.aus.common.configuration;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {
    /**
     * TemporaryFolder makes a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsConfDirectory() throws Exception {
        AusMetaConfiguration meta = AusMetaConfiguration.getInstance();
        assertEquals("aus-cluster", meta.get("cluster.name"));
        // The Elasticsearch Settings held under es.settings carry the same cluster name as the
        // plain key.
        assertEquals("aus-cluster", ((Settings) meta.get("es.settings")).get("cluster.name"));
        // the typed fields hold what the constructor loaded from conf/aus_service.yml
        AusServiceConfiguration svc = AusServiceConfiguration.getInstance();
        assertEquals("aus-cluster", svc.getClusterName());
        assertEquals(1, svc.getPoolInitNum());
        assertEquals("5s", svc.getEsSettings().get("client.transport.ping_timeout"));
        assertEquals("conf", ConfigurationUtils.getPath("conf"));
        // readSmallFile returns the whole file as one string; the check depends on the YAML "key:
        // value" line form.
        String yml = ConfigurationUtils.readSmallFile(ConfigurationUtils.getConfPath("aus_meta.yml").getPath());
        assertTrue(yml.contains("cluster.name: aus-cluster\n"));
    }

    @Test
    public void addsAndSavesConf() throws Exception {
        AusServiceConfiguration conf = new AusServiceConfiguration();
        Map<String, Object> yml = new LinkedHashMap<>();
        yml.put("cluster.name", "i3-other");
        yml.put("client.pool", true);
        yml.put("client.transport.ping_timeout", "3s");
        yml.put("connection.pool.initNum", 2);
        yml.put("connection.pool.maxNum", 3);
        // The addresses are copied from a new default configuration, so the saved file keeps the
        // default addresses.
        yml.put("connection.address", conf.getAddressList());
        yml.put("spark.cfg", new LinkedHashMap<>(Collections.singletonMap("spark.master", "local")));
        String file = tmp.newFile("i3.yml").getPath();
        Configuration.saveConfToFile(yml, file);
        assertTrue(ConfigurationUtils.readSmallFile(file).contains("cluster.name: i3-other\n"));

        // addConf with a path loads that file; afterwards the typed getters and the Elasticsearch
        // settings both reflect it, for example cluster.name i3-other.
        conf.addConf(file);
        assertEquals("i3-other", conf.getClusterName());
        assertTrue(conf.isUsePool());
        assertEquals(3, conf.getPoolMaxNum());
        assertEquals("local", conf.getSparkCfg().get("spark.master"));
        assertEquals("i3-other", conf.getEsSettings().get("cluster.name"));
        AusMetaConfiguration fromFile = new AusMetaConfiguration();
        fromFile.addConf(file);
        assertEquals("i3-other", ((Settings) fromFile.get("es.settings")).get("cluster.name"));

        HashMap<String, Object> extra = new HashMap<>();
        extra.put("i3.key", "v");
        conf.addConf(extra);
        // get with a default returns the default only when the key is absent, as i3.none is.
        assertEquals("v", conf.get("i3.key", "d"));
        assertEquals("d", conf.get("i3.none", "d"));
        AusMetaConfiguration meta = new AusMetaConfiguration();
        // Adding one configuration to another copies its keys across, both those from the file and
        // those from the extra map.
        meta.addConf(conf);
        assertEquals("v", meta.get("i3.key"));
        assertEquals("i3-other", meta.get("cluster.name"));
    }
}
