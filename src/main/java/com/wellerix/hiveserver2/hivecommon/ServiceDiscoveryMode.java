package com.wellerix.hiveserver2.hivecommon;

/**
 * Ways of finding the server other than its host and port.
 */
public enum ServiceDiscoveryMode {
    ZOOKEEPER,
}
