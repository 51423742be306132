package com.wellerix.hiveserver2.dsi.core.interfaces;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IQueryExecutor;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * The DSI statement under a JDBC statement: prepares SQL texts into query executors and cancels
 * what runs.
 */
public interface IStatement {
    /**
     * Prepares a SQL text.
     *
     * @param sql            the SQL text.
     * @param findParameters whether '?' markers are parameters (prepared statements) or plain text.
     * @return the query executor of the text.
     */
    IQueryExecutor createQueryExecutor(String sql, boolean findParameters);

    /**
     * Cancels the operation that the statement has running on the server, if any.
     *
     * @throws ErrorException when the server refuses.
     */
    void cancel() throws ErrorException;

    /**
     * Releases the statement.
     */
    void close();
}
