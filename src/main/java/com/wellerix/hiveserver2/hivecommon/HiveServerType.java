package com.wellerix.hiveserver2.hivecommon;

/**
 * The kinds of Hive server.
 */
public enum HiveServerType {
    HiveServer1,
    HiveServer2,
}
