/*
 * Extends JUnit's Assert with checks for field values. A failed check throws AssertionError
 * carrying the Chinese or English message built here; no method returns a flag.
 */
package com.galrotix.aus.common.tool;

import com.galrotix.aus.common.elastic.MetaConstants;

import java.util.Collection;
import java.util.Map;

import org.junit.Assert;

public class AusAssert extends Assert {
    public static void assertFieldValid(String fieldName, String str) {
        assertNotEmpty(fieldName + "不能为空", str);
        // Runs after the null and empty check, so str.length() is never reached with null. The
        // limit is inclusive.
        assertTrue(fieldName + "长度超过限制", str.length() <= MetaConstants.COMMON_FIELD_MAX_LENGTH);
    }

    public static void assertNotEmpty(String msg, String str) {
        assertNotNull(msg, str);
        assertFalse(msg, str.isEmpty());
    }

    @SuppressWarnings("unchecked")
    public static void assertFieldNotEmpty(String fieldName, Object obj) {
        // After the null check, strings, collections, maps, and arrays of String or of any
        // primitive type must be non-empty. Any other object passes as long as it is not null.
        assertNotNull(fieldName + " can't be null", obj);

        String msg = fieldName + " can't be empty";
        if (obj instanceof String) {
            assertFalse(msg, ((String) obj).isEmpty());
        } else if (obj instanceof String[]) {
            assertFalse(msg, ((String[]) obj).length == 0);
        } else if (obj instanceof Collection) {
            assertFalse(msg, ((Collection) obj).isEmpty());
        } else if (obj instanceof Map) {
            assertFalse(msg, ((Map) obj).isEmpty());
        } else if (obj instanceof int[]) {
            assertFalse(msg, ((int[]) obj).length == 0);
        } else if (obj instanceof long[]) {
            assertFalse(msg, ((long[]) obj).length == 0);
        } else if (obj instanceof double[]) {
            assertFalse(msg, ((double[]) obj).length == 0);
        } else if (obj instanceof float[]) {
            assertFalse(msg, ((float[]) obj).length == 0);
        } else if (obj instanceof boolean[]) {
            assertFalse(msg, ((boolean[]) obj).length == 0);
        } else if (obj instanceof char[]) {
            assertFalse(msg, ((char[]) obj).length == 0);
        } else if (obj instanceof byte[]) {
            assertFalse(msg, ((byte[]) obj).length == 0);
        }
    }

    /**
     * 判断分片数
     */
    public static void assertShardNum(String fieldName, int shardNum) {
        AusAssert.assertTrue(fieldName + "设置异常，分片数最小值为1", shardNum >= 1);
    }

    /**
     * 判断副本数
     */
    public static void assertReplication(String fieldName, int replicationNum, int clusterNum) {
        // Accepts 0 through clusterNum - 1. With 3 nodes, 0, 1 and 2 pass and 3 fails; with 1 node
        // only 0 passes; with 0 nodes no value passes.
        AusAssert.assertTrue(fieldName + "设置异常，副本数范围在0到节点数-1之间",
                replicationNum >= 0 && replicationNum <= clusterNum - 1);
    }
}
