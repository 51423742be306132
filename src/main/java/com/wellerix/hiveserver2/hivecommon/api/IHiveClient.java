package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hiveserver2.dsi.exceptions.OperationCanceledException;
import com.wellerix.hiveserver2.hivecommon.DatabaseMetadataInfo;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCStatement;
import com.wellerix.hiveserver2.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonFunctionsMetadataSourceRow;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The client of one server session: runs statements, fetches rows and lists metadata.
 *
 * @param <T> the buffer type that holds fetched rows.
 */
public interface IHiveClient<T extends IHiveServerBuffer> {
    void cancelOperation(HiveOperationContext context) throws ErrorException;

    void checkFetchErrors(RowsetBuffer<T> buffer) throws ErrorException;

    void closeOperation(HiveOperationContext context) throws ErrorException;

    void closeSession() throws ErrorException;

    void disconnect() throws ErrorException;

    /**
     * Runs a statement and waits until the server has run it.
     *
     * @param query           the statement text.
     * @param executorUtility the executor running it, may be null.
     * @return the operation.
     * @throws ErrorException when the server fails the statement.
     */
    HiveExecutionContext executeStatement(String query, IExecutorUtility executorUtility) throws ErrorException;

    void executeUpdate(String query, IExecutorUtility utility) throws ErrorException;

    void fetchRows(HiveOperationContext context, RowsetBuffer<T> buffer)
            throws ErrorException, OperationCanceledException;

    /**
     * Fetches the next block of rows into the buffer; clears context.m_serverHasMoreRows when none
     * came.
     */
    void fetchNRows(HiveOperationContext context, RowsetBuffer<T> buffer, int numOfRows)
            throws ErrorException, OperationCanceledException;

    RowsetBuffer<T> makeRowsetBuffer(HiveOperationContext context);

    boolean isSessionValid();

    int getBinaryColumnSize();

    short getStringColumnSize();

    String getCurrentCatalog();

    String getCurrentSchema();

    DatabaseMetadataInfo getDatabaseMetadataInfo();

    ILogger getLogger();

    IWarningListener getWarningListener();

    void setWarningListener(IWarningListener warningListener);

    ArrayList<ColumnMetadata> getResultSetMetadata(HiveOperationContext context) throws ErrorException;

    boolean getData(int columnIndex, long dataOffset, long bytesToRead, DataWrapper dataBuffer,
                    HiveExecutionContext executionContext, CurrentBufferContext bufferContext)
            throws ErrorException;

    boolean isMultiCatalogEnabled();

    boolean isSwitchRestrict();

    void setCurrentCatalog(String catalog) throws ErrorException;

    void setCurrentSchema(String schemaName) throws ErrorException;

    void removeOperationHandleFromHeartbeatThread(HiveOperationContext context) throws ErrorException;

    List<String> getQueryLog(HiveOperationContext context, boolean isRetrieveConfig, int startRowsetStartIndex)
            throws ErrorException;

    boolean hasMoreLogs(HiveOperationContext context);

    HiveExecutionContext executeStatement(String sqlCommand, IExecutorUtility executorUtility,
                                          HiveJDBCStatement jdbcStatement) throws ErrorException;

    ArrayList<String> getCatalogs(HiveJDBCStatement jdbcStatement) throws ErrorException;

    /**
     * Lists the schemas; the pattern map and arguments may be ignored by the client.
     */
    ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
            Map<MetadataSourceColumnTag, String> schemaRowPattern, ArrayList<String> searchArgs)
            throws ErrorException;

    ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
            Map<MetadataSourceColumnTag, String> schemaRowPattern, ArrayList<String> searchArgs,
            HiveJDBCStatement jdbcStatement) throws ErrorException;

    /**
     * Lists the tables of a schema (the current schema when it is null or empty).
     */
    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String catalog, String schema) throws ErrorException;

    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
            Map<MetadataSourceColumnTag, String> tableRowPattern, ArrayList<String> searchArgs,
            HiveJDBCStatement jdbcStatement) throws ErrorException;

    /**
     * Lists the columns of a table; none when the table does not exist.
     */
    ArrayList<HiveCommonColumnMetadata> getColumns(String catalog, String schema, String table)
            throws ErrorException;

    ArrayList<HiveCommonColumnMetadata> getColumns(String schemaName, String tableName, String tableType,
                                                   HiveJDBCStatement jdbcStatement) throws ErrorException;

    ArrayList<HiveCommonColumnMetadata> getColumns(
            Map<MetadataSourceColumnTag, String> columnRowPattern, ArrayList<String> searchArgs,
            HiveJDBCStatement jdbcStatement) throws Exception;

    ArrayList<HiveCommonFunctionsMetadataSourceRow> getFunctions(
            Map<MetadataSourceColumnTag, String> functionRowPattern, ArrayList<String> searchArgs,
            HiveJDBCStatement jdbcStatement) throws ErrorException;

    HiveJDBCPlaceholderTable getTable(String catalog, String schemaName, String tableName,
                                      HiveJDBCStatement jdbcStatement) throws ErrorException;
}
