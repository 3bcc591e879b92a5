/*
 * Checks TimeMeter's formatted timestamps and elapsed seconds, and the lock file through which
 * ClusterStatusUtil marks the configuration valid or invalid. The lock test creates the conf
 * directory if needed and deletes the lock in finally, so a failed assertion cannot leave the
 * configuration marked invalid.
 */
package com.galrotix.aus.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.Test;

/** TimeMeter and ClusterStatusUtil. */
public class ToolsTest {

    @Test
    public void timeMeterCountsSeconds() throws InterruptedException {
        TimeMeter meter = new TimeMeter().start();
        // Sleeping one second guarantees at least one whole second between start and end.
        Thread.sleep(1000);
        meter.end();
        LocalDateTime start = LocalDateTime.parse(meter.getAusDefaultDTFStart(), DateUtils.AUS_DEFAULT_DTF);
        LocalDateTime end = LocalDateTime.parse(meter.getAusDefaultDTFEnd(), DateUtils.AUS_DEFAULT_DTF);
        // The default-format strings drop nanoseconds, so they equal the stored times truncated to
        // whole seconds.
        assertEquals(meter.getStartDateTime().withNano(0), start);
        assertEquals(meter.getEndDateTime().withNano(0), end);
        assertTrue(meter.seconds() >= 1);
        // seconds counts whole seconds between the truncated start and end times.
        assertEquals(Duration.between(start, end).getSeconds(), meter.seconds());
        String compacted = meter.getCompactedDTFStart();
        // The compacted start is the 14 date and time digits of the default format followed by
        // three more characters, 17 in all.
        assertEquals(17, compacted.length());
        assertTrue(compacted.startsWith(meter.getAusDefaultDTFStart().replaceAll("\\D", "")));
    }

    @Test
    public void configLockMarksConfigInvalid() {
        File lock = new File("/opt/XDataAus/conf/config.lock");
        lock.getParentFile().mkdirs();
        try {
            // Marking the configuration invalid creates the lock file and marking it valid deletes
            // it; a second valid call with no lock present still reports valid.
            ClusterStatusUtil.setConfigInvalidate();
            assertTrue(lock.exists());
            assertFalse(ClusterStatusUtil.isConfigValidate());
            ClusterStatusUtil.setConfigValidate();
            assertFalse(lock.exists());
            assertTrue(ClusterStatusUtil.isConfigValidate());
            ClusterStatusUtil.setConfigValidate();
            assertTrue(ClusterStatusUtil.isConfigValidate());
        } finally {
            lock.delete();
        }
    }
}
