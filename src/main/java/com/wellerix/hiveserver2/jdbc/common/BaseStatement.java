package com.wellerix.hiveserver2.jdbc.common;

import com.wellerix.hiveserver2.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.hiveserver2.dsi.core.interfaces.IStatement;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IErrorResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IRowCountResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IQueryExecutor;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResultType;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResults;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterGeneratedValues;
import com.wellerix.hiveserver2.exceptions.ExceptionConverter;
import com.wellerix.hiveserver2.exceptions.JDBCMessageKey;
import com.wellerix.hiveserver2.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;
import com.wellerix.hiveserver2.support.exceptions.ExceptionType;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The state every statement shares: the DSI statement and its query executor, the results of the
 * last execution with the one being read, the settings of java.sql.Statement, cancel and close.
 */
public abstract class BaseStatement implements Statement {
    /**
     * Leading keywords of statements that give rows, checked before execution in the strict state
     * machine mode.
     */
    private static final Set<String> s_queryKeywords = Set.of("SELECT", "WITH", "SHOW", "DESCRIBE", "DESC",
            "EXPLAIN");

    /**
     * The connection's log.
     */
    protected final ILogger m_logger;

    /**
     * The statement's own warning chain.
     */
    protected final SWarningListener m_warningListener = new SWarningListener();

    /**
     * Whether escape processing is on.
     */
    protected boolean m_escapeProcessingEnabled = true;

    /**
     * The prepared text, null before doPrepare.
     */
    protected IQueryExecutor m_queryExecutor;

    /**
     * The results of the last execution, read in order.
     */
    protected ExecutionResults m_results;

    /**
     * Guards m_isCanceled and the start of an execution.
     */
    protected final Object m_cancelLock = new Object();

    /**
     * Whether cancel() was called since the running function started.
     */
    protected boolean m_isCanceled;

    /**
     * Passed to the execution of a single run; never null, since null marks a batch.
     */
    protected ParameterGeneratedValues m_generatedParams = new ParameterGeneratedValues();

    private final IStatement m_statement;
    private final SConnection m_connection;
    private final int m_resultSetType;
    private final List<BaseResultContext> m_resultContexts = new ArrayList<>();
    private BaseResultContext m_currentResult;
    private volatile boolean m_isClosed;
    private int m_maxRows;
    private int m_fetchSize;
    private int m_queryTimeout;

    /**
     * @param statement     the DSI statement.
     * @param connection    the connection.
     * @param resultSetType the type of the result sets it gives (ResultSet.TYPE_FORWARD_ONLY).
     */
    protected BaseStatement(IStatement statement, SConnection connection, int resultSetType) {
        m_statement = statement;
        m_connection = connection;
        m_resultSetType = resultSetType;
        m_logger = connection.getLogger();
    }

    /**
     * What a statement checks of its result.
     */
    public enum BaseThrowCondition {
        /**
         * Any result will do.
         */
        None,
        /**
         * Throws unless the result is a result set.
         */
        IfNotResultSet,
        /**
         * Throws when the result is a result set.
         */
        IfNotRowCount
    }

    /**
     * The kinds of batch.
     */
    public enum BaseBatchType {
        /**
         * Parameter sets of a prepared statement.
         */
        MULTI_PARAM_SET,
        /**
         * SQL texts of a plain statement.
         */
        MULTI_STATEMENT
    }

    /**
     * One result taken from the execution's results, with the JDBC result set made over it.
     */
    public static class BaseResultContext {
        private final ExecutionResult m_result;
        private ResultSet m_resultSet;

        BaseResultContext(ExecutionResult result) {
            m_result = result;
        }

        /**
         * @return the kind of the result.
         */
        public ExecutionResultType getResultType() {
            return m_result.getType();
        }

        /**
         * @return the IResultSet, IRowCountResult or IErrorResult.
         */
        public Object getResult() {
            return m_result.getResult();
        }
    }

    /**
     * A statement function that cancel() can stop: it clears the cancel flag, runs doExecute and
     * turns its ErrorException into an SQLException.
     */
    protected abstract class CancelableFunction {
        /**
         * Creates the function.
         */
        protected CancelableFunction() {
        }

        /**
         * The work of the function.
         *
         * @throws ErrorException when the DSI layer fails.
         * @throws SQLException   when the JDBC layer fails.
         */
        protected abstract void doExecute() throws ErrorException, SQLException;

        /**
         * @return whether execute() first checks that the statement is open.
         */
        protected boolean shouldCheckIfOpen() {
            return false;
        }

