/*
 * Runs TaskMain and PluginInfoGenerator in child JVMs built from the current java.home and
 * classpath, capturing their combined output and exit code, and checks collector metadata and
 * PropBean behaviour in process. TaskMain takes one JSON argument naming the log file, the
 * collector class, the done offset and the collector props, and prints the new offset as
 * AUS_doneOffset. PluginInfoGenerator writes plugin.info under src/main/resources in its working
 * directory; that file is then packed into a jar and read back through OperateJARUtils. The stub
 * collectors declare their props as fields, which the tools pick up.
 */
package com.galrotix.aus.datain.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrotix.aus.common.tool.OperateJARUtils;
import com.galrotix.aus.meta.plugin.model.CollectorBean;
import com.galrotix.aus.meta.plugin.model.PropBean;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import stubs.ExampleCollector;

/** TaskMain and PluginInfoGenerator run in a child JVM, as they end with System.exit. */
public class DataInPluginTest {

    /**
     * The props are declared as public static PropBean fields, and getDefaultProps returns them in
     * declaration order.
     */
    public static class I7Props extends DataCollectorProps {
        public static PropBean HOST = new PropBean("host", "127.0.0.1");
        public static PropBean PORT = new PropBean("port", "9300");
    }

    /** A collector whose props carry credentials. */
    public static class I20Collector extends ExampleCollector {
        /**
         * pwd is typed PASSWORD, and sources takes a list of source entries whose sourcePwd must
         * also stay out of the output.
         */
        private PropBean sources = new PropBean("sources", null);
        private PropBean pwd = new PropBean("pwd", null, PropBean.PropType.PASSWORD, "password");
    }

    /**
     * Holds the output of the last child run; run sets it, and the assertions after each call read
     * it.
     */
    private static String out;

    /**
     * Stderr goes into the same temp file, so out holds log lines and exception text as well;
     * waitFor blocks until the child exits, and its exit code is returned.
     */
    private static int run(File dir, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        File log = File.createTempFile("i7_out", ".txt");
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        int rc = p.waitFor();
        out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        return rc;
    }

    @Test
    public void taskMainRunsTheCollectorAndPrintsTheOffset() throws Exception {
        Path taskLog = Paths.get("/tmp/aus/i7_task.log");
        Files.deleteIfExists(taskLog);
        String name = TaskMain.class.getName();
        // The collector turns doneOffset 41 into 42, and the numeric relaionCount is printed back
        // as 1.0, read as a floating-point number.
        assertEquals(0, run(new File("."), name, "{\"logFilePath\":\"i7_task.log\",\"clazzName\":\"stubs.ExampleCollector\","
                + "\"doneOffset\":\"41\",\"message\":\"i7_hi\",\"sourceTableRelation\":{\"relaionCount\":1,\"relation\":[]}}"));
        assertTrue(out, out.contains("collected i7_hi {\"relaionCount\":1.0,\"relation\":[]}"));
        assertTrue(out, out.contains("AUS_doneOffset=42"));
        assertTrue(new String(Files.readAllBytes(taskLog), StandardCharsets.UTF_8).contains("End. AUS_doneOffset=42"));

        // Both no argument and two arguments are refused with exit code 255, so exactly one
        // argument is needed.
        assertEquals(255, run(new File("."), name));
        assertTrue(out, out.contains("Task args is illegal."));
        assertEquals(255, run(new File("."), name, "{}", "{}"));
        assertTrue(out, out.contains("Task args is illegal."));
        // Without doneOffset the run stops with the doneOffset is lost message.
        assertEquals(255, run(new File("."), name, "{\"logFilePath\":\"i7_task.log\",\"clazzName\":\"stubs.ExampleCollector\",\"message\":\"m\"}"));
        assertTrue(out, out.contains("doneOffset is lost"));
        // a prop missing from the conf is refused, not read as the text "null"
        assertEquals(255, run(new File("."), name, "{\"logFilePath\":\"i7_task.log\",\"clazzName\":\"stubs.ExampleCollector\",\"doneOffset\":\"1\"}"));
        assertTrue(out, out.contains("IllegalConfException") && out.contains(" message") && !out.contains("AUS_doneOffset"));
        // credentials are not printed
        assertEquals(0, run(new File("."), name, "{\"logFilePath\":\"i7_task.log\",\"clazzName\":\"" + I20Collector.class.getName()
                + "\",\"doneOffset\":\"1\",\"pwd\":\"i20_pw1\",\"sources\":[{\"sourceUsername\":\"u\",\"sourcePwd\":\"i20_pw2\"}]}"));
        // The offset 1 becomes 2 and the sources list is printed, but neither password value
        // appears.
        assertTrue(out, out.contains("AUS_doneOffset=2") && out.contains("sources:") && !out.contains("i20_pw"));
    }

