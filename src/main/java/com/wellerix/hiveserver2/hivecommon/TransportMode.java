package com.wellerix.hiveserver2.hivecommon;

/**
 * Thrift transports, named by the transportMode connection setting.
 */
public enum TransportMode {
    BINARY,
    SASL,
    HTTP,
}
