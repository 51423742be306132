package com.wellerix.hiveserver2.exceptions;

/**
 * Keys of the JDBC layer's messages, whose texts are in JDBCMessages.properties.
 */
public enum JDBCMessageKey {
    CONN_CLOSED,
    DRIVER_NOT_CAPABLE,
}
