package com.wellerix.hiveserver2.hive.core;

import com.wellerix.hiveserver2.support.DriverLogger;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * The environment of the Hive driver: its log, and the connections it creates.
 */
public class HiveJDBCEnvironment {
    private final ILogger m_log = new DriverLogger(HiveJDBC.HIVE_LOG_NAME);

    /**
     * @return the driver log.
     */
    public ILogger getLog() {
        return m_log;
    }

    /**
     * Creates a connection, not yet connected.
     *
     * @return the connection.
     * @throws ErrorException when the connection cannot be initialised.
     */
    public HiveJDBCConnection createConnection() throws ErrorException {
        return new HiveJDBCConnection(this);
    }
}
