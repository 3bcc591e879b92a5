/*
 * Lists operation kinds, each with a Chinese label in the public value field. Static helpers
 * answer whether a label belongs to the public group (QUERY, ANALYSIS), the system resource group,
 * or a fixed set of labels written inline.
 */
package com.galrotix.aus.common.model;

import java.util.Arrays;
import java.util.List;

public enum OperationType {
    CREATE("创建"),DELETE("删除"),MODIFY("修改"),
    QUERY("查看"),
    ADMIN("授权"), ANALYSIS("分析"), INSTALL("安装"), UNINSTALL("卸载"),EXECUTE("执行"),DATA_WHITE("数据写入");
    public String value;
    public static List<OperationType> publicTypes = Arrays.asList(QUERY, ANALYSIS);
    public static List<OperationType> sysResTypes = Arrays.asList(ANALYSIS, MODIFY, DELETE, ANALYSIS, INSTALL, EXECUTE);

    OperationType(String value) {
        this.value = value;
    }

    public static boolean isValidSysTypes(String cn) {
        // True when cn is one of the labels in this space-separated literal, e.g. 修改 or 删除.
        return Arrays.asList("授权 重置密码 修改 删除".split(" ")).contains(cn);
    }

    /**
     * Compares the given label with the value of each type in sysResTypes; a null cn returns
     * false.
     */
    public static boolean isSysValidResTypes(String cn) {
        for (OperationType type : sysResTypes) {
            if (type.value.equals(cn)) return true;
        }
        return false;
    }

    /**
     * Matches only the labels of QUERY and ANALYSIS, the members of publicTypes.
     */
    public static boolean isPublicTypes(String cn) {
        for (OperationType type : publicTypes) {
            if (type.value.equals(cn))
                return true;
        }
        return false;

    }
}
