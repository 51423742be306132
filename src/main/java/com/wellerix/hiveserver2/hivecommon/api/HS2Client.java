/*
 * Runs one HiveServer2 session through a TCLIService Thrift client over a binary protocol on the
 * given transport. The constructor may first open a V1 probe session to read the server version,
 * then opens the real session at the highest protocol that version supports and keeps the protocol
 * version the server agreed to. executeStatement polls until the operation finishes and returns a
 * context holding the operation handle; fetchNRows pulls blocks into an HS2Buffer, columnar from
 * V6 on, and getData reads cells from that buffer. The schema, table and column lookups run a
 * server operation and copy all its rows with readAll before mapping fixed column positions. Most
 * requests go through synchronized methods because one Thrift client serves the whole session, and
 * m_settings is shared and updated (server version, alive flag, current schema).
 */
package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.Nullable;
import com.wellerix.hiveserver2.hivecommon.AbstractServerVersionUtils;
import com.wellerix.hiveserver2.hivecommon.DatabaseMetadataInfo;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCStatement;
import com.wellerix.hiveserver2.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonFunctionsMetadataSourceRow;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;
import org.apache.hive.service.cli.thrift.TCLIService;
import org.apache.hive.service.cli.thrift.TCancelOperationReq;
import org.apache.hive.service.cli.thrift.TCloseOperationReq;
import org.apache.hive.service.cli.thrift.TCloseSessionReq;
import org.apache.hive.service.cli.thrift.TColumnDesc;
import org.apache.hive.service.cli.thrift.TExecuteStatementReq;
import org.apache.hive.service.cli.thrift.TExecuteStatementResp;
import org.apache.hive.service.cli.thrift.TFetchOrientation;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;
import org.apache.hive.service.cli.thrift.TFetchResultsResp;
import org.apache.hive.service.cli.thrift.TGetColumnsReq;
import org.apache.hive.service.cli.thrift.TGetColumnsResp;
import org.apache.hive.service.cli.thrift.TGetInfoReq;
import org.apache.hive.service.cli.thrift.TGetInfoResp;
import org.apache.hive.service.cli.thrift.TGetInfoType;
import org.apache.hive.service.cli.thrift.TGetOperationStatusReq;
import org.apache.hive.service.cli.thrift.TGetOperationStatusResp;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.cli.thrift.TGetSchemasReq;
import org.apache.hive.service.cli.thrift.TGetSchemasResp;
import org.apache.hive.service.cli.thrift.TGetTablesReq;
import org.apache.hive.service.cli.thrift.TGetTablesResp;
import org.apache.hive.service.cli.thrift.TOpenSessionReq;
import org.apache.hive.service.cli.thrift.TOpenSessionResp;
import org.apache.hive.service.cli.thrift.TOperationHandle;
import org.apache.hive.service.cli.thrift.TOperationState;
import org.apache.hive.service.cli.thrift.TPrimitiveTypeEntry;
import org.apache.hive.service.cli.thrift.TProtocolVersion;
import org.apache.hive.service.cli.thrift.TSessionHandle;
import org.apache.hive.service.cli.thrift.TStatus;
import org.apache.hive.service.cli.thrift.TStatusCode;
import org.apache.hive.service.cli.thrift.TTypeQualifierValue;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The client of a HiveServer2 session over TCLIService.
 */
public class HS2Client extends HiveClientBase<HS2Buffer> {
    /**
     * Shared with the rest of the connection and written to here: the constructor may set
     * m_serverVersion and m_isConnAlive, and setCurrentSchema replaces m_Schema.
     */
    private final HiveJDBCSettings m_settings;
    private final TTransport m_transport;
    private final TCLIService.Client m_client;
    private final ILogger m_logger;
    private IWarningListener m_warningListener;
    private final TSessionHandle m_session;
    /**
     * The server's answer to the open request, which can be lower than the version asked for;
     * fetchNRows uses it to choose between the row and columnar layouts.
     */
    private final TProtocolVersion m_protocol;
    private final DatabaseMetadataInfo m_dbmdInfo;

