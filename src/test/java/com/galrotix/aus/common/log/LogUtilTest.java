/*
 * Exercises the log4j Properties that LogUtil builds for task logs, server logs and stdout, by
 * loading each set into log4j and checking what reaches the file or the console. Task log names
 * resolve under /tmp/aus. A configuration reset after each test drops the appenders, so one test's
 * output cannot leak into another's file or stream.
 */
package com.galrotix.aus.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Test;

/** The log4j settings TaskMain and DataWriter.main configure; conf/log4j.properties puts logs in /tmp/aus. */
public class LogUtilTest {

    @After
    public void resetLog4j() {
        // Without this reset, the file appender from the task-log test would stay attached for the
        // later tests.
        LogManager.resetConfiguration();
    }

    @Test
    public void taskLogIsWrittenWhereItSays() throws IOException {
        File log = new File("/tmp/aus/i10_task.log");
        // Deleting the file first means the contents check below sees only the line this run
        // writes.
        log.delete();
        Properties props = LogUtil.getTaskLogPropeties("i10_task.log");
        assertEquals(log.getPath(), props.getProperty(LogUtil.KEY_LOG4J_APPENDER_FILE));
        PropertyConfigurator.configure(props);
        Logger.getLogger(LogUtilTest.class).info("i10 task line");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("INFO  LogUtilTest - i10 task line"));
        // The VIEW server type gives view.log in the same /tmp/aus directory.
        assertEquals("/tmp/aus/view.log",
                LogUtil.getServerLogPropeties(ServerType.VIEW).getProperty(LogUtil.KEY_LOG4J_APPENDER_FILE));
    }

    @Test
    public void taskDirDropsLogsOlderThanTenDays() throws IOException {
        File dir = new File("/tmp/aus/i10_job");
        dir.mkdirs();
        File old = new File(dir, "old.log"), fresh = new File(dir, "fresh.log");
        old.createNewFile();
        fresh.createNewFile();
        // Eleven days in milliseconds is one day past the ten-day limit, so only old.log
        // qualifies; building task properties for a name inside that directory is what removes it.
        old.setLastModified(System.currentTimeMillis() - 11L * 24 * 3600 * 1000);
        LogUtil.getTaskLogPropeties("i10_job/i10_task.log");
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void stdoutLogAtLevel() throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each log line reach the buffer before System.out is restored.
        System.setOut(new PrintStream(buf, true));
        try {
            // At WARN the INFO line is filtered out, and the WARN line is printed with the level
            // padded to five characters and the logger's simple class name.
            PropertyConfigurator.configure(LogUtil.getStdoutProperties(Level.WARN));
            Logger logger = Logger.getLogger(LogUtilTest.class);
            logger.info("i10 info line");
            logger.warn("i10 warn line");
        } finally {
            System.setOut(out);
        }
        String text = buf.toString();
        assertTrue(text, text.contains("WARN  LogUtilTest - i10 warn line"));
        assertFalse(text, text.contains("i10 info line"));
    }
}
