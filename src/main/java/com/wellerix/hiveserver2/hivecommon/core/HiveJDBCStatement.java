package com.wellerix.hiveserver2.hivecommon.core;

import com.wellerix.hiveserver2.dsi.core.interfaces.IStatement;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IQueryExecutor;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * The DSI statement of the Hive component: prepares texts to run through the connection's server
 * client, and cancels the operation whose rows are being read.
 */
public class HiveJDBCStatement implements IStatement {
    private final HiveJDBCCommonConnection m_connection;

    /**
     * The result set read last, whose server operation cancel() stops.
     */
    private volatile HiveJDBCResultSet<?> m_lastResultSet;

    /**
     * @param connection the connected DSI connection.
     */
    public HiveJDBCStatement(HiveJDBCCommonConnection connection) {
        m_connection = connection;
    }

    /**
     * @return the DSI connection.
     */
    public HiveJDBCCommonConnection getConnection() {
        return m_connection;
    }

    @Override
    public IQueryExecutor createQueryExecutor(String sql, boolean findParameters) {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), sql, findParameters);
        return new HiveJDBCQueryExecutor(this, sql, findParameters);
    }

    @Override
    public void cancel() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        HiveJDBCResultSet<?> resultSet = m_lastResultSet;
        if (null != resultSet) {
            resultSet.cancel();
        }
    }

    @Override
    public void close() {
        m_lastResultSet = null;
    }

    /**
     * @param resultSet the result set whose operation cancel() now stops.
     */
    void setLastResultSet(HiveJDBCResultSet<?> resultSet) {
        m_lastResultSet = resultSet;
    }
}