    /**
     * Opens a session: reads the server version unless the user set one, then opens the session
     * with the highest protocol version that the server version supports.
     *
     * @param settings        the connection settings.
     * @param transport       the open transport.
     * @param logger          the connection log.
     * @param warningListener the connection's warning listener.
     * @throws ErrorException when the server refuses the session.
     */
    public HS2Client(HiveJDBCSettings settings, TTransport transport, ILogger logger,
                     IWarningListener warningListener) throws ErrorException {
        m_settings = settings;
        m_transport = transport;
        m_client = new TCLIService.Client(new TBinaryProtocol(transport));
        m_logger = logger;
        m_warningListener = warningListener;
        AbstractServerVersionUtils utils = settings.m_platformVersionUtils;
        // Without a configured version, a short V1 session is opened just to ask for the version
        // string. The parsed result is stored in the settings, and that probe session is closed
        // before the real one opens.
        if (!utils.isServerVersionSet(settings.m_serverVersion)) {
            TSessionHandle probe = openSession(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1).getSessionHandle();
            settings.m_serverVersion = utils.parseServerVersion(getServerVersion(probe), logger);
            closeSession(probe);
        }
        // The highest supported version wins, checked from V8 down to V1; a server version that
        // supports V6 but not V8 gets V6.
        TProtocolVersion protocol = utils.supportsV8Protocol(settings.m_serverVersion)
                ? TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V8
                : utils.supportsV6Protocol(settings.m_serverVersion)
                ? TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6
                : utils.supportsV3Protocol(settings.m_serverVersion)
                ? TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V3
                : TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1;
        TOpenSessionResp session = openSession(protocol);
        m_session = session.getSessionHandle();
        // The protocol the server answered with is kept, not the one requested, so later layout
        // choices follow what the server will actually send.
        m_protocol = session.getServerProtocolVersion();
        m_dbmdInfo = new DatabaseMetadataInfo(settings.m_dbmsName, getServerVersion(m_session));
        // closeSession closes the server session only while this flag is set, and isSessionValid
        // also reads it.
        settings.m_isConnAlive = true;
        if (null != settings.m_Schema && !settings.m_Schema.isEmpty()) {
            // Backticks inside the name are doubled so it stays one quoted identifier: a`b becomes
            // `a``b`. The USE operation returns nothing to read, so it is closed at once.
            closeOperation(executeStatement("USE `" + settings.m_Schema.replace("`", "``") + "`", null));
        }
    }

    /**
     * @return the protocol version the server agreed to.
     */
    public TProtocolVersion getProtocolVersion() {
        return m_protocol;
    }

    private TOpenSessionResp openSession(TProtocolVersion protocol) throws ErrorException {
        TOpenSessionReq request = new TOpenSessionReq(protocol);
        // Without a user id in the settings, the platform default user name is sent.
        request.setUsername(null == m_settings.m_uid ? m_settings.m_platformDefaultUID : m_settings.m_uid);
        request.setPassword(m_settings.m_pwd);
        // Transport failures become CONN_SESSION_ERR through call, and an error status in the
        // response becomes the same key through check.
        TOpenSessionResp response = call(HiveJDBCMessageKey.CONN_SESSION_ERR, () -> m_client.OpenSession(request));
        check(response.getStatus(), HiveJDBCMessageKey.CONN_SESSION_ERR);
        return response;
    }

    private String getServerVersion(TSessionHandle session) throws ErrorException {
        TGetInfoResp response = call(HiveJDBCMessageKey.CONN_SESSION_ERR,
                () -> m_client.GetInfo(new TGetInfoReq(session, TGetInfoType.CLI_DBMS_VER)));
        check(response.getStatus(), HiveJDBCMessageKey.CONN_SESSION_ERR);
        // The CLI_DBMS_VER answer is the server's version string; it is read again on the real
        // session for the metadata info.
        return response.getInfoValue().getStringValue();
    }

