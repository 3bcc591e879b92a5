/*
 * Manages data-source definitions for an MPP query engine reached over JDBC. Creating or changing
 * one writes a connector properties file, runs a shell script to install it, stores the bean
 * through the MetaManager base and then runs a script that restarts the engine. A parallel test
 * path uses its own directory and scripts, restarts a test engine instance and lists tables
 * through a short-lived JDBC pool to check the catalog. Schema information is read from JDBC
 * column metadata, nested into schema, table and column maps, and stored as JSON that detail later
 * filters and pages. Every script call waits at most MAX_WAIT_SECOND and counts as successful only
 * if a marker line appears in its standard output.
 */
package com.galrotix.aus.meta.datasource;

import com.google.gson.Gson;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.DeleteResultBean;
import com.galrotix.aus.common.model.MetaQueryBean;
import com.galrotix.aus.common.model.OperationType;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.common.tool.ClusterStatusUtil;
import com.galrotix.aus.common.tool.Interconversion;
import com.galrotix.aus.common.tool.SMS4KeyUtil;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.datasource.model.DataSourceBean;
import com.galrotix.aus.meta.datasource.model.DataSourceFileBean;
import com.galrotix.aus.meta.datasource.model.DataSourceNumBean;
import com.galrotix.aus.meta.datasource.model.ResultSetFormat;
import com.galrotix.aus.meta.privilege.PrivilegeValidation;
import com.galrotix.aus.meta.privilege.PrivilegeValidationProxy;
import com.galrotix.ausmpp.jdbc.AusMppDriver;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata manager typed to DataSourceBean; callers reach it only through the DataSourceI proxy
 * built in newInstance, never as this class directly.
 */
public class DataSource extends MetaManager<DataSourceBean> implements DataSourceI {

    private static final Logger log = LoggerFactory.getLogger(DataSource.class);
    /**
     * Upper bound in seconds for each external script; on timeout the process is killed forcibly
     * and the operation fails.
     */
    public static final int MAX_WAIT_SECOND = 240;
    /**
     * Key for a table's name in each per-table map built by enrichMapFromColumn and read back in
     * detail.
     */
    final static String TABLE_NAME = "tableName";
    /**
     * Key for the column-name-to-type map inside each per-table map.
     */
    final static String COLUMNS = "columns";

    /**
     * Shared Gson instance that serializes the schema module and parses formatted query results;
     * Gson instances are thread-safe.
     */
    static Gson gson = new Gson();

    /**
     * Private, so newInstance is the only place a manager is created and every instance ends up
     * behind the privilege proxy.
     */
    private DataSource() {
        super(ResourceType.DATASOURCE, DataSourceBean.class);
    }

    /**
     * Proxy built once when the class loads and handed out by getInstance; newInstance can still
     * build further, independent proxies.
     */
    public static DataSourceI instance = newInstance();

    public static DataSourceI getInstance() {
        return instance;
    }

    /**
     * Wraps a fresh manager in a JDK dynamic proxy that implements only DataSourceI, so every
     * interface call passes through PrivilegeValidationProxy first; casting the result to
     * DataSource would fail.
     */
    public static DataSourceI newInstance() {
        DataSource manager = new DataSource();
        return (DataSourceI) Proxy.newProxyInstance(
                manager.getClass().getClassLoader(),
                new Class[]{DataSourceI.class},
                new PrivilegeValidationProxy<>(manager));
    }

