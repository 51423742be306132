package com.wellerix.hiveserver2.hivecommon.core;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hiveserver2.hivecommon.api.CurrentBufferContext;
import com.wellerix.hiveserver2.hivecommon.api.HiveExecutionContext;
import com.wellerix.hiveserver2.hivecommon.api.IHiveClient;
import com.wellerix.hiveserver2.hivecommon.api.IHiveServerBuffer;
import com.wellerix.hiveserver2.hivecommon.api.RowsetBuffer;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.util.List;

/**
 * The rows of a Hive operation, fetched from the server client block by block.
 *
 * @param <T> the buffer type of the client.
 */
public class HiveJDBCResultSet<T extends IHiveServerBuffer> implements IResultSet {
    private final IHiveClient<T> m_client;
    private final HiveExecutionContext m_context;
    private final int m_defaultRowsPerFetch;
    private int m_rowsPerFetch;
    private final ILogger m_log;
    private final List<ColumnMetadata> m_columns;
    private final RowsetBuffer<T> m_buffer;

    /**
     * The buffer, the row in it and the column types, as the client's getData reads them.
     */
    private final CurrentBufferContext m_bufferContext = new CurrentBufferContext();

    private boolean m_isStarted;
    private boolean m_isAtEnd;
    private volatile boolean m_isClosed;

    /**
     * @param client       the server client.
     * @param context      the operation, which has rows.
     * @param rowsPerFetch the rows each fetch asks for unless setFetchSize says otherwise.
     * @param log          the log.
     * @throws ErrorException when the columns cannot be read.
     */
    HiveJDBCResultSet(IHiveClient<T> client, HiveExecutionContext context, int rowsPerFetch, ILogger log)
            throws ErrorException {
        m_client = client;
        m_context = context;
        m_defaultRowsPerFetch = rowsPerFetch;
        m_rowsPerFetch = rowsPerFetch;
        m_log = log;
        m_columns = client.getResultSetMetadata(context);
        m_buffer = client.makeRowsetBuffer(context);
        m_bufferContext.m_currentBuffer = m_buffer;
        m_bufferContext.m_columnTypes = new short[m_columns.size()];
        for (int i = 0; i < m_columns.size(); i++) {
            m_bufferContext.m_columnTypes[i] = (short) m_columns.get(i).getSqlType();
        }
    }

    @Override
    public List<? extends IColumn> getSelectColumns() {
        return m_columns;
    }

    @Override
    public void setFetchSize(int rows) {
        m_rowsPerFetch = 0 == rows ? m_defaultRowsPerFetch : rows;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException {
        if (m_isClosed || m_isAtEnd) {
            return false;
        }
        if (m_isStarted) {
            int row = ++m_bufferContext.m_currentRowInBuffer;
            if (!m_buffer.getBuffer().isGetNextBuffer(row)) {
                m_buffer.getBuffer().parseRow(row);
                return true;
            }
        }
        // The first row, or past the buffer's last: a fetch leaves its first row parsed.
        m_isStarted = true;
        m_client.fetchNRows(m_context, m_buffer, m_rowsPerFetch);
        m_bufferContext.m_currentRowInBuffer = 0;
        m_isAtEnd = !m_context.m_serverHasMoreRows || !m_buffer.m_bufferHasMoreRows;
        return !m_isAtEnd;
    }

    @Override
    public void getData(int column, DataWrapper out) throws ErrorException {
        // A length of -1 reads the whole value.
        m_client.getData(column, 0, -1, out, m_context, m_bufferContext);
    }

    /**
     * Cancels the operation on the server unless the rows are closed.
     *
     * @throws ErrorException when the server refuses.
     */
    void cancel() throws ErrorException {
        if (!m_isClosed) {
            m_client.cancelOperation(m_context);
        }
    }

    @Override
    public void close() {
        if (!m_isClosed) {
            m_isClosed = true;
            try {
                m_client.closeOperation(m_context);
            } catch (ErrorException e) {
                LogUtilities.logWarning(e, m_log);
            } finally {
                m_buffer.getBuffer().close();
            }
        }
    }
}
