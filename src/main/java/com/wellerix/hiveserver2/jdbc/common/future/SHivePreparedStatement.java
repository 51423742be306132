package com.wellerix.hiveserver2.jdbc.common.future;

import com.wellerix.hiveserver2.dsi.core.interfaces.IStatement;
import com.wellerix.hiveserver2.jdbc.common.SConnection;

import java.sql.SQLException;

/**
 * The prepared statement that a connection creates, over the Hive DSI statement.
 */
public class SHivePreparedStatement extends SPreparedStatement {
    /**
     * @param sql           the SQL text with '?' parameter markers.
     * @param statement     the DSI statement.
     * @param connection    the connection.
     * @param resultSetType the type of the result sets it gives (ResultSet.TYPE_FORWARD_ONLY).
     * @throws SQLException when the text cannot be prepared.
     */
    public SHivePreparedStatement(String sql, IStatement statement, SConnection connection, int resultSetType)
            throws SQLException {
        super(sql, statement, connection, resultSetType);
    }
}