        /**
         * Runs the function.
         *
         * @throws SQLException when it fails.
         */
        public void execute() throws SQLException {
            if (shouldCheckIfOpen()) {
                checkIfOpen();
            }
            synchronized (m_cancelLock) {
                m_isCanceled = false;
            }
            try {
                doExecute();
            } catch (ErrorException e) {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
        }
    }

    /**
     * @param key    the message key.
     * @param type   the category.
     * @param params the message parameters.
     * @return the exception.
     */
    protected SQLException error(JDBCMessageKey key, ExceptionType type, String... params) {
        return ExceptionConverter.getInstance().toSQLException(key, m_warningListener, type, params);
    }

    /**
     * @return the exception for an unsupported feature.
     */
    protected SQLException unsupported() {
        return error(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * @throws SQLException when the statement or its connection is closed.
     */
    protected void checkIfOpen() throws SQLException {
        if (isClosed()) {
            throw error(JDBCMessageKey.STMT_CLOSED, ExceptionType.NON_TRANSIENT);
        }
    }

    /**
     * @param sql a SQL text.
     * @throws SQLException when it is null.
     */
    protected void checkIfNullSQL(String sql) throws SQLException {
        if (null == sql) {
            throw error(JDBCMessageKey.NULL_SQL, ExceptionType.NON_TRANSIENT);
        }
    }

    /**
     * Prepares a text into m_queryExecutor.
     *
     * @param sql            the text.
     * @param closePrevious  whether to release the previous query executor and execution first.
     * @param clearWarnings  whether to empty the warning chain.
     * @param findParameters whether '?' markers are parameters.
     */
    protected void doPrepare(String sql, boolean closePrevious, boolean clearWarnings, boolean findParameters) {
        if (closePrevious) {
            closeDSIIObjects(false);
        }
        if (clearWarnings) {
            m_warningListener.clear();
        }
        m_queryExecutor = m_statement.createQueryExecutor(sql, findParameters);
    }

    /**
     * Releases the query executor and, when asked, the DSI statement.
     *
     * @param closeStatement whether to release the DSI statement too.
     */
    protected void closeDSIIObjects(boolean closeStatement) {
        m_queryExecutor = null;
        if (closeStatement) {
            m_statement.close();
        }
    }

    /**
     * Closes the result sets taken so far and forgets them.
     */
    protected void clearResults() {
        m_resultContexts.forEach(this::closeResultSet);
        m_resultContexts.clear();
        m_currentResult = null;
    }

    private void closeResultSet(BaseResultContext context) {
        if (null != context && null != context.m_resultSet) {
            try {
                context.m_resultSet.close();
            } catch (SQLException e) {
                LogUtilities.logWarning(e, m_logger);
            }
        }
    }

    /**
     * Makes a result the current one.
     *
     * @param result the result.
     */
    protected void addResultPair(ExecutionResult result) {
        m_currentResult = new BaseResultContext(result);
        m_resultContexts.add(m_currentResult);
    }

    /**
     * @return the results taken since the last execution started, the current one last.
     */
    protected List<BaseResultContext> getResultsets() {
        return m_resultContexts;
    }

    /**
     * @param resultSet the JDBC result set made over the current result.
     */
    protected void addResultSet(ResultSet resultSet) {
        m_currentResult.m_resultSet = resultSet;
    }

    /**
     * @param result a result set result.
     * @return the JDBC result set over it.
     */
    protected ResultSet createResultSet(ExecutionResult result) {
        return new SResultSet(this, (IResultSet) result.getResult(), m_maxRows, m_fetchSize);
    }

    /**
     * @return the next result of the last execution, or null when there is none.
     */
    protected ExecutionResult getNextResult() {
        return null == m_results || !m_results.hasNext() ? null : m_results.next();
    }

    /**
     * @return the results of the last execution not yet taken.
     */
    protected Iterator<ExecutionResult> getResultsIterator() {
        return null == m_results ? Collections.emptyIterator() : m_results;
    }

    /**
     * Takes the next result and checks its kind.
     *
     * @param sql  the statement text, named in the error.
     * @param cond what to check.
     * @return the result, null when there is none and cond allows it.
     * @throws SQLException when the result is not of the kind cond asks.
     */
    protected ExecutionResult checkAndMoveToNextResult(String sql, BaseThrowCondition cond) throws SQLException {
        ExecutionResult result = getNextResult();
        if (BaseThrowCondition.IfNotResultSet == cond
                && (null == result || ExecutionResultType.ROW_COUNT == result.getType())) {
            throw error(JDBCMessageKey.NO_RESULT_SET, ExceptionType.NON_TRANSIENT, sql);
        }
        if (BaseThrowCondition.IfNotRowCount == cond && null != result
                && ExecutionResultType.RESULT_SET == result.getType()) {
            throw error(JDBCMessageKey.RESULT_SET_RETURNED, ExceptionType.NON_TRANSIENT, sql);
        }
        return result;
    }

    /**
     * Checks before execution, from the leading keyword of the text, that it can give what cond
     * asks.
     *
     * @param sql  the statement text.
     * @param cond what to check.
     * @throws SQLException when the text cannot.
     */
    protected void checkCondition(String sql, BaseThrowCondition cond) throws SQLException {
        boolean isQuery = s_queryKeywords.contains(HiveJDBCQueryAnalyserUtils.queryAnalysis(sql));
        if (BaseThrowCondition.IfNotResultSet == cond && !isQuery) {
            throw error(JDBCMessageKey.NO_RESULT_SET, ExceptionType.NON_TRANSIENT, sql);
        }
        if (BaseThrowCondition.IfNotRowCount == cond && isQuery) {
            throw error(JDBCMessageKey.RESULT_SET_RETURNED, ExceptionType.NON_TRANSIENT, sql);
        }
    }

    /**
     * Mode 0, the driver's, checks nothing before execution, since only the server knows whether
     * a Hive statement gives rows (a text may start with FROM, SET or a comment); any other mode
     * checks the leading keyword of the text first as well.
     *
     * @param mode      the statement state machine mode (driver property 36).
     * @param queryOnly whether the caller wants a result set (else an update count).
     * @return the check before execution.
     */
    protected static BaseThrowCondition GetThrowConditionForAfterPrepare(long mode, boolean queryOnly) {
        return 0 == mode ? BaseThrowCondition.None : GetThrowConditionForAfterExecute(mode, queryOnly);
    }

    /**
     * @param mode      the statement state machine mode; every mode checks the result.
     * @param queryOnly whether the caller wants a result set (else an update count).
     * @return the check of the result.
     */
    protected static BaseThrowCondition GetThrowConditionForAfterExecute(long mode, boolean queryOnly) {
        return queryOnly ? BaseThrowCondition.IfNotResultSet : BaseThrowCondition.IfNotRowCount;
    }

    /**
     * @return the statement state machine mode (driver property 36).
     */
    protected long getStateMachineMode() {
        return DSIDriverSingleton.getInstance().getProperty(36).getLong();
    }

    /**
     * @param count   a row count.
     * @param unknown what to report when the server did not tell it.
     * @return the update count, SUCCESS_NO_INFO when it exceeds an int.
     */
    protected static int toUpdateCount(IRowCountResult count, int unknown) {
        if (!count.hasRowCount()) {
            return unknown;
        }
        return count.getRowCount() > Integer.MAX_VALUE ? Statement.SUCCESS_NO_INFO : (int) count.getRowCount();
    }

    /**
     * Turns the results of a batch into update counts, one per entry (SUCCESS_NO_INFO when the
     * server did not tell it); both kinds of batch report alike.
     *
     * @param results    the results, one per entry run.
     * @param statements the texts of a statement batch, empty for parameter sets.
     * @param type       the kind of batch.
     * @return the update counts.
     * @throws BatchUpdateException with the counts before it, when an entry failed or gave rows.
     */
    protected int[] processBatchResults(Iterator<ExecutionResult> results, List<?> statements, BaseBatchType type)
            throws BatchUpdateException {
        List<Integer> counts = new ArrayList<>();
        while (results.hasNext()) {
            ExecutionResult result = results.next();
            SQLException error;
            if (ExecutionResultType.ROW_COUNT == result.getType()) {
                counts.add(toUpdateCount((IRowCountResult) result.getResult(), Statement.SUCCESS_NO_INFO));
                continue;
            } else if (ExecutionResultType.RESULT_SET == result.getType()) {
                ((IResultSet) result.getResult()).close();
                error = error(JDBCMessageKey.BATCH_RESULT_SET, ExceptionType.NON_TRANSIENT,
                        String.valueOf(counts.size() + 1));
            } else {
                error = ExceptionConverter.getInstance().toSQLException(
                        ((IErrorResult) result.getResult()).getError(), m_warningListener, m_logger);
            }
            throw new BatchUpdateException(error.getMessage(), error.getSQLState(), error.getErrorCode(),
                    counts.stream().mapToInt(Integer::intValue).toArray(), error);
        }
        return counts.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * @return the connection.
     */
    protected SConnection getParentConnection() {
        return m_connection;
    }

    /**
     * @return whether cancel() was called since the running function started.
     */
    protected boolean isCanceled() {
        synchronized (m_cancelLock) {
            return m_isCanceled;
        }
    }

    /**
     * @return the warning chain.
     */
    protected SWarningListener getWarningListener() {
        return m_warningListener;
    }

    /**
     * @return the log.
     */
    protected ILogger getLogger() {
        return m_logger;
    }

    /**
     * Releases the results and the DSI objects; close() calls it once.
     */
    protected void doClose() {
        clearResults();
        if (null != m_results) {
            m_results.close();
            m_results = null;
        }
        closeDSIIObjects(true);
    }

    @Override
    public synchronized void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        if (!m_isClosed) {
            doClose();
            m_isClosed = true;
        }
    }

    @Override
    public boolean isClosed() {
        return m_isClosed || m_connection.isClosed();
    }

    @Override
    public void cancel() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        synchronized (m_cancelLock) {
            m_isCanceled = true;
        }
        try {
            m_statement.cancel();
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        checkIfOpen();
        return m_connection;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        if (null == m_currentResult || ExecutionResultType.RESULT_SET != m_currentResult.getResultType()) {
            return null;
        }
        if (null == m_currentResult.m_resultSet) {
            m_currentResult.m_resultSet = createResultSet(m_currentResult.m_result);
        }
        return m_currentResult.m_resultSet;
    }

    /**
     * @return the current update count: 0 when the server did not tell it, -1 when the current
     * result is a result set or there is none.
     */
    @Override
    public int getUpdateCount() throws SQLException {
        checkIfOpen();
        return null == m_currentResult || ExecutionResultType.ROW_COUNT != m_currentResult.getResultType()
                ? -1 : toUpdateCount((IRowCountResult) m_currentResult.getResult(), 0);
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, current);
        checkIfOpen();
        if (Statement.CLOSE_ALL_RESULTS == current) {
            m_resultContexts.forEach(this::closeResultSet);
        } else if (Statement.KEEP_CURRENT_RESULT != current) {
            closeResultSet(m_currentResult);
        }
        ExecutionResult next = getNextResult();
        if (null == next) {
            m_currentResult = null;
            return false;
        }
        addResultPair(next);
        return ExecutionResultType.RESULT_SET == next.getType();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkIfOpen();
        return m_warningListener.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkIfOpen();
        m_warningListener.clear();
    }

    @Override
    public int getMaxRows() throws SQLException {
        checkIfOpen();
        return m_maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, max);
        checkIfOpen();
        if (max < 0) {
            throw error(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DATA, "maxRows", String.valueOf(max));
        }
        m_maxRows = max;
    }