    /**
     * Checks the QUERY system privilege, then clears createTime and schemaModule on every listed
     * bean, so the list never carries the schema JSON; detail is the call that returns it.
     */
    @Override
    public List<DataSourceBean> list(String operator) throws AusException {
        try {
            PrivilegeValidation.validSystemPrivilege(operator, ResourceType.DATASOURCE, OperationType.QUERY);
            List<DataSourceBean> listDataSB = super.list(operator);
            for (DataSourceBean dataSourceBean : listDataSB) {
                dataSourceBean.setCreateTime(null);
                dataSourceBean.setSchemaModule(null);
            }
            return listDataSB;
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }

    /**
     * 创建数据源
     * 1、修改配置文件 2、执行命令生效属性
     *
     * @param dataSourceBean 数据源配置信息
     * @throws AusException 所有异常均封装为AusException
     */
    @Override
    public void create(String operator, DataSourceBean dataSourceBean) throws AusException {
        try {
            PrivilegeValidation.validSystemPrivilege(operator, ResourceType.DATASOURCE, OperationType.CREATE);
            // Uniqueness is checked by scanning every stored bean for an exact, case-sensitive
            // name match.
            List<DataSourceBean> listDataSB = query(operator, new MetaQueryBean());
            for (DataSourceBean dataSourceBeanExisted : listDataSB) {
                if (dataSourceBeanExisted.getDataSourceName().equals(dataSourceBean.getDataSourceName())) {
                    throw new AusException(ErrorCode.DATA_EXIST_EXCEPTION,dataSourceBean.getDataSourceName());
                }
            }
            // The properties file is written and installed before the record is stored, so a
            // failed install leaves no metadata row; the restart runs last, so if it fails the
            // record already exists.
            copyProperties(dataSourceBean, false);
            super.create(operator, dataSourceBean);
            restart(operator);
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }

    /**
     * 生成配置文件并执行脚本assign生效
     *
     * @param dataSourceBean 数据源的配置信息
     * @throws IOException                         文件流异常
     * @throws UnsupportedEncodingException        编码异常
     * @throws FileNotFoundException               找不到配置文件
     * @throws InterruptedException                线程执行异常
     * @throws AusException                        自定义AusMPP执行异常
     */
    private void copyProperties(DataSourceBean dataSourceBean, boolean test) throws IOException, UnsupportedEncodingException, FileNotFoundException, InterruptedException, AusException {
        // Test runs write to a separate directory. fileInDirectory rejects names that resolve
        // outside it; for example the name ../x becomes /tmp/x.properties after canonicalization,
        // which is not under the directory.
        File propertiesFile = fileInDirectory(test ? "/tmp/ausmpp_test/" : "/tmp/ausmpp/", dataSourceBean.getDataSourceName() + ".properties",
                ErrorCode.DATASOURCE_ASSIGN_EXCEPTION, dataSourceBean.getDataSourceName());

        // 检查目录是否存在，如果不存在则创建目录
        if (!propertiesFile.getParentFile().exists()) {
            propertiesFile.getParentFile().mkdirs();
        }
        // OutputStreamWriter默认的编码方式是操作系统的默认编码，否则会导致writeString写入的内容全是乱码
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(propertiesFile, true), "UTF-8")) {
            // The connector line comes first and takes its value from the data source type.
            fw.write("connector.name=" + dataSourceBean.getDataSourceType() +"\n");
            Map<String, String> connectionConfig = dataSourceBean.getConnectionConfig();
            for (Map.Entry<String, String> entry : connectionConfig.entrySet()) {
                // Entries with an empty value are skipped entirely; a null value would throw here
                // and surface as an AusException.
                if(entry.getValue().isEmpty()){
                    continue;
                }
                // Every occurrence of the substring ausmpp in the key is replaced before the key
                // is compared or written.
                String key = entry.getKey().replaceAll("ausmpp", "presto");
                // If the rewritten key is HDFS authentication and its trimmed value is KERBEROS in
                // any case, two extra lines are written first: impersonation off and a keytab path
                // named after the data source.
                if (key.equals("hive.hdfs.authentication.type") && entry.getValue().trim().equalsIgnoreCase("KERBEROS")) {
                    fw.write("hive.hdfs.impersonation.enabled=false\n");
                    fw.write("hive.hdfs.presto.keytab=/opt/XDataAus/deps/ausmpp/etc/catalog/" + dataSourceBean.getDataSourceName() + ".keytab\n");
                }
                // Keys without a dot are tested on the original key and get a prefix, so url is
                // written as connection-url, while a dotted key such as hive.metastore.uri is
                // written unchanged.
                if (!entry.getKey().contains(".") ){
                    key = "connection-" + key;
                }
                fw.write(key + "=" + entry.getValue() + "\n");
            }
        }
        // The script is chosen by the test flag, and the data source name is appended as its
        // argument; Runtime.exec(String) splits the command line on whitespace.
        String sh = test ? "sh /opt/XDataAus/bin/dataSourceAssign-test.sh " : "sh /opt/XDataAus/bin/dataSourceAssign.sh ";
        Process exec = Runtime.getRuntime().exec(sh + dataSourceBean.getDataSourceName());
        // waitFor returns false on timeout; standard output is read only after the process has
        // exited.
        if (exec.waitFor(MAX_WAIT_SECOND, TimeUnit.SECONDS)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            String tmp;
            boolean suc = false;
            try {
                while ((tmp = br.readLine()) != null) {
                    // Success needs at least one output line that contains the marker, anywhere in
                    // the output; without one the assign fails.
                    if (tmp.contains("Assign SUCCESS")) {
                        suc = true;
                    }
                }
                if(!suc){
                    throw new AusException(ErrorCode.DATASOURCE_ASSIGN_EXCEPTION, dataSourceBean.getDataSourceName());
                }
            } finally {
                br.close();
            }

        } else {
            exec.destroyForcibly();
            throw new AusException(ErrorCode.DATASOURCE_ASSIGN_EXCEPTION, dataSourceBean.getDataSourceName());
        }
    }

