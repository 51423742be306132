package com.wellerix.hiveserver2.hivecommon.core;

/**
 * The DSI statement of the Hive component.
 */
public class HiveJDBCStatement {
}
