package com.wellerix.hiveserver1.hive.core;

import com.wellerix.hiveserver2.hivecommon.IServerVersion;

/**
 * List of known Hive server versions.
 */
public enum HiveJDBCServerVersion implements IServerVersion {
    /**
     * AUTO comes first and the known versions follow in ascending order.
     */
    AUTO, H_0_7, H_0_8, H_0_9, H_0_10, H_0_11, H_0_12, H_0_13, H_0_14, H_1_2, H_2_1, H_3_1;
}
