package com.galrotix.aus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galrotix.aus.common.exception.ErrorCode;

import org.junit.BeforeClass;

import stubs.EsNode;

/**
 * The fixture of every test that needs Elasticsearch: one node for the whole test JVM, with the
 * indices and the admin user that the installer brings.
 */
public abstract class EsTestBase {

    @BeforeClass
    public static void startCluster() throws Exception {
        EsNode.start();
        EsNode.install();
    }

    public interface Call { void run() throws Throwable; }

    /** The error code a call is refused with (proxy wrappers peeled off by ErrorCode.parse). */
    public static ErrorCode code(Call call) {
        try {
            call.run();
        } catch (Throwable t) {
            return ErrorCode.parse(t);
        }
        fail("not refused");
        return null;
    }

    public static void refused(ErrorCode expected, Call call) {
        assertEquals(expected, code(call));
    }
}