    @Test
    public void pluginInfoGeneratorWritesPluginInfo() throws Exception {
        // The generator writes into its working directory, so each run gets a temp directory that
        // already holds src/main/resources.
        Path dir = Files.createTempDirectory("i7_plugin");
        Path info = Files.createDirectories(dir.resolve("src/main/resources")).resolve("plugin.info");
        String name = PluginInfoGenerator.class.getName();
        assertEquals(0, run(dir.toFile(), name, "i7_plugin", "i7 demo", "i7_dev", "1.0", ExampleCollector.class.getName()));
        String json = new String(Files.readAllBytes(info), StandardCharsets.UTF_8);
        // The expected JSON shows that a prop with a null value leaves out the value key, as
        // sourceTableRelation does.
        assertEquals("{\"pluginName\":\"i7_plugin\",\"collectors\":[{\"collectorName\":\"ExampleCollector\",\"clazzName\":\"stubs.ExampleCollector\","
                + "\"props\":[{\"key\":\"message\",\"value\":\"hello\",\"propType\":\"TEXT\",\"desc\":\"text to print\"},"
                + "{\"key\":\"sourceTableRelation\",\"propType\":\"TEXTAREA\",\"desc\":\"tables joined\"}]}],"
                + "\"description\":\"i7 demo\",\"developer\":\"i7_dev\",\"version\":\"1.0\"}", json);

        File jar = dir.resolve("i7_plugin.jar").toFile();
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            jos.putNextEntry(new JarEntry("plugin.info"));
            jos.write(Files.readAllBytes(info));
        }
        // readJARFile returns the entry's text, or null when the jar has no such entry.
        assertEquals(json, OperateJARUtils.readJARFile(jar.getPath(), "plugin.info"));
        assertEquals(null, OperateJARUtils.readJARFile(jar.getPath(), "missing.info"));

        Files.delete(info);
        // Without a collector class name the generator exits with 1 and writes no plugin.info; the
        // earlier file was deleted first so that its absence proves this.
        assertEquals(1, run(dir.toFile(), name, "i7_plugin", "i7 demo", "i7_dev", "1.0"));
        assertTrue(out, out.contains("Wrong args Exception. Right example"));
        assertTrue(!Files.exists(info));
    }

    @Test
    public void collectorPropsAndBean() throws Exception {
        ExampleCollector collector = new ExampleCollector();
        collector.setDescription("i7 demo");
        // The bean takes its name from the simple class name, its class name from the full name,
        // and its props from getSpecialProps in field order.
        CollectorBean bean = collector.getCollectBean();
        assertEquals("ExampleCollector", bean.getCollectorName());
        assertEquals("stubs.ExampleCollector", bean.getClazzName());
        assertEquals("i7 demo", bean.getDescription());
        assertEquals(collector.getSpecialProps(), bean.getProps());
        assertEquals("message", bean.getProps().get(0).getKey());
        assertEquals("hello", bean.getProps().get(0).getValue());
        assertEquals("sourceTableRelation", bean.getProps().get(1).getKey());

        List<PropBean> props = CollectorPropsUtil.getDefaultProps(I7Props.class);
        assertEquals(Arrays.asList(I7Props.HOST, I7Props.PORT), props);
        assertEquals("9300", props.get(1).getValue());
    }

    @Test
    public void propsHashByKeyAndSourcesHideThePassword() {
        PropBean typed = new PropBean("port", "1", PropBean.PropType.TEXT, "d");
        // PropBean's hash depends only on the key, so beans with the same key but a different
        // value, type or description collide, and the HashSet check shows that equals matches on
        // the key as well.
        assertEquals(typed.hashCode(), new PropBean("port", "2", PropBean.PropType.NUMBER_UNIT, null).hashCode());
        assertTrue(new java.util.HashSet<>(Arrays.asList(typed)).contains(new PropBean("port", "3")));
        DataSourceBean source = new DataSourceBean();
        source.setSourcePwd("i22secret");
        // DataSourceBean.toString leaves out the password.
        assertTrue(source.toString(), !source.toString().contains("i22secret"));
    }
}