    private void closeSession(TSessionHandle session) throws ErrorException {
        check(call(HiveJDBCMessageKey.CONN_SESSION_ERR, () -> m_client.CloseSession(new TCloseSessionReq(session)))
                .getStatus(), HiveJDBCMessageKey.CONN_SESSION_ERR);
    }

    /**
     * Only ERROR_STATUS and INVALID_HANDLE_STATUS fail; SUCCESS_WITH_INFO and STILL_EXECUTING pass
     * without a warning.
     */
    private static void check(TStatus status, HiveJDBCMessageKey key) throws ErrorException {
        if (TStatusCode.ERROR_STATUS == status.getStatusCode()
                || TStatusCode.INVALID_HANDLE_STATUS == status.getStatusCode()) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key.name(), status.getErrorMessage());
        }
    }

    /**
     * Builds the keyed message with its parameters and keeps the underlying exception as the
     * cause.
     */
    private static ErrorException error(HiveJDBCMessageKey key, Exception cause, String... params) {
        ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key.name(), params);
        error.initCause(cause);
        return error;
    }

    /**
     * A request to the server.
     *
     * @param <R> the response type.
     */
    private interface ServerCall<R> {
        R call() throws Exception;
    }

    /**
     * Makes a request to the server; a failure other than an ErrorException becomes one with the
     * message of the key.
     */
    private static <R> R call(HiveJDBCMessageKey key, ServerCall<R> request) throws ErrorException {
        // An ErrorException is rethrown unchanged, so one raised by check inside the request keeps
        // its own key and message; every other exception is wrapped with its message as the only
        // parameter.
        try {
            return request.call();
        } catch (ErrorException e) {
            throw e;
        } catch (Exception e) {
            throw error(key, e, e.getMessage());
        }
    }

    @Override
    public synchronized HiveExecutionContext executeStatement(String query, IExecutorUtility executorUtility)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, query);
        try {
            // This request does not use call, because its failures need the SQL state and query
            // text as extra message parameters.
            TExecuteStatementResp response = m_client.ExecuteStatement(new TExecuteStatementReq(m_session, query));
            TStatus status = response.getStatus();
            // Only ERROR_STATUS is treated as failure at submit time; the server's message, SQL
            // state and query text become the message parameters.
            if (TStatusCode.ERROR_STATUS == status.getStatusCode()) {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_GENERAL.name(),
                        status.getErrorMessage(), status.getSqlState(), query);
            }
            TOperationHandle handle = response.getOperationHandle();
            TGetOperationStatusResp state;
            // GetOperationStatus is sent again immediately while the operation is initialized,
            // pending or running, so this method returns only after the statement has fully run.
            do {
                state = m_client.GetOperationStatus(new TGetOperationStatusReq(handle));
            } while (TOperationState.RUNNING_STATE == state.getOperationState()
                    || TOperationState.PENDING_STATE == state.getOperationState()
                    || TOperationState.INITIALIZED_STATE == state.getOperationState());
            // Every other final state, such as error, canceled or closed, fails with the status
            // response's message and SQL state.
            if (TOperationState.FINISHED_STATE != state.getOperationState()) {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_GENERAL.name(),
                        state.getErrorMessage(), state.getSqlState(), query);
            }
            HiveExecutionContext context = new HiveExecutionContext(m_settings);
            context.m_operationHandle = handle;
            context.m_isExecutionComplete = true;
            context.m_operation = query;
            context.m_hasResultSet = handle.isHasResultSet();
            // -1 marks a count the server did not report; otherwise the handle's modified row
            // count is used.
            context.m_rowCount = handle.isSetModifiedRowCount() ? (long) handle.getModifiedRowCount() : -1;
            return context;
        } catch (ErrorException e) {
            throw e;
        } catch (Exception e) {
            // Transport and other unexpected failures get the generic SQL state HY000 along with
            // the query.
            throw error(HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_GENERAL, e, e.getMessage(), "HY000", query);
        }
    }

    @Override
    public void executeUpdate(String query, IExecutorUtility utility) throws ErrorException {
        // The result is never read; the operation is closed as soon as it finishes.
        closeOperation(executeStatement(query, utility));
    }

    @Override
    public ArrayList<ColumnMetadata> getResultSetMetadata(HiveOperationContext context) throws ErrorException {
        return call(HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR, () -> {
            TGetResultSetMetadataResp response = m_client.GetResultSetMetadata(
                    new TGetResultSetMetadataReq((TOperationHandle) context.m_operationHandle));
            check(response.getStatus(), HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR);
            ArrayList<ColumnMetadata> columns = new ArrayList<>();
            for (TColumnDesc column : response.getSchema().getColumns()) {
                // Only the first type entry is looked at; a column whose first entry is not
                // primitive, such as an array, map or struct, is reported as STRING.
                TPrimitiveTypeEntry type = column.getTypeDesc().getTypes().get(0).isSetPrimitiveEntry()
                        ? column.getTypeDesc().getTypes().get(0).getPrimitiveEntry() : null;
                // The Thrift enum name minus its suffix becomes the Hive type name: DECIMAL_TYPE
                // gives DECIMAL, VARCHAR_TYPE gives VARCHAR.
                String typeName = null == type ? "STRING" : type.getType().name().replace("_TYPE", "");
                if (null != type && type.isSetTypeQualifiers()) {
                    Map<String, TTypeQualifierValue> qualifiers = type.getTypeQualifiers().getQualifiers();
                    // Qualifiers are appended in Hive's type syntax: precision 10 with scale 2
                    // gives DECIMAL(10,2), and characterMaximumLength 20 on VARCHAR gives
                    // VARCHAR(20).
                    if (qualifiers.containsKey("precision")) {
                        typeName += "(" + qualifiers.get("precision").getI32Value() + ","
                                + qualifiers.get("scale").getI32Value() + ")";
                    } else if (qualifiers.containsKey("characterMaximumLength")) {
                        typeName += "(" + qualifiers.get("characterMaximumLength").getI32Value() + ")";
                    }
                }
                // Result columns get the platform catalog, no schema or table, and are always
                // marked nullable.
                columns.add(DataTypeUtilities.createColumn(m_settings.m_platformCatalog, null, null,
                        column.getColumnName(), column.getComment(),
                        DataTypeUtilities.mapHiveTypeNameToSqltype(typeName, 1, m_settings), typeName, 1,
                        Nullable.NULLABLE.getIntValue(), m_settings));
            }
            return columns;
        });
    }

    @Override
    public void fetchRows(HiveOperationContext context, RowsetBuffer<HS2Buffer> buffer) throws ErrorException {
        fetchNRows(context, buffer, m_settings.m_rowsFetchedPerBlock);
    }

    @Override
    public synchronized void fetchNRows(HiveOperationContext context, RowsetBuffer<HS2Buffer> buffer,
                                        int numOfRows) throws ErrorException {
        TFetchResultsResp response = call(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR,
                () -> m_client.FetchResults(new TFetchResultsReq(
                        (TOperationHandle) context.m_operationHandle, TFetchOrientation.FETCH_NEXT, numOfRows)));
        check(response.getStatus(), HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR);
        // Protocol V6 and later send columnar row sets: a session agreed at V8 reads columns, one
        // at V3 reads rows.
        buffer.getBuffer().setRowSet(response.getResults(),
                m_protocol.getValue() >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue());
        // An empty block marks the end of the results by clearing the context's
        // m_serverHasMoreRows; a block with rows is set up for reading from its first row.
        buffer.m_bufferHasMoreRows = 0 < buffer.getBuffer().getNumRowsInBuffer();
        if (buffer.m_bufferHasMoreRows) {
            buffer.initializeBuffer();
        } else {
            context.m_serverHasMoreRows = false;
        }
    }

    @Override
    public RowsetBuffer<HS2Buffer> makeRowsetBuffer(HiveOperationContext context) {
        return new RowsetBuffer<>(new HS2Buffer());
    }

    @Override
    public void checkFetchErrors(RowsetBuffer<HS2Buffer> buffer) {
    }

    @Override
    public boolean getData(int columnIndex, long dataOffset, long bytesToRead, DataWrapper dataBuffer,
                           HiveExecutionContext executionContext, CurrentBufferContext bufferContext)
            throws ErrorException {
        // The SQL type comes from the buffer context's column types at the same index, and the
        // statement text is passed on only when an execution context is given.
        return bufferContext.m_currentBuffer.getBuffer().getData(columnIndex, dataOffset, bytesToRead, dataBuffer,
                bufferContext.m_currentRowInBuffer, bufferContext.m_columnTypes[columnIndex],
                null == executionContext ? null : executionContext.m_operation, m_settings);
    }

    @Override
    public synchronized void closeOperation(HiveOperationContext context) throws ErrorException {
        // Closing does nothing without a handle, and the handle is cleared afterwards, so a second
        // close of the same context does nothing.
        if (null == context || null == context.m_operationHandle) {
            return;
        }
        call(HiveJDBCMessageKey.CONN_SESSION_ERR,
                () -> m_client.CloseOperation(new TCloseOperationReq((TOperationHandle) context.m_operationHandle)));
        context.m_operationHandle = null;
    }

    @Override
    public synchronized void cancelOperation(HiveOperationContext context) throws ErrorException {
        if (null == context || null == context.m_operationHandle) {
            return;
        }
        // Unlike closeOperation, the cancel response's status is checked, and the handle stays in
        // the context.
        check(call(HiveJDBCMessageKey.CONN_SESSION_ERR,
                () -> m_client.CancelOperation(new TCancelOperationReq((TOperationHandle) context.m_operationHandle)))
                .getStatus(), HiveJDBCMessageKey.CONN_SESSION_ERR);
    }

    @Override
    public synchronized void closeSession() throws ErrorException {
        // The flag is cleared before the request, so a later call does not try again, even if this
        // close fails.
        if (m_settings.m_isConnAlive) {
            m_settings.m_isConnAlive = false;
            closeSession(m_session);
        }
    }

    @Override
    public void disconnect() throws ErrorException {
        // The transport is closed even when closing the session throws.
        try {
            closeSession();
        } finally {
            m_transport.close();
        }
    }

    /**
     * Reads all rows of a metadata operation, then closes it.
     *
     * @param handle the operation.
     * @param status the status the server answered the request with.
     * @param key    the message key of a failure.
     * @return the rows.
     * @throws ErrorException when the server failed the request or the fetch.
     */
    private List<Object[]> readAll(TOperationHandle handle, TStatus status, HiveJDBCMessageKey key)
            throws ErrorException {
        // The request's own status is checked first, so a failed metadata request never gets
        // fetched from.
        check(status, key);
        HiveExecutionContext context = new HiveExecutionContext(m_settings);
        context.m_operationHandle = handle;
        context.m_isExecutionComplete = true;
        List<Object[]> rows = new ArrayList<>();
        // The column count comes from the operation's result metadata and sets the width of each
        // copied row.
        int columns = getResultSetMetadata(context).size();
        RowsetBuffer<HS2Buffer> buffer = makeRowsetBuffer(context);
        fetchNRows(context, buffer, m_settings.m_rowsFetchedPerBlock);
        // fetchNRows clears the flag only on an empty block, so each block with rows is copied out
        // before the next fetch replaces the buffer's row set, and the loop ends after the first
        // empty block.
        while (context.m_serverHasMoreRows) {
            for (int row = 0; row < buffer.getBuffer().getNumRowsInBuffer(); row++) {
                buffer.getBuffer().parseRow(row);
                Object[] values = new Object[columns];
                for (int column = 0; column < columns; column++) {
                    values[column] = buffer.getBuffer().getValue(column);
                }
                rows.add(values);
            }
            fetchNRows(context, buffer, m_settings.m_rowsFetchedPerBlock);
        }
        closeOperation(context);
        return rows;
    }

    @Override
    public synchronized ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
            Map<MetadataSourceColumnTag, String> schemaRowPattern, ArrayList<String> searchArgs)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, schemaRowPattern);
        TGetSchemasReq request = new TGetSchemasReq(m_session);
        request.setSchemaName(
                null == schemaRowPattern ? null : schemaRowPattern.get(MetadataSourceColumnTag.SCHEMA_NAME));
        TGetSchemasResp response =
                call(HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR, () -> m_client.GetSchemas(request));
        ArrayList<HiveCommonSchemasMetadataSourceRow> schemas = new ArrayList<>();
        for (Object[] row : readAll(response.getOperationHandle(), response.getStatus(),
                HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR)) {
            // Column 0 of the schemas result holds the schema name.
            schemas.add(new HiveCommonSchemasMetadataSourceRow(getCurrentCatalog(), (String) row[0]));
        }
        return schemas;
    }

    @Override
    public synchronized ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String catalog, String schema)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema);
        TGetTablesReq request = new TGetTablesReq(m_session);
        // A null or empty schema means the session's current schema.
        request.setSchemaName(null == schema || schema.isEmpty() ? getCurrentSchema() : schema);
        TGetTablesResp response = call(HiveJDBCMessageKey.HIVE_METADATA_TABLE_ERR, () -> m_client.GetTables(request));
        ArrayList<HiveCommonTablesMetadataSourceRow> tables = new ArrayList<>();
        for (Object[] row : readAll(response.getOperationHandle(), response.getStatus(),
                HiveJDBCMessageKey.HIVE_METADATA_TABLE_ERR)) {
            // Positions follow the JDBC getTables layout: 1 schema, 2 table name, 3 table type, 4
            // remarks.
            tables.add(new HiveCommonTablesMetadataSourceRow(getCurrentCatalog(), (String) row[1],
                    (String) row[2], (String) row[3], (String) row[4]));
        }
        return tables;
    }

    @Override
    public synchronized ArrayList<HiveCommonColumnMetadata> getColumns(String catalog, String schema, String table)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schema, table);
        TGetColumnsReq request = new TGetColumnsReq(m_session);
        request.setSchemaName(null == schema || schema.isEmpty() ? getCurrentSchema() : schema);
        request.setTableName(table);
        TGetColumnsResp response =
                call(HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR, () -> m_client.GetColumns(request));
        ArrayList<HiveCommonColumnMetadata> columns = new ArrayList<>();
        for (Object[] row : readAll(response.getOperationHandle(), response.getStatus(),
                HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR)) {
            // Positions follow the JDBC getColumns layout: 1 schema, 2 table, 3 column name, 5
            // type name (uppercased so it matches the type mapping), 10 nullability, 11 remarks.
            String typeName = ((String) row[5]).toUpperCase();
            columns.add(DataTypeUtilities.createColumn(getCurrentCatalog(), (String) row[1], (String) row[2],
                    (String) row[3], (String) row[11],
                    DataTypeUtilities.mapHiveTypeNameToSqltype(typeName, 1, m_settings), typeName, 1, ((Number) row[10]).intValue(), m_settings));
        }
        return columns;
    }

    @Override
    public boolean isSessionValid() {
        // A session counts as valid only while it is marked alive and the transport is still open.
        return m_settings.m_isConnAlive && m_transport.isOpen();
    }

    @Override
    public int getBinaryColumnSize() {
        return m_settings.m_binaryColumnSize;
    }

    @Override
    public short getStringColumnSize() {
        return m_settings.m_stringColumnSize;
    }

    @Override
    public String getCurrentCatalog() {
        return m_settings.m_catalog;
    }

    @Override
    public String getCurrentSchema() {
        return m_settings.m_Schema;
    }

    @Override
    public DatabaseMetadataInfo getDatabaseMetadataInfo() {
        return m_dbmdInfo;
    }

    @Override
    public ILogger getLogger() {
        return m_logger;
    }

    @Override
    public IWarningListener getWarningListener() {
        return m_warningListener;
    }

    @Override
    public void setWarningListener(IWarningListener warningListener) {
        m_warningListener = warningListener;
    }

    @Override
    public boolean isMultiCatalogEnabled() {
        return false;
    }

    @Override
    public boolean isSwitchRestrict() {
        return m_settings.m_switchCataANDSchema;
    }

    @Override
    public void setCurrentCatalog(String catalog) {
    }

    @Override
    public void setCurrentSchema(String schemaName) {
        m_settings.m_Schema = schemaName;
    }

    @Override
    public void removeOperationHandleFromHeartbeatThread(HiveOperationContext context) {
    }

    @Override
    public List<String> getQueryLog(HiveOperationContext context, boolean isRetrieveConfig, int startRowsetStartIndex) {
        return Collections.emptyList();
    }

    @Override
    public boolean hasMoreLogs(HiveOperationContext context) {
        return false;
    }

    @Override
    public HiveExecutionContext executeStatement(String sqlCommand, IExecutorUtility executorUtility,
                                                 HiveJDBCStatement jdbcStatement) throws ErrorException {
        return executeStatement(sqlCommand, executorUtility);
    }

    @Override
    public ArrayList<String> getCatalogs(HiveJDBCStatement jdbcStatement) {
        // The platform catalog is the only catalog reported.
        return new ArrayList<>(List.of(m_settings.m_platformCatalog));
    }

    @Override
    public ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
            Map<MetadataSourceColumnTag, String> schemaRowPattern, ArrayList<String> searchArgs,
            HiveJDBCStatement jdbcStatement) throws ErrorException {
        return getSchemas(schemaRowPattern, searchArgs);
    }

    @Override
    public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
            Map<MetadataSourceColumnTag, String> tableRowPattern, ArrayList<String> searchArgs,
            HiveJDBCStatement jdbcStatement) throws ErrorException {
        // Only the schema name from the pattern is passed on; the lookup then falls back to the
        // current schema when that is null or empty.
        return getTables(null,
                null == tableRowPattern ? null : tableRowPattern.get(MetadataSourceColumnTag.SCHEMA_NAME));
    }

    @Override
    public ArrayList<HiveCommonColumnMetadata> getColumns(String schemaName, String tableName, String tableType,
                                                          HiveJDBCStatement jdbcStatement) throws ErrorException {
        return getColumns(null, schemaName, tableName);
    }

    @Override
    public ArrayList<HiveCommonColumnMetadata> getColumns(
            Map<MetadataSourceColumnTag, String> columnRowPattern, ArrayList<String> searchArgs,
            HiveJDBCStatement jdbcStatement) throws ErrorException {
        // Unlike the other pattern overloads, this one needs a non-null pattern map.
        return getColumns(null, columnRowPattern.get(MetadataSourceColumnTag.SCHEMA_NAME),
                columnRowPattern.get(MetadataSourceColumnTag.TABLE_NAME));
    }

    @Override
    public ArrayList<HiveCommonFunctionsMetadataSourceRow> getFunctions(
            Map<MetadataSourceColumnTag, String> functionRowPattern, ArrayList<String> searchArgs,
            HiveJDBCStatement jdbcStatement) {
        return new ArrayList<>();
    }

    @Override
    public HiveJDBCPlaceholderTable getTable(String catalog, String schemaName, String tableName,
                                             HiveJDBCStatement jdbcStatement) throws ErrorException {
        ArrayList<HiveCommonColumnMetadata> columns = getColumns(catalog, schemaName, tableName);
        // A table with no columns found is reported as null.
        return columns.isEmpty() ? null : new HiveJDBCPlaceholderTable(columns);
    }

    @Override
    protected TProtocol getProtocol() {
        // This is the output side of the binary protocol that the client was built on over the
        // session's transport.
        return m_client.getOutputProtocol();
    }
}
