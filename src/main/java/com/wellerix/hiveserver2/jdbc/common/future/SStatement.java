package com.wellerix.hiveserver2.jdbc.common.future;

import com.wellerix.hiveserver2.dsi.core.interfaces.IStatement;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IRowCountResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IExecution;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResultType;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.hiveserver2.exceptions.JDBCMessageKey;
import com.wellerix.hiveserver2.jdbc.common.BaseStatement;
import com.wellerix.hiveserver2.jdbc.common.SConnection;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;
import com.wellerix.hiveserver2.support.exceptions.ExceptionType;
import com.wellerix.hiveserver2.utilities.FunctionID;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The plain statement: each SQL text is prepared without parameters and run once through a new
 * DSI execution; a batch runs its texts in order.
 */
public class SStatement extends BaseStatement {
    /**
     * The execution that runs next, or ran last.
     */
    protected IExecution m_execution;

    private final List<String> m_batch = new ArrayList<>();

    /**
     * @param statement     the DSI statement.
     * @param connection    the connection.
     * @param resultSetType the type of the result sets it gives (ResultSet.TYPE_FORWARD_ONLY).
     * @throws SQLException when the statement cannot be created.
     */
    public SStatement(IStatement statement, SConnection connection, int resultSetType) throws SQLException {
        super(statement, connection, resultSetType);
    }

    /**
     * Closes the results of the previous execution before the next one starts.
     */
    protected void clearResultsFromPreviousExecution() {
        clearResults();
        if (null != m_results) {
            m_results.close();
            m_results = null;
        }
    }

    /**
     * @return the consumer an execution reports its parameter sets to; a plain text has one set
     * and needs no reports.
     */
    protected IOutputConsumer getOutputConsumer() {
        return new IOutputConsumer() {
            @Override
            public void notifyParameterSetSucceeded() {
            }

            @Override
            public void notifyParameterSetFailed() {
            }

            @Override
            public void notifyParameterSetNotExecuted() {
            }

            @Override
            public int getNextParameterSet() {
                return 0;
            }
        };
    }

    @Override
    protected void closeDSIIObjects(boolean closeStatement) {
        if (null != m_execution) {
            m_execution.close();
            m_execution = null;
        }
        super.closeDSIIObjects(closeStatement);
    }

    /**
     * Prepares a text in place of the previous one and starts its execution.
     */
    private void prepareAndStart(String sql, boolean clearWarnings) throws ErrorException, SQLException {
        doPrepare(sql, true, clearWarnings, false);
        synchronized (m_cancelLock) {
            if (m_isCanceled) {
                throw error(JDBCMessageKey.OPERATION_CANCELED, ExceptionType.TRANSIENT);
            }
            m_execution = m_queryExecutor.startNewExecution(m_logger, null);
        }
    }

    /**
     * Runs one text once, leaving its results in m_results.
     *
     * @param sql  the text.
     * @param cond what the text must give, checked before execution.
     */
    private void run(String sql, BaseThrowCondition cond) throws SQLException {
        new CancelableFunction() {
            @Override
            protected void doExecute() throws ErrorException, SQLException {
                checkIfNullSQL(sql);
                clearResultsFromPreviousExecution();
                getParentConnection().beginTransaction();
                checkCondition(sql, cond);
                m_warningListener.setCurrentFunction(FunctionID.STATEMENT_EXECUTE);
                prepareAndStart(sql, true);
                m_execution.addBatch();
                m_results = m_execution.execute(m_generatedParams, getOutputConsumer());
            }

            @Override
            protected boolean shouldCheckIfOpen() {
                return true;
            }
        }.execute();
    }

    @Override
    public synchronized ResultSet executeQuery(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        run(sql, GetThrowConditionForAfterPrepare(getStateMachineMode(), true));
        ExecutionResult result = checkAndMoveToNextResult(sql,
                GetThrowConditionForAfterExecute(getStateMachineMode(), true));
        addResultPair(result);
        ResultSet resultSet = createResultSet(result);
        addResultSet(resultSet);
        return resultSet;
    }

    /**
     * @return the update count: 0 when the server did not tell it, SUCCESS_NO_INFO when it exceeds
     * an int.
     */
    @Override
    public synchronized int executeUpdate(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        run(sql, GetThrowConditionForAfterPrepare(getStateMachineMode(), false));
        ExecutionResult result = checkAndMoveToNextResult(sql,
                GetThrowConditionForAfterExecute(getStateMachineMode(), false));
        addResultPair(result);
        return toUpdateCount((IRowCountResult) result.getResult(), 0);
    }

    @Override
    public synchronized boolean execute(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        run(sql, BaseThrowCondition.None);
        ExecutionResult result = getNextResult();
        if (null == result) {
            return false;
        }
        addResultPair(result);
        return ExecutionResultType.RESULT_SET == result.getType();
    }

    @Override
    public synchronized int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        if (Statement.NO_GENERATED_KEYS != autoGeneratedKeys) {
            throw unsupported();
        }
        return executeUpdate(sql);
    }

    @Override
    public synchronized int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw unsupported();
    }

    @Override
    public synchronized int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw unsupported();
    }

    @Override
    public synchronized boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        if (Statement.NO_GENERATED_KEYS != autoGeneratedKeys) {
            throw unsupported();
        }
        return execute(sql);
    }

    @Override
    public synchronized boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw unsupported();
    }

    @Override
    public synchronized boolean execute(String sql, String[] columnNames) throws SQLException {
        throw unsupported();
    }

    @Override
    public synchronized void addBatch(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        checkIfOpen();
        checkIfNullSQL(sql);
        m_batch.add(sql);
    }

    @Override
    public synchronized void clearBatch() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        m_batch.clear();
    }

    /**
     * Runs the batch's texts in order, stopping at the first that fails; the batch is then empty.
     */
    @Override
    public synchronized int[] executeBatch() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        List<String> batch = new ArrayList<>(m_batch);
        m_batch.clear();
        new CancelableFunction() {
            @Override
            protected void doExecute() throws ErrorException, SQLException {
                clearResultsFromPreviousExecution();
                m_warningListener.clearAndSetFunction(FunctionID.STATEMENT_EXECUTE);
                getParentConnection().beginTransaction();
                m_results = new ExecutionResults();
                for (String sql : batch) {
                    prepareAndStart(sql, false);
                    ExecutionResults results = m_execution.execute(null, getOutputConsumer());
                    m_results.addAll(results);
                    if (results.hasError()) {
                        break;
                    }
                }
            }

            @Override
            protected boolean shouldCheckIfOpen() {
                return true;
            }
        }.execute();
        return processBatchResults(getResultsIterator(), batch, BaseBatchType.MULTI_STATEMENT);
    }
}
