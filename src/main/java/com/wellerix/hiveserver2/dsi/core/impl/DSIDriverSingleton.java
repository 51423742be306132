package com.wellerix.hiveserver2.dsi.core.impl;

import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;

/**
 * Holds the one DSI driver of the class loader.
 */
public final class DSIDriverSingleton {
    private static final HiveJDBCCommonDriver s_driver = new HiveJDBCCommonDriver();

    private DSIDriverSingleton() {
    }

    /**
     * @return the DSI driver.
     */
    public static HiveJDBCCommonDriver getInstance() {
        return s_driver;
    }
}