    /**
     * @return the fetch size; 0 means the connection's RowsFetchedPerBlock.
     */
    @Override
    public int getFetchSize() throws SQLException {
        checkIfOpen();
        return m_fetchSize;
    }

    /**
     * Sets the rows each fetch of this statement's result sets asks for; 0 means the connection's
     * RowsFetchedPerBlock.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, rows);
        checkIfOpen();
        if (rows < 0) {
            throw error(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DATA, "fetchSize", String.valueOf(rows));
        }
        m_fetchSize = rows;
    }

    /**
     * @return the query timeout recorded by setQueryTimeout.
     */
    @Override
    public int getQueryTimeout() throws SQLException {
        checkIfOpen();
        return m_queryTimeout;
    }

    /**
     * Records a query timeout. The driver waits for the server's answer and applies no timeout of
     * its own beyond the connection's SocketTimeout.
     */
    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, seconds);
        checkIfOpen();
        if (seconds < 0) {
            throw error(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DATA, "queryTimeout",
                    String.valueOf(seconds));
        }
        m_queryTimeout = seconds;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        checkIfOpen();
        m_escapeProcessingEnabled = enable;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        if (ResultSet.FETCH_FORWARD != direction) {
            throw unsupported();
        }
    }

    @Override
    public int getResultSetType() throws SQLException {
        return m_resultSetType;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return 0;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        if (0 != max) {
            throw unsupported();
        }
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw unsupported();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return false;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        checkIfOpen();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw unsupported();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
