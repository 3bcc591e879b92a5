package com.galrotix.aus;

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
}
