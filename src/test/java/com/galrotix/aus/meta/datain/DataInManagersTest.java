/*
 * Runs the job, data model and plugin managers of the data-in module through create, read, update,
 * query and delete on the test cluster, and checks cron validation and the YAML bean loaders.
 * Calls expected to fail are wrapped by call into a Runnable that rethrows any exception inside a
 * RuntimeException, and expectFailure then looks for a given text in that wrapped cause, so tests
 * match on exception class names or message words. Each manager test first removes its own record
 * so a rerun starts clean, and its later asserts read what earlier steps stored, so the steps must
 * stay in order.
 */
package com.galrotix.aus.meta.datain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.DataExistException;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.meta.datain.datamodel.DataModelManager;
import com.galrotix.aus.meta.datain.job.JobManager;
import com.galrotix.aus.meta.datain.model.DataModelBean;
import com.galrotix.aus.meta.datain.model.DataSourceBean;
import com.galrotix.aus.meta.datain.model.JobBean;
import com.galrotix.aus.meta.plugin.PluginManager;
import com.galrotix.aus.meta.plugin.model.PluginBean;
import com.galrotix.aus.meta.plugin.model.PropBean;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import stubs.ExampleCollector;

public class DataInManagersTest extends EsTestBase {

    /**
     * Passes only when call throws a RuntimeException whose cause's toString contains text; the
     * assert message carries that toString to show what was thrown instead. Only RuntimeException
     * is caught, so manager calls go through call first.
     */
    private static void expectFailure(String text, Runnable call) {
        try {
            call.run();
            fail("no failure, expected " + text);
        } catch (RuntimeException e) {
            assertTrue(e.getCause().toString(), e.getCause().toString().contains(text));
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so manager calls that declare them
     * can be written as lambdas.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Catches Exception, checked or unchecked alike, and wraps it once in a RuntimeException, so
     * the original exception always sits at getCause where expectFailure looks.
     */
    private static Runnable call(Call c) {
        return () -> {
            try {
                c.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Builds a query with one equality filter on the given field; it is used below with the
     * jobName and modelName keys.
     */
    private static MetaQueryBean byPlugin(String key, String value) {
        MetaQueryBean q = new MetaQueryBean();
        q.addFilter(key, MetaQueryBean.Operator.EQ, value);
        return q;
    }

    @Test
    public void jobManagerJobs() throws Exception {
        JobManager jobs = JobManager.instance;
        // Clears a job left by an earlier run; the result is ignored.
        jobs.delete("admin", "i7_job");
        // A five-field cron expression is accepted, while text that is no expression gives false
        // instead of an exception.
        assertEquals(true, jobs.cronValidate("admin", "0 30 8 * *").getResult());
        assertEquals(false, jobs.cronValidate("admin", "i7 rubbish").getResult());

        JobBean job = new JobBean("i7_job");
        job.setPluginName("i7_jobplugin");
        job.setJarName("i7.jar");
        job.setCollectorName("ExampleCollector");
        job.setClazzName(ExampleCollector.class.getName());
        job.setStartTriggerTime("2026-01-01 00:00:00");
        job.setDoneOffset("0");
        job.setSpecialProps(new ArrayList<>(Arrays.asList(new PropBean("message", "hi"))));
        jobs.create("admin", job);
        // Creating the same name a second time fails with DataExistException.
        expectFailure("DataExistException", call(() -> jobs.create("admin", job)));
        assertEquals("i7.jar", jobs.get("admin", "i7_job").getJarName());

        job.setRunStatus(JobBean.JobRunStatus.RUNNING);
        job.setDoneOffset("7");
        // update writes the changed run status and offset to the stored job, and the read-back
        // checks the offset.
        jobs.update(job);
        assertEquals("7", jobs.get("admin", "i7_job").getDoneOffset());
        assertEquals(Collections.singletonList("i7_job"), jobs.getJobNamesByPluginName("i7_jobplugin"));
        List<JobBean> byPlugin = jobs.getJobsByPluginName("i7_jobplugin");
        assertEquals(1, byPlugin.size());
        assertEquals(JobBean.JobRunStatus.RUNNING, byPlugin.get(0).getRunStatus());
        // The by-plugin list leaves jarName unset, while query on jobName below returns the full
        // record with its special props.
        assertNull(byPlugin.get(0).getJarName());
        assertEquals("hi", jobs.query(byPlugin("jobName", "i7_job")).get(0).getSpecialProps().get(0).getValue());

        // After delete, get returns null and the plugin lookup is empty.
        assertEquals(0, jobs.delete("admin", "i7_job").getCode());
        assertNull(jobs.get("admin", "i7_job"));
        assertTrue(jobs.getJobNamesByPluginName("i7_jobplugin").isEmpty());
        // A job without a name is refused with a message naming jobName, and updating the deleted
        // job is refused as not existing, so update does not recreate it.
        expectFailure("jobName", call(() -> jobs.update(new JobBean())));
        expectFailure("DataNotExist", call(() -> jobs.update(job)));
        // ausmeta is the installer's (never deleted here): initDB reads the file and is refused
        expectFailure("DataOperationException", call(() -> jobs.initDB("conf/ausmeta.json")));
    }

    @Test
    public void dataModelManagerJobs() throws Exception {
        DataModelManager models = DataModelManager.instance;
        models.delete("admin", "i7_model");
        // The six-field form with a question mark is accepted here.
        assertEquals(true, models.cronValidate("admin", "0 0 12 * * ?").getResult());
        assertEquals(false, models.cronValidate("admin", "i7 rubbish").getResult());

        DataModelBean model = new DataModelBean("i7_model");
        model.setPluginName("i7_modelplugin");
        model.setStartTriggerTime("2026-01-01 00:00:00");
        model.setDoneOffset("0");
        model.setDataModelSQL("select 1");
        models.create("admin", model);
        // The bean survives a round trip through toJSON and fromJson with its name intact.
        assertEquals("i7_model", DataModelBean.fromJson(model.toJSON()).getModelName());

        model.setSchStatus(DataModelBean.DataModelSchStatus.ON);
        models.update(model);
        assertEquals(DataModelBean.DataModelSchStatus.ON, models.get("admin", "i7_model").getSchStatus());
        assertEquals(Collections.singletonList("i7_model"), models.getDataModelNamesByPluginName("i7_modelplugin"));
        List<DataModelBean> byPlugin = models.getDataModelsByPluginName("i7_modelplugin");
        assertEquals("i7_model", byPlugin.get(0).getModelName());
        assertEquals(DataModelBean.DataModelSchStatus.ON, byPlugin.get(0).getSchStatus());
        // As with jobs, the by-plugin list leaves out the SQL, which the query by modelName below
        // still returns.
        assertNull(byPlugin.get(0).getDataModelSQL());
        assertEquals("select 1", models.query(byPlugin("modelName", "i7_model")).get(0).getDataModelSQL());

        assertEquals(0, models.delete("admin", "i7_model").getCode());
        // A second delete of the same name gives a non-zero code instead of throwing.
        assertFalse(models.delete("admin", "i7_model").getCode() == 0);
        assertTrue(models.getDataModelsByPluginName("i7_modelplugin").isEmpty());
        expectFailure("modelName", call(() -> models.update(new DataModelBean())));
        // As with jobs, initDB on the installer's file is refused with DataOperationException.
        expectFailure("DataOperationException", call(() -> models.initDB("conf/ausmeta.json")));
    }

    @Test
    public void pluginManagerJobs() throws Exception {
        PluginManager plugins = PluginManager.instance;
        // Clears a plugin left by an earlier run; when none exists deleteAndGet throws
        // AusException, which is swallowed here.
        try {
            plugins.deleteAndGet("i7_plugin");
        } catch (AusException e) {
            // not there
        }
        PluginBean plugin = new PluginBean("i7_plugin");
        plugin.setJarName("i7_plugin.jar");
        // The collector description comes from the stub collector, so the stored collector's class
        // name is that stub's.
        plugin.addCollector(new ExampleCollector().getCollectBean());
        plugins.create(plugin);
        expectFailure("DataExistException", call(() -> plugins.create(plugin)));

        plugin.setVersion("2.0");
        // update keeps the same name, and only the version change is checked afterwards.
        plugins.update(plugin);
        assertEquals("2.0", plugins.get("admin", "i7_plugin").getVersion());

        // deleteAndGet returns the record as it was before removal, so its jar name and collectors
        // can still be read.
        PluginBean old = plugins.deleteAndGet("i7_plugin");
        assertEquals("i7_plugin.jar", old.getJarName());
        assertEquals("stubs.ExampleCollector", old.getCollectorByName("ExampleCollector").getClazzName());
        assertNull(plugins.get("admin", "i7_plugin"));
        expectFailure("DataNotExist", call(() -> plugins.deleteAndGet("i7_plugin")));
        expectFailure("DataNotExist", call(() -> plugins.update(plugin)));

        // init's "inner-file" plugin has no jarName, so CREATE validation refuses it before the
        // privilege check, and nothing is written
        expectFailure("jarName can't be null", call(() -> plugins.init("admin", "i7_plugin")));
        assertNull(plugins.get("admin", "inner-file"));
    }

    @Test
    public void cronFormsAndBeansFromFiles() throws Exception {
        // Both managers accept the question-mark day form, and a seventh field after the
        // seconds-to-weekday six.
        for (String cron : Arrays.asList("0 0 12 ? * MON", "0 0 12 * * ? 2030")) {
            assertEquals(cron, true, JobManager.instance.cronValidate("admin", cron).getResult());
            assertEquals(cron, true, DataModelManager.instance.cronValidate("admin", cron).getResult());
        }
        Path yml = Files.createTempFile("i22", ".yml");
        // specialProps is given as a YAML map; the asserts show its entries become props in the
        // map's order with string values, port first as 3306 and ssl second as true.
        Files.write(yml, "jobName: j\nmodelName: m\nspecialProps: {port: 3306, ssl: true}\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("3306", JobBean.getJobBeanFile(yml.toString()).getSpecialProps().get(0).getValue());
        assertEquals("true", DataModelBean.getDataModelBeanFile(yml.toString()).getSpecialProps().get(1).getValue());

        // without specialProps: flat and the prop updates work on the missing list
        Files.write(yml, "jobName: j\nmodelName: m\n".getBytes(StandardCharsets.UTF_8));
        JobBean job = JobBean.getJobBeanFile(yml.toString());
        assertEquals("j", job.flat().get("jobName"));
        // Setting the same key through both update methods leaves the later value, 2, as the
        // checks on flat and on the first prop show.
        job.updateSpecialProps(Collections.singletonMap("a", "1"));
        job.updateSpecialProp("a", "2");
        // flat puts special props in the same map as the bean's own fields such as jobName.
        assertEquals("2", job.flat().get("a"));
        DataModelBean model = DataModelBean.getDataModelBeanFile(yml.toString());
        model.updateSpecialProps(Collections.singletonMap("a", "1"));
        model.updateSpecialProp("a", "2");
        assertEquals("2", model.getSpecialProps().get(0).getValue());
        // The temp file is removed once both beans are read; the model object stays in use below.
        Files.delete(yml);

        // The source carries a password, which toString must not reveal.
        model.setSources(Arrays.asList(new DataSourceBean("s", "mysql", "jdbc:h2:mem:x", "u", "i22secret", "db", null)));
        assertFalse(model.toString(), model.toString().contains("i22secret"));
    }
}
