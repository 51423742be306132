package com.wellerix.hiveserver2.hivecommon.core;

import com.wellerix.hiveserver2.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IErrorResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IExecution;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterGeneratedValues;
import com.wellerix.hiveserver2.hivecommon.api.HiveExecutionContext;
import com.wellerix.hiveserver2.hivecommon.api.IExecutorUtility;
import com.wellerix.hiveserver2.hivecommon.api.IHiveClient;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One run of a Hive query executor: each row of parameter literals becomes one text, which the
 * server client runs.
 */
public class HiveJDBCExecution implements IExecution {
    private final HiveJDBCStatement m_statement;
    private final HiveJDBCQueryExecutor m_executor;
    private final ILogger m_log;
    private final IExecutorUtility m_executorUtility;

    /**
     * The current literal of each parameter, written by the data sinks.
     */
    private final String[] m_literals;

    private final List<String[]> m_rows = new ArrayList<>();

    /**
     * @param statement    the DSI statement.
     * @param executor     the prepared text.
     * @param log          the log.
     * @param executorUtility handed to the server client with each text, may be null.
     */
    HiveJDBCExecution(HiveJDBCStatement statement, HiveJDBCQueryExecutor executor, ILogger log,
                      IExecutorUtility executorUtility) {
        m_statement = statement;
        m_executor = executor;
        m_log = log;
        m_executorUtility = executorUtility;
        m_literals = new String[executor.getNumParams()];
    }

    @Override
    public ISqlDataSink getSqlDataSink(int index) {
        return new HiveJDBCDataSink(m_literals, index);
    }

    @Override
    public void addBatch() {
        m_rows.add(m_literals.clone());
    }

    @Override
    public void clearParameters() {
        Arrays.fill(m_literals, null);
    }

    @Override
    public void clearBatch() {
        m_rows.clear();
    }

    @Override
    public ExecutionResults execute(ParameterGeneratedValues generatedValues, IOutputConsumer consumer)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, generatedValues, m_rows.size());
        List<String[]> rows = m_rows.isEmpty() ? List.<String[]>of(m_literals.clone()) : m_rows;
        ExecutionResults results = new ExecutionResults();
        for (int row = 0; row < rows.size(); row++) {
            try {
                results.add(run(m_executor.buildSql(rows.get(row))));
                consumer.notifyParameterSetSucceeded();
            } catch (ErrorException e) {
                consumer.notifyParameterSetFailed();
                if (null != generatedValues) {
                    results.close();
                    throw e;
                }
                // A batch stops at its first failed row, which is kept for the batch's exception.
                results.add(new ExecutionResult((IErrorResult) () -> e));
                for (row++; row < rows.size(); row++) {
                    consumer.notifyParameterSetNotExecuted();
                }
            }
        }
        m_rows.clear();
        return results;
    }

    /**
     * Runs one text: rows become a result set; anything else, including a result without columns
     * (HiveServer1 tells no more), a row count (-1 when the server does not tell it) after its
     * operation is closed.
     */
    private ExecutionResult run(String sql) throws ErrorException {
        IHiveClient<?> client = m_statement.getConnection().getClient();
        HiveExecutionContext context = client.executeStatement(sql, m_executorUtility);
        if (context.m_hasResultSet) {
            HiveJDBCResultSet<?> resultSet = new HiveJDBCResultSet<>(client, context,
                    m_statement.getConnection().getSettings().m_rowsFetchedPerBlock, m_log);
            if (!resultSet.getSelectColumns().isEmpty()) {
                m_statement.setLastResultSet(resultSet);
                return new ExecutionResult(resultSet);
            }
        }
        client.closeOperation(context);
        return new ExecutionResult(new DSISimpleRowCountResult(context.m_rowCount));
    }

    @Override
    public void close() {
        m_rows.clear();
    }
}