    /**
     * 在指定目录下定位文件，文件必须位于该目录之内
     */
    private static File fileInDirectory(String directory, String fileName, ErrorCode errorCode, String errorArg) throws IOException, AusException {
        // Both paths are canonicalized, which resolves .. segments and symlinks, and
        // Path.startsWith compares whole name elements, so /tmp/ausmpp2/x does not count as inside
        // /tmp/ausmpp. The file returned is the original, non-canonical one.
        File base = new File(directory);
        File file = new File(base, fileName);
        if (!file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())) {
            throw new AusException(errorCode, errorArg);
        }
        return file;
    }

    /**
     * 测试数据源的连接性
     * 1、生成临时配置文件 2、执行命令在后台创建数据源 3、连接数据源 4、连接失败时抛出异常
     */
    @Override
    public void testConnect(String operator, DataSourceBean dataSourceBean) throws AusException {
        // The pool is created for this call only and is closed in finally even when the check
        // fails.
        ComboPooledDataSource dataSource = null;
        try {
            // Installs a temporary catalog on the test instance and restarts that instance before
            // connecting, so the properties go live before getTables runs.
            copyProperties(dataSourceBean, true);
            restartTest(operator);
            dataSource = ausmppTestDataSource();
            try (Connection connection = dataSource.getConnection();
                 ResultSet rs = connection.getMetaData().getTables(dataSourceBean.getDataSourceName(), null, null, new String[]{"TABLE"})) {
                ResultSetFormat<String> formatter = new ResultSetFormat.CsvFormat();
                String csv = formatter.formatResult(rs);
                // An empty formatted result counts as a failed test, the same as any thrown error.
                if (csv.isEmpty()) {
                    throw new AusException(ErrorCode.AUSMPP_EXCEPTION);
                }
            }

        } catch (Throwable t) {
            // Every throwable is logged with its cause and replaced by a plain AUSMPP_EXCEPTION,
            // so the caller never sees the original message.
            log.error("AusMpp Connect failed - " + t.getMessage(), t);
            throw new AusException(ErrorCode.AUSMPP_EXCEPTION);
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * Reads every column of the catalog named dataSourceName from the live engine, nests them by
     * schema and table, and stores the result as JSON through super.modify on a new bean that
     * holds only the name and the module.
     */
    @Override
    public void syncSchemaInfo(String operator, String dataSourceName) throws AusException {
        ComboPooledDataSource dataSource = null;
        try {
            // LinkedHashMap keeps schemas in the order their first column row arrives.
            Map<String, List<Map<String, Object>>> module = new LinkedHashMap<>();
            dataSource = ausmppDataSource();
            // Schema, table, column and type are read from their own columns of the row, since a
            // type such as decimal(10,2) holds a comma.
            try (Connection connection = dataSource.getConnection();
                 ResultSet rs = connection.getMetaData().getColumns(dataSourceName, null, null, null)) {
                while (rs.next()) {
                    // The JDBC getColumns columns 2, 3, 4 and 6 are TABLE_SCHEM, TABLE_NAME,
                    // COLUMN_NAME and TYPE_NAME.
                    enrichMapFromColumn(rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(6), module);
                }
            }
            DataSourceBean newBean = new DataSourceBean();
            newBean.setDataSourceName(dataSourceName);
            newBean.setSchemaModule(module);
            // The module is swapped for its JSON string, the form detail parses back with
            // gson.fromJson.
            if (newBean.schemaModule != null && newBean.schemaModule instanceof Map) {
                newBean.schemaModule = gson.toJson(newBean.schemaModule);
            }
            // Any failure here, including the metadata write, is logged and reported only as
            // AUSMPP_SYNC_EXCEPTION.
            super.modify(operator, newBean);
        } catch (Throwable t) {
            log.error("AusMpp Connect failed - " + t.getMessage(), t);
            throw new AusException(ErrorCode.AUSMPP_SYNC_EXCEPTION);
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * Adds one column under its schema's list of table maps. A new table entry starts whenever the
     * table differs from the last entry in that list, so grouping relies on each table's rows
     * arriving together. Rows (s,t1,a), (s,t1,b), (s,t2,c) give two entries, t1 with a and b and
     * t2 with c. Rows (s,t1,a), (s,t2,b), (s,t1,c) give three entries, with t1 twice.
     */
    private static void enrichMapFromColumn(String schema, String table, String column, String type, Map<String, List<Map<String, Object>>> map) {
        if (!map.containsKey(schema)) {
            map.put(schema, new ArrayList<>());
        }
        List<Map<String, Object>> list = map.get(schema);
        if (list.isEmpty() || !table.equals(list.get(list.size() - 1).get(TABLE_NAME))) {
            LinkedHashMap<String, Object> newMap = new LinkedHashMap<>();
            newMap.put(TABLE_NAME, table);
            newMap.put(COLUMNS, new LinkedHashMap<>());
            list.add(newMap);
        }
        ((Map) list.get(list.size() - 1).get(COLUMNS)).put(column, type);
    }

    /**
     * 删除数据源的逻辑是
     * 1、校验操作人的权限 2、执行命令在后台删除数据源 3、删除数据源表信息 4、返回删除的数量
     */
    @Override
    public DeleteResultBean delete(String operator, String... dataSourceNames) throws AusException {
        try {
            // The privilege is checked once, then every name is checked in turn: it must exist and
            // be owned by the operator.
            PrivilegeValidation.validSystemPrivilege(operator, ResourceType.DATASOURCE, OperationType.DELETE);
            for (String dataSourceName : dataSourceNames) {
                DataSourceBean dataSourceBean = super.get(operator, dataSourceName);
                if(dataSourceBean == null){
                    throw new AusException(ErrorCode.DATA_NOT_EXIST_EXCEPTION, dataSourceName);
                }
                if (!dataSourceBean.getOwner().equals(operator)) {
                    throw new AusException(ErrorCode.SYSPRIVILEGE_EXCEPTION, operator, OperationType.DELETE.value);
                }
                // The uninstall script runs for each name before any metadata is removed. If a
                // later name fails, earlier names are already uninstalled while all their rows
                // remain, because super.delete runs only after the loop.
                Process exec = Runtime.getRuntime().exec("sh /opt/XDataAus/bin/dataSourceUninstall.sh " + dataSourceName);
                if (exec.waitFor(MAX_WAIT_SECOND, TimeUnit.SECONDS)) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
                    boolean suc = false;
                    String tmp;
                    try {
                        while ((tmp = br.readLine()) != null) {
                            if (tmp.contains("Uninstall SUCCESS")) {
                                suc = true;
                            }
                        }
                        if(!suc){
                            throw new AusException(ErrorCode.DATASOURCE_UNINSTALL_EXCEPTION, dataSourceName);
                        }
                    } finally {
                        br.close();
                    }
                } else {
                    exec.destroyForcibly();
                    throw new AusException(ErrorCode.DATASOURCE_UNINSTALL_EXCEPTION, dataSourceName);
                }
            }
            // The base class removes the rows and builds the count result for all names together.
            return super.delete(operator, dataSourceNames);
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }

    /**
     * Needs MODIFY privilege and an existing bean, then follows the same order as create: rewrite
     * and install the properties file, store the bean, restart the engine. There is no
     * name-uniqueness scan.
     */
    @Override
    public void modifyDataSource(String operator, DataSourceBean dataSourceBean) throws AusException {
        try {
            PrivilegeValidation.validSystemPrivilege(operator, ResourceType.DATASOURCE, OperationType.MODIFY);
            DataSourceBean existed = super.get(operator, dataSourceBean.getDataSourceName());
            if(existed == null){
                throw new AusException(ErrorCode.DATA_NOT_EXIST_EXCEPTION, dataSourceBean.getDataSourceName());
            }
            copyProperties(dataSourceBean, false);
            super.modify(operator, dataSourceBean);
            restart(operator);
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }

    /**
     * Pages the stored schema module in place. Tables whose names fail the filter are dropped. The
     * tables left are numbered in order across all schemas, and only those with an index in the
     * range from offset up to offset plus num are kept; schemas left empty are removed. With
     * offset 2, num 2 and tables t0 to t4, only t2 and t3 remain.
     */
    @Override
    public DataSourceBean detail(String operator, String dataSourceName, Number offset, Number num, String tableNameFilter) throws AusException {
        try {
            PrivilegeValidation.validSystemPrivilege(operator, ResourceType.DATASOURCE, OperationType.QUERY);
            DataSourceBean dataSourceBean = super.get(operator, dataSourceName);
            // Gson turns a null JSON string into null, in which case the bean is returned with its
            // module unchanged.
            Map<String, List<Map<String, Object>>> schemaModules = gson.fromJson((String) dataSourceBean.getSchemaModule(), Map.class);
            // Running index over tables that passed the filter, shared across all schemas rather
            // than reset per schema.
            int s = 0;
            ArrayList<String> emptySchemas = new ArrayList<>();
            if(schemaModules == null){
                return dataSourceBean;
            }
            for (Map.Entry<String, List<Map<String, Object>>> schemaModule : schemaModules.entrySet()) {
                ArrayList<Map<String, Object>> removedTables = new ArrayList<>();
                for (Map<String, Object> map : schemaModule.getValue()) {
                    String tableName = String.valueOf(map.get(TABLE_NAME));
                    // The filter is ignored when it is empty or the text NULL in any case;
                    // otherwise String.matches needs the regex to match the whole name. Tables
                    // dropped here do not advance s.
                    if (!tableNameFilter.isEmpty() && !tableNameFilter.equalsIgnoreCase("NULL") && !tableName.matches(tableNameFilter)) {
                        removedTables.add(map);
                        continue;
                    }
                    // A table is kept only if offset <= s < offset + num; a num of zero or less
                    // keeps none.
                    if (s >= num.intValue() + offset.intValue() || s < offset.intValue()) {
                        removedTables.add(map);
                    }
                    s++;
                }
                // Removal runs after the loop over the list has finished, because removing during
                // a for-each over it would throw ConcurrentModificationException.
                for(Map<String, Object> map : removedTables){
                    schemaModule.getValue().remove(map);
                }
                if (schemaModule.getValue().isEmpty()) {
                    emptySchemas.add(schemaModule.getKey());
                }
            }
            // Empty schemas are removed after the loop for the same reason, since the entry set is
            // being iterated above.
            for(String key : emptySchemas){
                schemaModules.remove(key);
            }
            dataSourceBean.setSchemaModule(schemaModules);
            return dataSourceBean;
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }

    /**
     * Builds dashboard counts: beans with a non-null name, non-null table names from each bean's
     * toMiniModule view, and beans per data source type in the order the types are first seen.
     */
    @Override
    public DataSourceNumBean homepage(String operator) throws AusException {
        try {
            List<DataSourceBean> listDataSources = super.list(operator);
            int dataSourceNums = 0;
            int tableNums = 0;
            // AtomicInteger serves as a mutable counter held in the map, so each increment needs
            // no put back.
            Map<String, AtomicInteger> typeNum = new LinkedHashMap<>();
            DataSourceNumBean dataSourceNumBean = new DataSourceNumBean();
            for (DataSourceBean listdataSourceBean : listDataSources) {
                if (listdataSourceBean.getDataSourceName() != null) {
                    dataSourceNums++;
                }
                if (listdataSourceBean.getSchemaModule() != null) {
                    Map<String, Map<String, List<String>>> miniModules = listdataSourceBean.toMiniModule();
                    for (Map.Entry<String, Map<String, List<String>>> modulesEntry : miniModules.entrySet()) {
                        for (Map.Entry<String, List<String>> tableEntry : modulesEntry.getValue().entrySet()) {
                            for (String tableName : tableEntry.getValue()) {
                                if (tableName != null) {
                                    tableNums++;
                                }
                            }
                        }
                    }
                }
            }
            for (DataSourceBean dataSourceBean : listDataSources) {
                if (!typeNum.containsKey(dataSourceBean.getDataSourceType())) {
                    typeNum.put(dataSourceBean.getDataSourceType(), new AtomicInteger());
                }
                typeNum.get(dataSourceBean.getDataSourceType()).incrementAndGet();
            }
            // Each type becomes a map with keys dataSourceType and dataSourceTypeNum, listed in
            // first-seen order.
            List<Map<String, Object>> listDataTmp = new ArrayList<>();
            for (Map.Entry<String, AtomicInteger> entry : typeNum.entrySet()) {
                LinkedHashMap<String, Object> dataTmp = new LinkedHashMap<>();
                dataTmp.put("dataSourceType", entry.getKey());
                dataTmp.put("dataSourceTypeNum", entry.getValue().get());
                listDataTmp.add(dataTmp);
            }
            dataSourceNumBean.setData(listDataTmp);
            dataSourceNumBean.setDataSourceNum(dataSourceNums);
            dataSourceNumBean.setTableNum(tableNums);
            return dataSourceNumBean;
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }

    /**
     * Runs a query against the main engine and returns at most limit rows. The text is decoded
     * with SMS4KeyUtil before the try block, so a decode failure is not wrapped as
     * AUSMPP_EXCEPTION.
     */
    @Override
    public List<Map<String, Object>> sql(String operator, String sql, Number limit) throws AusException {
        sql = SMS4KeyUtil.decodeWithDefaultKey(sql);
        ComboPooledDataSource dataSource = null;
        try {
            dataSource = ausmppDataSource();
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(sql)) {
                ResultSetFormat<String> formatter = new ResultSetFormat.JsonFormat();
                String json = formatter.formatResult(rs);
                // The whole result is formatted and parsed before limiting. Gson yields maps with
                // numbers as Double, and with 500 rows and a limit of 100 only the first 100 are
                // kept.
                List<Map<String, Object>> list = gson.fromJson(json, List.class);
                List<Map<String, Object>> limitedRows = new ArrayList<>();
                // A limit of zero or less yields an empty list.
                for (int i = 0; i < Math.min(list.size(), limit.intValue()); i++) {
                    limitedRows.add(list.get(i));
                }
                return limitedRows;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new AusException(ErrorCode.AUSMPP_EXCEPTION);
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * Decodes the query the same way as sql, prefixes EXPLAIN and returns the plan rows formatted
     * as CSV.
     */
    @Override
    public String explain(String operator, String sql) throws AusException {
        sql = SMS4KeyUtil.decodeWithDefaultKey(sql);
        ComboPooledDataSource dataSource = null;
        try {
            dataSource = ausmppDataSource();
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("EXPLAIN " + sql)) {
                ResultSetFormat<String> formatter = new ResultSetFormat.CsvFormat();
                return formatter.formatResult(rs);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new AusException(ErrorCode.AUSMPP_EXCEPTION);
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
    }

    /**
     * Runs the engine restart script and needs the Restart SUCCESS marker in its output. Any
     * exception, including a timeout, a missing marker or an interruption, becomes
     * AUSMPP_START_EXCEPTION.
     */
    @Override
    public void restart(String operator) throws AusException {
        try {
            Process exec = Runtime.getRuntime().exec("sh /opt/XDataAus/bin/ausmppRestart.sh");
            if (exec.waitFor(MAX_WAIT_SECOND, TimeUnit.SECONDS)) {
                BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
                boolean suc = false;
                String tmp;
                try {
                    while ((tmp = br.readLine()) != null) {
                        if (tmp.contains("Restart SUCCESS")) {
                            suc = true;
                        }
                    }
                    if(!suc){
                        throw new AusException(ErrorCode.AUSMPP_START_EXCEPTION);
                    }
                } finally {
                    br.close();
                }
                // After a reported success it waits ten seconds before returning, so callers such
                // as create resume only after this pause.
                Thread.sleep(10000);
            } else {
                exec.destroyForcibly();
                throw new AusException(ErrorCode.AUSMPP_START_EXCEPTION);
            }
        } catch (Exception e) {
            throw new AusException(ErrorCode.AUSMPP_START_EXCEPTION);
        }
    }


    /**
     * Same as restart but for the test instance, with a fifteen-second pause before testConnect
     * connects to it.
     */
    @Override
    public void restartTest(String operator) throws AusException {
        try {
            Process exec = Runtime.getRuntime().exec("sh /opt/XDataAus/bin/ausmppTestRestart.sh");
            if (exec.waitFor(MAX_WAIT_SECOND, TimeUnit.SECONDS)) {
                BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
                boolean suc = false;
                String tmp;
                try {
                    while ((tmp = br.readLine()) != null) {
                        if (tmp.contains("Restart SUCCESS")) {
                            suc = true;
                        }
                    }
                    if(!suc){
                        throw new AusException(ErrorCode.AUSMPP_START_EXCEPTION);
                    }
                } finally {
                    br.close();
                }
                Thread.sleep(15000);
            } else {
                exec.destroyForcibly();
                throw new AusException(ErrorCode.AUSMPP_START_EXCEPTION);
            }
        } catch (Exception e) {
            throw new AusException(ErrorCode.AUSMPP_START_EXCEPTION);
        }
    }

    /**
     * Builds a new c3p0 pool on every call, using ausmpp.url, ausmpp.user and ausmpp.password from
     * the service configuration, each with a default. The caller owns the pool and must close it,
     * as sql, explain and syncSchemaInfo do in finally.
     */
    public static ComboPooledDataSource ausmppDataSource() throws PropertyVetoException {
        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        dataSource.setDriverClass(AusMppDriver.class.getName());
        dataSource.setJdbcUrl(String.valueOf(AusServiceConfiguration.getInstance().get("ausmpp.url", "jdbc:ausmpp://localhost:18080")));
        dataSource.setUser(String.valueOf(AusServiceConfiguration.getInstance().get("ausmpp.user", "admin")));
        dataSource.setPassword(String.valueOf(AusServiceConfiguration.getInstance().get("ausmpp.password", "")));
        return dataSource;
    }

    /**
     * Builds the test-instance pool; only the URL comes from configuration, and the user is fixed.
     */
    public static ComboPooledDataSource ausmppTestDataSource() throws PropertyVetoException{
        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        dataSource.setDriverClass(AusMppDriver.class.getName());
        dataSource.setJdbcUrl(String.valueOf(AusServiceConfiguration.getInstance().get("ausmpp_test.url", "jdbc:ausmpp://localhost:18081")));
        dataSource.setUser("admin");
        dataSource.setPassword("");
        return dataSource;
    }

    /**
     * Reports VALID or INVALID from ClusterStatusUtil.isConfigValidate.
     */
    @Override
    public String getConfigStatus() throws AusException {
        return ClusterStatusUtil.isConfigValidate()?"VALID":"INVALID";
    }

    /**
     * With no file this is plain create. Otherwise the hex payload is decoded, the file field is
     * cleared before the bean is passed on, the keytab is written inside the directory, the keytab
     * script runs, and create is called only after that script reports success.
     */
    @Override
    public void add2(String operator, DataSourceFileBean dataSourceFileBean) throws AusException {
        try {
            if(dataSourceFileBean.getFile() == null){
                create(operator, dataSourceFileBean);
            }else{
                byte[] hexToBytes = Interconversion.hexStringToByte(dataSourceFileBean.getFile());
                dataSourceFileBean.setFile(null);
                String dataSourceName = dataSourceFileBean.getDataSourceName();

                File keytabFile = fileInDirectory("/tmp/ausmpp/", dataSourceName + ".keytab",
                        ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");

                // 检查目录是否存在，如果不存在则创建目录
                if (!keytabFile.getParentFile().isDirectory()) {
                    keytabFile.getParentFile().mkdirs();
                }

                // The stream overwrites any existing keytab of the same name and is closed before
                // the script reads the file.
                try (FileOutputStream fs = new FileOutputStream(keytabFile)) {
                    fs.write(hexToBytes);
                    fs.close();

                    Process exec = Runtime.getRuntime().exec("sh /opt/XDataAus/bin/keytabAssign.sh " + dataSourceName);
                    if (exec.waitFor(MAX_WAIT_SECOND, TimeUnit.SECONDS)) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
                        boolean suc = false;
                        String tmp;
                        try {
                            while ((tmp = br.readLine()) != null) {
                                if (tmp.contains("Assign SUCCESS")) {
                                    suc = true;
                                }
                            }
                            if(!suc){
                                throw new AusException(ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");
                            }
                            // create runs inside this try, so any failure in it, such as a
                            // duplicate name or a failed restart, is caught below and rethrown as
                            // FILE_UPLOAD_EXCEPTION.
                            create(operator, dataSourceFileBean);
                        } finally {
                            br.close();
                        }

                    } else {
                        exec.destroyForcibly();
                        throw new AusException(ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");
                    }
                }catch (Exception e) {
                    throw new AusException(ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");
                }
            }
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }

    /**
     * Same keytab flow as add2 but ends in modifyDataSource; with no file it only modifies.
     */
    @Override
    public void modify2(String operator, DataSourceFileBean dataSourceFileBean) throws AusException {
        try {
            if (dataSourceFileBean.getFile() == null) {
                modifyDataSource(operator, dataSourceFileBean);
            } else {
                byte[] hexToBytes = Interconversion.hexStringToByte(dataSourceFileBean.getFile());
                dataSourceFileBean.setFile(null);
                String dataSourceName = dataSourceFileBean.getDataSourceName();

                File keytabFile = fileInDirectory("/tmp/ausmpp/", dataSourceName + ".keytab",
                        ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");

                // 检查目录是否存在，如果不存在则创建目录
                if (!keytabFile.getParentFile().isDirectory()) {
                    keytabFile.getParentFile().mkdirs();
                }

                try (FileOutputStream fs = new FileOutputStream(keytabFile)) {
                    fs.write(hexToBytes);
                    fs.close();

                    Process exec = Runtime.getRuntime().exec("sh /opt/XDataAus/bin/keytabAssign.sh " + dataSourceName);
                    if (exec.waitFor(MAX_WAIT_SECOND, TimeUnit.SECONDS)) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
                        boolean suc = false;
                        String tmp;
                        try {
                            while ((tmp = br.readLine()) != null) {
                                if (tmp.contains("Assign SUCCESS")) {
                                    suc = true;
                                }
                            }
                            if(!suc){
                                throw new AusException(ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");
                            }
                            // Failures in modifyDataSource are also caught below and reported as
                            // FILE_UPLOAD_EXCEPTION.
                            modifyDataSource(operator, dataSourceFileBean);
                        } finally {
                            br.close();
                        }

                    } else {
                        exec.destroyForcibly();
                        throw new AusException(ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");
                    }
                } catch (Exception e) {
                    throw new AusException(ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");
                }
            }
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }

    /**
     * Test variant of the keytab flow: the path is built by string concatenation, the name must
     * match \w* (letters, digits and underscore, empty allowed), the test keytab script runs, and
     * testConnect checks the connection.
     */
    @Override
    public void testConnect2(String operator, DataSourceFileBean dataSourceFileBean) throws AusException {
        try {
            if (dataSourceFileBean.getFile() == null) {
                testConnect(operator, dataSourceFileBean);
            } else {
                byte[] hexToBytes = Interconversion.hexStringToByte(dataSourceFileBean.getFile());
                dataSourceFileBean.setFile(null);
                String dataSourceName = dataSourceFileBean.getDataSourceName();

                String keytabPath = "/tmp/ausmpp/" + dataSourceName + ".keytab";
                File keytabFile = new File(keytabPath);

                // 检查目录是否存在，如果不存在则创建目录
                if (!keytabFile.getParentFile().isDirectory()) {
                    keytabFile.getParentFile().mkdirs();
                }
                // 数据源名只允许字母、数字和下划线
                if (!dataSourceName.matches("\\w*")) {
                    throw new AusException(ErrorCode.DATASOURCE_ASSIGN_EXCEPTION, dataSourceName);
                }
                try (FileOutputStream fs = new FileOutputStream(keytabFile)) {
                    fs.write(hexToBytes);
                    fs.close();

                    Process exec = Runtime.getRuntime().exec("sh /opt/XDataAus/bin/keytabAssign-test.sh " + dataSourceName);
                    if (exec.waitFor(MAX_WAIT_SECOND, TimeUnit.SECONDS)) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(exec.getInputStream()));
                        boolean suc = false;
                        String tmp;
                        try {
                            while ((tmp = br.readLine()) != null) {
                                if (tmp.contains("Assign SUCCESS")) {
                                    suc = true;
                                }
                            }
                            if(!suc){
                                throw new AusException(ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");
                            }
                            // testConnect reports failure as AUSMPP_EXCEPTION, but inside this try
                            // it is caught and rethrown as FILE_UPLOAD_EXCEPTION.
                            testConnect(operator, dataSourceFileBean);
                        } finally {
                            br.close();
                        }

                    } else {
                        exec.destroyForcibly();
                        throw new AusException(ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");
                    }
                } catch (Exception e) {
                    throw new AusException(ErrorCode.FILE_UPLOAD_EXCEPTION, dataSourceName + ".keytab");
                }
            }
        } catch (Throwable t) {
            throw AusException.format(t);
        }
    }
}
