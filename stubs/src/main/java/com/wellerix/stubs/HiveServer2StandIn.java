/*
 * Test stand-in for a HiveServer2, not a real server: a small Thrift TCLIService server on
 * loopback that hands the SQL it receives to an in-memory H2 database (see HiveDialect).
 */
package com.wellerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.hive.service.cli.thrift.TBinaryColumn;
import org.apache.hive.service.cli.thrift.TBoolColumn;
import org.apache.hive.service.cli.thrift.TBoolValue;
import org.apache.hive.service.cli.thrift.TByteColumn;
import org.apache.hive.service.cli.thrift.TByteValue;
import org.apache.hive.service.cli.thrift.TCLIService;
import org.apache.hive.service.cli.thrift.TCLIServiceConstants;
import org.apache.hive.service.cli.thrift.TCancelDelegationTokenReq;
import org.apache.hive.service.cli.thrift.TCancelDelegationTokenResp;
import org.apache.hive.service.cli.thrift.TCancelOperationReq;
import org.apache.hive.service.cli.thrift.TCancelOperationResp;
import org.apache.hive.service.cli.thrift.TCloseOperationReq;
import org.apache.hive.service.cli.thrift.TCloseOperationResp;
import org.apache.hive.service.cli.thrift.TCloseSessionReq;
import org.apache.hive.service.cli.thrift.TCloseSessionResp;
import org.apache.hive.service.cli.thrift.TColumn;
import org.apache.hive.service.cli.thrift.TColumnDesc;
import org.apache.hive.service.cli.thrift.TColumnValue;
import org.apache.hive.service.cli.thrift.TDoubleColumn;
import org.apache.hive.service.cli.thrift.TDoubleValue;
import org.apache.hive.service.cli.thrift.TExecuteStatementReq;
import org.apache.hive.service.cli.thrift.TExecuteStatementResp;
import org.apache.hive.service.cli.thrift.TFetchOrientation;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;
import org.apache.hive.service.cli.thrift.TFetchResultsResp;
import org.apache.hive.service.cli.thrift.TGetCatalogsReq;
import org.apache.hive.service.cli.thrift.TGetCatalogsResp;
import org.apache.hive.service.cli.thrift.TGetColumnsReq;
import org.apache.hive.service.cli.thrift.TGetColumnsResp;
import org.apache.hive.service.cli.thrift.TGetDelegationTokenReq;
import org.apache.hive.service.cli.thrift.TGetDelegationTokenResp;
import org.apache.hive.service.cli.thrift.TGetFunctionsReq;
import org.apache.hive.service.cli.thrift.TGetFunctionsResp;
import org.apache.hive.service.cli.thrift.TGetInfoReq;
import org.apache.hive.service.cli.thrift.TGetInfoResp;
import org.apache.hive.service.cli.thrift.TGetInfoValue;
import org.apache.hive.service.cli.thrift.TGetOperationStatusReq;
import org.apache.hive.service.cli.thrift.TGetOperationStatusResp;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.cli.thrift.TGetSchemasReq;
import org.apache.hive.service.cli.thrift.TGetSchemasResp;
import org.apache.hive.service.cli.thrift.TGetTableTypesReq;
import org.apache.hive.service.cli.thrift.TGetTableTypesResp;
import org.apache.hive.service.cli.thrift.TGetTablesReq;
import org.apache.hive.service.cli.thrift.TGetTablesResp;
import org.apache.hive.service.cli.thrift.TGetTypeInfoReq;
import org.apache.hive.service.cli.thrift.TGetTypeInfoResp;
import org.apache.hive.service.cli.thrift.THandleIdentifier;
import org.apache.hive.service.cli.thrift.TI16Column;
import org.apache.hive.service.cli.thrift.TI16Value;
import org.apache.hive.service.cli.thrift.TI32Column;
import org.apache.hive.service.cli.thrift.TI32Value;
import org.apache.hive.service.cli.thrift.TI64Column;
import org.apache.hive.service.cli.thrift.TI64Value;
import org.apache.hive.service.cli.thrift.TOpenSessionReq;
import org.apache.hive.service.cli.thrift.TOpenSessionResp;
import org.apache.hive.service.cli.thrift.TOperationHandle;
import org.apache.hive.service.cli.thrift.TOperationState;
import org.apache.hive.service.cli.thrift.TOperationType;
import org.apache.hive.service.cli.thrift.TPrimitiveTypeEntry;
import org.apache.hive.service.cli.thrift.TProtocolVersion;
import org.apache.hive.service.cli.thrift.TRenewDelegationTokenReq;
import org.apache.hive.service.cli.thrift.TRenewDelegationTokenResp;
import org.apache.hive.service.cli.thrift.TRow;
import org.apache.hive.service.cli.thrift.TRowSet;
import org.apache.hive.service.cli.thrift.TSessionHandle;
import org.apache.hive.service.cli.thrift.TStatus;
import org.apache.hive.service.cli.thrift.TStatusCode;
import org.apache.hive.service.cli.thrift.TStringColumn;
import org.apache.hive.service.cli.thrift.TStringValue;
import org.apache.hive.service.cli.thrift.TTableSchema;
import org.apache.hive.service.cli.thrift.TTypeDesc;
import org.apache.hive.service.cli.thrift.TTypeEntry;
import org.apache.hive.service.cli.thrift.TTypeId;
import org.apache.hive.service.cli.thrift.TTypeQualifierValue;
import org.apache.hive.service.cli.thrift.TTypeQualifiers;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TSaslServerTransport;
import org.apache.thrift.transport.TServerSocket;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A HiveServer2 stand-in: a TCLIService over {@link HiveDialect}, served over binary Thrift, SASL
 * PLAIN or HTTP, each optionally with TLS. Statements run synchronously in H2; results are kept in
 * the operation and fetched row-based below protocol V6 and columnar from V6.
 */
public class HiveServer2StandIn implements TCLIService.Iface, AutoCloseable {
    /** Name of the security provider that holds the PLAIN SASL server factory. */
    private static final String s_providerName = "HiveStandInPlainSasl";

    private final String m_serverVersion;
    private final String m_transport;
    private final String m_keyStorePath;
    private final String m_keyStorePassword;
    private final Map<UUID, Session> m_sessions = new ConcurrentHashMap<>();
    private final Map<UUID, Operation> m_operations = new ConcurrentHashMap<>();
    private HiveDialect m_dialect;
    private TServer m_server;
    private HttpServer m_httpServer;
    private ExecutorService m_executor;

    /** One client session: its own H2 connection and the protocol version agreed on. */
    private static final class Session {
        private final UUID m_id = UUID.randomUUID();
        private final Connection m_connection;
        private final TProtocolVersion m_protocol;

        private Session(Connection connection, TProtocolVersion protocol) {
            m_connection = connection;
            m_protocol = protocol;
        }
    }

    /** One operation: its state and, once finished, its result and fetch position. */
    private static final class Operation {
        private final UUID m_id = UUID.randomUUID();
        private final Session m_session;
        private final TOperationType m_type;
        private volatile TOperationState m_state = TOperationState.FINISHED_STATE;
        private volatile HiveDialect.Result m_result;
        private SQLException m_error;
        private int m_position;

        private Operation(Session session, TOperationType type) {
            m_session = session;
            m_type = type;
        }

        private TOperationHandle handle() {
            boolean rows = null != m_result && m_result.hasRows();
            TOperationHandle handle = new TOperationHandle(identifier(m_id), m_type, rows);
            if (null != m_result && !rows) {
                handle.setModifiedRowCount(m_result.m_updateCount);
            }
            return handle;
        }
    }

    /** A function of the stand-in's API that may fail in H2. */
    private interface SqlCall {
        HiveDialect.Result run(Connection connection) throws SQLException;
    }

    /**
     * Creates a stand-in; {@link #start(int)} serves it.
     *
     * @param serverVersion    the version GetInfo reports as CLI_DBMS_VER, e.g. {@code 1.2.1}.
     * @param transport        {@code binary}, {@code sasl} or {@code http}.
     * @param keyStorePath     a JKS key store to serve TLS with, or null for none.
     * @param keyStorePassword the key store password.
     */
    public HiveServer2StandIn(String serverVersion, String transport, String keyStorePath,
                              String keyStorePassword) {
        m_serverVersion = serverVersion;
        m_transport = transport;
        m_keyStorePath = keyStorePath;
        m_keyStorePassword = keyStorePassword;
    }

    /**
     * Starts serving on 127.0.0.1 in background threads.
     *
     * @param port the port, 0 for any free one.
     * @return the bound port.
     * @throws Exception if the port, the key store or H2 fails.
     */
    public int start(int port) throws Exception {
        if (!m_transport.matches("(?i)binary|sasl|http")) {
            throw new IllegalArgumentException(
                "transport must be binary, sasl or http: " + m_transport);
        }
        m_dialect = new HiveDialect();
        m_executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "hs2-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        SSLContext ssl = null == m_keyStorePath ? null : sslContext();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        TProcessor processor = new TCLIService.Processor<>(this);
        if ("http".equalsIgnoreCase(m_transport)) {
            if (null == ssl) {
                m_httpServer = HttpServer.create(address, 0);
            } else {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                m_httpServer = https;
            }
            m_httpServer.createContext("/cliservice", exchange -> serveHttp(exchange, processor));
            m_httpServer.setExecutor(m_executor);
            m_httpServer.start();
            return m_httpServer.getAddress().getPort();
        }
        ServerSocket socket = null == ssl
            ? new ServerSocket() : ssl.getServerSocketFactory().createServerSocket();
        socket.bind(address);
        TThreadPoolServer.Args args = new TThreadPoolServer.Args(new TServerSocket(socket))
            .processor(processor)
            .protocolFactory(new TBinaryProtocol.Factory())
            .executorService(m_executor);
        if ("sasl".equalsIgnoreCase(m_transport)) {
            registerPlainSasl();
            TSaslServerTransport.Factory sasl = new TSaslServerTransport.Factory();
            sasl.addServerDefinition("PLAIN", "hive", "localhost", new HashMap<>(),
                callbacks -> { });
            args.transportFactory(sasl);
        }
        m_server = new TThreadPoolServer(args);
        Thread thread = new Thread(m_server::serve, "hs2-stand-in-accept");
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    /**
     * Stops serving and drops the database.
     */
    @Override
    public void close() {
        if (null != m_server) {
            m_server.stop();
        }
        if (null != m_httpServer) {
            m_httpServer.stop(0);
        }
        if (null != m_executor) {
            m_executor.shutdownNow();
        }
        for (Session session : m_sessions.values()) {
            closeQuietly(session.m_connection);
        }
        m_sessions.clear();
        m_operations.clear();
        if (null != m_dialect) {
            m_dialect.close();
        }
    }

    /**
     * Runs a stand-in from the command line until it is killed.
     *
     * @param args {@code --port N --version V --transport binary|sasl|http
     *             [--keystore PATH --keystorePwd PWD]}; defaults 10000, 1.2.1, sasl.
     * @throws Exception if the server cannot start.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = HiveDialect.options(args);
        HiveServer2StandIn server = new HiveServer2StandIn(
            options.getOrDefault("--version", "1.2.1"), options.getOrDefault("--transport", "sasl"),
            options.get("--keystore"), options.get("--keystorePwd"));
        int port = server.start(Integer.parseInt(options.getOrDefault("--port", "10000")));
        System.out.println("HiveServer2 stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** {@inheritDoc} */
    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req) {
        TProtocolVersion version = req.getClient_protocol().getValue()
            < TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V8.getValue()
            ? req.getClient_protocol() : TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V8;
        TOpenSessionResp resp = new TOpenSessionResp(ok(), version);
        try {
            Connection connection = m_dialect.openSession();
            Map<String, String> conf = req.getConfiguration();
            String database = null == conf ? null : conf.get("use:database");
            if (null != database && !database.isEmpty()) {
                try {
                    m_dialect.execute(connection, "USE `" + database.replace("`", "``") + "`");
                } catch (SQLException e) {
                    closeQuietly(connection);
                    throw e;
                }
            }
            Session session = new Session(connection, version);
            m_sessions.put(session.m_id, session);
            resp.setSessionHandle(new TSessionHandle(identifier(session.m_id)));
        } catch (SQLException e) {
            resp.setStatus(error(e.getMessage(), e.getSQLState(), e.getErrorCode()));
        }
        return resp;
    }

    /** {@inheritDoc} */
    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req) {
        Session session = m_sessions.remove(key(req.getSessionHandle().getSessionId()));
        if (null == session) {
            return new TCloseSessionResp(invalidHandle());
        }
        m_operations.values().removeIf(op -> op.m_session == session);
        closeQuietly(session.m_connection);
        return new TCloseSessionResp(ok());
    }

    /** {@inheritDoc} */
    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) {
        if (null == session(req.getSessionHandle())) {
            return new TGetInfoResp(invalidHandle(), TGetInfoValue.stringValue(""));
        }
        switch (req.getInfoType()) {
            case CLI_DBMS_VER:
                return new TGetInfoResp(ok(), TGetInfoValue.stringValue(m_serverVersion));
            case CLI_DBMS_NAME:
                return new TGetInfoResp(ok(), TGetInfoValue.stringValue("Apache Hive"));
            case CLI_SERVER_NAME:
                return new TGetInfoResp(ok(), TGetInfoValue.stringValue("Hive"));
            default:
                return new TGetInfoResp(notSupported(), TGetInfoValue.stringValue(""));
        }
    }

    /** {@inheritDoc} */
    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
        Session session = session(req.getSessionHandle());
        if (null == session) {
            return new TExecuteStatementResp(invalidHandle());
        }
        Operation op = new Operation(session, TOperationType.EXECUTE_STATEMENT);
        // Runs the statement to completion before replying, even when the request sets runAsync,
        // so a new operation is always FINISHED_STATE or ERROR_STATE. A real HiveServer2 runs an
        // asynchronous statement in the background and reports PENDING_STATE or RUNNING_STATE
        // until it ends.
        try {
            synchronized (session) {
                op.m_result = m_dialect.execute(session.m_connection, req.getStatement());
            }
        } catch (SQLException e) {
            if (!req.isRunAsync()) {
                return new TExecuteStatementResp(
                    error(e.getMessage(), e.getSQLState(), e.getErrorCode()));
            }
            // An asynchronous client learns of the failure from GetOperationStatus.
            op.m_state = TOperationState.ERROR_STATE;
            op.m_error = e;
        }
        m_operations.put(op.m_id, op);
        TExecuteStatementResp resp = new TExecuteStatementResp(ok());
        resp.setOperationHandle(op.handle());
        return resp;
    }

    /** {@inheritDoc} */
    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) {
        TGetCatalogsResp resp = new TGetCatalogsResp();
        Operation op = metadata(req.getSessionHandle(), TOperationType.GET_CATALOGS,
            resp::setStatus, connection -> HiveDialect.Result.of(new String[] {"TABLE_CAT"},
                new int[] {Types.VARCHAR}, new ArrayList<>()));
        resp.setOperationHandle(null == op ? null : op.handle());
        return resp;
    }

    /** {@inheritDoc} */
    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req) {
        TGetSchemasResp resp = new TGetSchemasResp();
        Operation op = metadata(req.getSessionHandle(), TOperationType.GET_SCHEMAS, resp::setStatus,
            connection -> m_dialect.getSchemas(connection, req.getSchemaName()));
        resp.setOperationHandle(null == op ? null : op.handle());
        return resp;
    }

    /** {@inheritDoc} */
    @Override
    public TGetTablesResp GetTables(TGetTablesReq req) {
        TGetTablesResp resp = new TGetTablesResp();
        Operation op = metadata(req.getSessionHandle(), TOperationType.GET_TABLES, resp::setStatus,
            connection -> m_dialect.getTables(connection, req.getSchemaName(), req.getTableName(),
                req.getTableTypes()));
        resp.setOperationHandle(null == op ? null : op.handle());
        return resp;
    }

    /** {@inheritDoc} */
    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req) {
        TGetColumnsResp resp = new TGetColumnsResp();
        Operation op = metadata(req.getSessionHandle(), TOperationType.GET_COLUMNS, resp::setStatus,
            connection -> m_dialect.getColumns(connection, req.getSchemaName(), req.getTableName(),
                req.getColumnName()));
        resp.setOperationHandle(null == op ? null : op.handle());
        return resp;
    }

    /** {@inheritDoc} */
    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) {
        Operation op = operation(req.getOperationHandle());
        if (null == op) {
            return new TGetOperationStatusResp(invalidHandle());
        }
        TGetOperationStatusResp resp = new TGetOperationStatusResp(ok());
        resp.setOperationState(op.m_state);
        if (null != op.m_error) {
            resp.setErrorMessage(op.m_error.getMessage());
            resp.setSqlState(op.m_error.getSQLState());
            resp.setErrorCode(op.m_error.getErrorCode());
        }
        return resp;
    }

    /** {@inheritDoc} */
    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req) {
        Operation op = operation(req.getOperationHandle());
        if (null == op) {
            return new TCancelOperationResp(invalidHandle());
        }
        op.m_state = TOperationState.CANCELED_STATE;
        op.m_result = null;
        return new TCancelOperationResp(ok());
    }

    /** {@inheritDoc} */
    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
        Operation op = m_operations.remove(key(req.getOperationHandle().getOperationId()));
        return new TCloseOperationResp(null == op ? invalidHandle() : ok());
    }

    /** {@inheritDoc} */
    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) {
        Operation op = operation(req.getOperationHandle());
        if (null == op || TOperationState.FINISHED_STATE != op.m_state) {
            return new TGetResultSetMetadataResp(null == op ? invalidHandle() : notFinished(op));
        }
        TTableSchema schema = new TTableSchema(new ArrayList<>());
        HiveDialect.Result result = op.m_result;
        for (int i = 0; result.hasRows() && i < result.m_names.size(); i++) {
            TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry(typeId(result.m_jdbcTypes.get(i)));
            String hiveType = result.m_hiveTypes.get(i);
            if (hiveType.startsWith("decimal(")) {
                String[] ps = hiveType.substring(8, hiveType.length() - 1).split(",");
                Map<String, TTypeQualifierValue> qualifiers = new HashMap<>();
                qualifiers.put(TCLIServiceConstants.PRECISION,
                    TTypeQualifierValue.i32Value(Integer.parseInt(ps[0])));
                qualifiers.put(TCLIServiceConstants.SCALE,
                    TTypeQualifierValue.i32Value(Integer.parseInt(ps[1])));
                entry.setTypeQualifiers(new TTypeQualifiers(qualifiers));
            }
            TTypeDesc type = new TTypeDesc(List.of(TTypeEntry.primitiveEntry(entry)));
            schema.addToColumns(new TColumnDesc(result.m_names.get(i), type, i + 1));
        }
        TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
        resp.setSchema(schema);
        return resp;
    }

    /** {@inheritDoc} */
    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req) {
        Operation op = operation(req.getOperationHandle());
        if (null == op || TOperationState.FINISHED_STATE != op.m_state) {
            return new TFetchResultsResp(null == op ? invalidHandle() : notFinished(op));
        }
        if (TFetchOrientation.FETCH_FIRST == req.getOrientation()) {
            op.m_position = 0;
        } else if (TFetchOrientation.FETCH_NEXT != req.getOrientation()) {
            return new TFetchResultsResp(notSupported());
        }
        HiveDialect.Result result = op.m_result;
        // A nonzero fetch type asks for the operation log. Here it gets an empty row set and
        // leaves the fetch position where it was, whereas a real HiveServer2 with operation
        // logging enabled returns the log lines.
        boolean logs = req.isSetFetchType() && req.getFetchType() != 0;
        List<Object[]> rows = !result.hasRows() || logs ? new ArrayList<>() : result.m_rows;
        List<Integer> types = !result.hasRows() || logs ? new ArrayList<>() : result.m_jdbcTypes;
        int from = Math.min(op.m_position, rows.size());
        int to = from + (int) Math.min(rows.size() - from, Math.max(0, req.getMaxRows()));
        TRowSet rowSet = new TRowSet(from, new ArrayList<>());
        int v6 = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue();
        if (op.m_session.m_protocol.getValue() < v6) {
            for (Object[] row : rows.subList(from, to)) {
                List<TColumnValue> values = new ArrayList<>();
                for (int c = 0; c < types.size(); c++) {
                    values.add(value(row[c], types.get(c)));
                }
                rowSet.addToRows(new TRow(values));
            }
        } else {
            rowSet.setColumns(new ArrayList<>());
            for (int c = 0; c < types.size(); c++) {
                rowSet.addToColumns(column(rows.subList(from, to), c, types.get(c)));
            }
        }
        if (!logs) {
            op.m_position = to;
        }
        TFetchResultsResp resp = new TFetchResultsResp(ok());
        resp.setHasMoreRows(to < rows.size());
        resp.setResults(rowSet);
        return resp;
    }

    /** Not supported. {@inheritDoc} */
    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) {
        // A real HiveServer2 answers GetTypeInfo with an operation listing the Hive types. Here
        // every call gets the HYC00 not-supported status and no operation handle.
        return new TGetTypeInfoResp(notSupported());
    }

    /** Not supported. {@inheritDoc} */
    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) {
        // A real HiveServer2 returns an operation listing the table types. Here the call always
        // fails with HYC00 and no handle.
        return new TGetTableTypesResp(notSupported());
    }

    /** Not supported. {@inheritDoc} */
    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) {
        // A real HiveServer2 returns an operation listing the matching functions. Here the call
        // always fails with HYC00 and no handle.
        return new TGetFunctionsResp(notSupported());
    }

    /** Not supported. {@inheritDoc} */
    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) {
        return new TGetDelegationTokenResp(notSupported());
    }

    /** Not supported. {@inheritDoc} */
    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) {
        return new TCancelDelegationTokenResp(notSupported());
    }

    /** Not supported. {@inheritDoc} */
    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) {
        return new TRenewDelegationTokenResp(notSupported());
    }

    /** Runs a metadata call as a finished operation, or sets an error status and returns null. */
    private Operation metadata(TSessionHandle handle, TOperationType type,
                               Consumer<TStatus> status, SqlCall call) {
        Session session = session(handle);
        if (null == session) {
            status.accept(invalidHandle());
            return null;
        }
        Operation op = new Operation(session, type);
        try {
            synchronized (session) {
                op.m_result = call.run(session.m_connection);
            }
        } catch (SQLException e) {
            status.accept(error(e.getMessage(), e.getSQLState(), e.getErrorCode()));
            return null;
        }
        m_operations.put(op.m_id, op);
        status.accept(ok());
        return op;
    }

    private Session session(TSessionHandle handle) {
        UUID key = null == handle ? null : key(handle.getSessionId());
        return null == key ? null : m_sessions.get(key);
    }

    private Operation operation(TOperationHandle handle) {
        UUID key = null == handle ? null : key(handle.getOperationId());
        return null == key ? null : m_operations.get(key);
    }

    /** A handle identifier whose guid is the id and whose secret is random. */
    private static THandleIdentifier identifier(UUID id) {
        return new THandleIdentifier(bytes(id), bytes(UUID.randomUUID()));
    }

    private static ByteBuffer bytes(UUID id) {
        return ByteBuffer.wrap(ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
            .putLong(id.getLeastSignificantBits()).array());
    }

    private static UUID key(THandleIdentifier id) {
        byte[] guid = null == id ? null : id.getGuid();
        if (null == guid || guid.length != 16) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(guid);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    private static TStatus ok() {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static TStatus error(String message, String sqlState, int errorCode) {
        TStatus status = new TStatus(TStatusCode.ERROR_STATUS);
        status.setErrorMessage(message);
        status.setSqlState(sqlState);
        status.setErrorCode(errorCode);
        return status;
    }

    private static TStatus notSupported() {
        return error("not supported", "HYC00", 0);
    }

    private static TStatus invalidHandle() {
        return error("Invalid session or operation handle", "HY000", 0);
    }

    private static TStatus notFinished(Operation op) {
        return error("The operation is in state " + op.m_state + ", not FINISHED_STATE",
            "HY010", 0);
    }

    private static TTypeId typeId(int jdbcType) {
        switch (jdbcType) {
            case Types.BOOLEAN: return TTypeId.BOOLEAN_TYPE;
            case Types.TINYINT: return TTypeId.TINYINT_TYPE;
            case Types.SMALLINT: return TTypeId.SMALLINT_TYPE;
            case Types.INTEGER: return TTypeId.INT_TYPE;
            case Types.BIGINT: return TTypeId.BIGINT_TYPE;
            case Types.REAL: return TTypeId.FLOAT_TYPE;
            case Types.DOUBLE: return TTypeId.DOUBLE_TYPE;
            case Types.DECIMAL: return TTypeId.DECIMAL_TYPE;
            case Types.DATE: return TTypeId.DATE_TYPE;
            case Types.TIMESTAMP: return TTypeId.TIMESTAMP_TYPE;
            case Types.BINARY: return TTypeId.BINARY_TYPE;
            case Types.NULL: return TTypeId.NULL_TYPE;
            default: return TTypeId.STRING_TYPE;
        }
    }

    /** A Hive float (REAL) travels as the double its text shows, not its widened binary value. */
    private static double toDouble(Object value) {
        return value instanceof Float
            ? Double.parseDouble(value.toString()) : ((Number) value).doubleValue();
    }

    /** One value of a row-based row set; null is a value left unset. */
    private static TColumnValue value(Object v, int jdbcType) {
        switch (jdbcType) {
            case Types.BOOLEAN:
                TBoolValue b = new TBoolValue();
                if (null != v) {
                    b.setValue((Boolean) v);
                }
                return TColumnValue.boolVal(b);
            case Types.TINYINT:
                TByteValue t = new TByteValue();
                if (null != v) {
                    t.setValue((Byte) v);
                }
                return TColumnValue.byteVal(t);
            case Types.SMALLINT:
                TI16Value s = new TI16Value();
                if (null != v) {
                    s.setValue((Short) v);
                }
                return TColumnValue.i16Val(s);
            case Types.INTEGER:
                TI32Value i = new TI32Value();
                if (null != v) {
                    i.setValue((Integer) v);
                }
                return TColumnValue.i32Val(i);
            case Types.BIGINT:
                TI64Value l = new TI64Value();
                if (null != v) {
                    l.setValue((Long) v);
                }
                return TColumnValue.i64Val(l);
            case Types.REAL:
            case Types.DOUBLE:
                TDoubleValue d = new TDoubleValue();
                if (null != v) {
                    d.setValue(toDouble(v));
                }
                return TColumnValue.doubleVal(d);
            default:
                TStringValue text = new TStringValue();
                if (null != v) {
                    text.setValue(HiveDialect.toText(v));
                }
                return TColumnValue.stringVal(text);
        }
    }

    /** One column of a columnar row set, with its nulls bitmap (bit i%8 of byte i/8 for row i). */
    private static TColumn column(List<Object[]> rows, int c, int jdbcType) {
        byte[] nullBits = new byte[(rows.size() + 7) / 8];
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object v = rows.get(i)[c];
            if (null == v) {
                nullBits[i / 8] |= (byte) (1 << (i % 8));
            }
            values.add(v);
        }
        ByteBuffer nulls = ByteBuffer.wrap(nullBits);
        switch (jdbcType) {
            case Types.BOOLEAN:
                return TColumn.boolVal(
                    new TBoolColumn(map(values, v -> (Boolean) v, false), nulls));
            case Types.TINYINT:
                return TColumn.byteVal(
                    new TByteColumn(map(values, v -> (Byte) v, (byte) 0), nulls));
            case Types.SMALLINT:
                return TColumn.i16Val(
                    new TI16Column(map(values, v -> (Short) v, (short) 0), nulls));
            case Types.INTEGER:
                return TColumn.i32Val(new TI32Column(map(values, v -> (Integer) v, 0), nulls));
            case Types.BIGINT:
                return TColumn.i64Val(new TI64Column(map(values, v -> (Long) v, 0L), nulls));
            case Types.REAL:
            case Types.DOUBLE:
                return TColumn.doubleVal(
                    new TDoubleColumn(map(values, HiveServer2StandIn::toDouble, 0.0), nulls));
            case Types.BINARY:
                return TColumn.binaryVal(new TBinaryColumn(
                    map(values, v -> ByteBuffer.wrap((byte[]) v), ByteBuffer.allocate(0)), nulls));
            default:
                return TColumn.stringVal(
                    new TStringColumn(map(values, HiveDialect::toText, ""), nulls));
        }
    }

    private static <T> List<T> map(List<Object> values, Function<Object, T> f, T nullValue) {
        List<T> out = new ArrayList<>(values.size());
        for (Object v : values) {
            out.add(null == v ? nullValue : f.apply(v));
        }
        return out;
    }

    /** One HTTP request: a Thrift call in the POST body, its reply in the response body. */
    private static void serveHttp(HttpExchange exchange, TProcessor processor) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (null == authorization || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"hive\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            TMemoryBuffer out = new TMemoryBuffer(1024);
            processor.process(new TBinaryProtocol(new TMemoryInputTransport(body)),
                new TBinaryProtocol(out));
            byte[] reply = Arrays.copyOf(out.getArray(), out.length());
            exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        } catch (TException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private SSLContext sslContext() throws Exception {
        char[] password =
            null == m_keyStorePassword ? new char[0] : m_keyStorePassword.toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(m_keyStorePath)) {
            store.load(in, password);
        }
        KeyManagerFactory keys =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            // Closing anyway.
        }
    }

    /**
     * Makes the PLAIN SASL server below reachable by the mechanism name the SASL transport asks
     * for. libthrift creates its server through javax.security.sasl.Sasl, which only looks in the
     * security providers, and the JDK has no PLAIN server of its own.
     */
    private static synchronized void registerPlainSasl() {
        if (null == Security.getProvider(s_providerName)) {
            Provider provider = new Provider(s_providerName, "1.0",
                "PLAIN SASL server of the test stand-in") {
                private static final long serialVersionUID = 1L;
            };
            provider.put("SaslServerFactory.PLAIN", PlainSaslServerFactory.class.getName());
            Security.addProvider(provider);
        }
    }

    /** Creates {@link PlainSaslServer}s. */
    public static final class PlainSaslServerFactory implements SaslServerFactory {
        /** {@inheritDoc} */
        @Override
        public SaslServer createSaslServer(String mechanism, String protocol, String serverName,
                                           Map<String, ?> props, CallbackHandler cbh) {
            return "PLAIN".equals(mechanism) ? new PlainSaslServer() : null;
        }

        /** {@inheritDoc} */
        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[] {"PLAIN"};
        }
    }

    /**
     * The server side of SASL PLAIN (RFC 4616): one message {@code authzid NUL authcid NUL passwd}.
     * Any user is accepted, with or without a password; the authorization id is the authzid when
     * given, else the user.
     */
    private static final class PlainSaslServer implements SaslServer {
        private String m_authorizationId;

        /** {@inheritDoc} */
        @Override
        public String getMechanismName() {
            return "PLAIN";
        }

        /** {@inheritDoc} */
        @Override
        public byte[] evaluateResponse(byte[] response) throws SaslException {
            String[] parts = new String(response, StandardCharsets.UTF_8).split("\0", -1);
            if (parts.length < 2) {
                throw new SaslException("PLAIN: expected authzid NUL authcid NUL passwd");
            }
            m_authorizationId = parts[0].isEmpty() ? parts[1] : parts[0];
            return new byte[0];
        }

        /** {@inheritDoc} */
        @Override
        public boolean isComplete() {
            return null != m_authorizationId;
        }

        /** {@inheritDoc} */
        @Override
        public String getAuthorizationID() {
            return m_authorizationId;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) {
            throw new IllegalStateException("PLAIN has no security layer");
        }

        /** {@inheritDoc} */
        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) {
            throw new IllegalStateException("PLAIN has no security layer");
        }

        /** {@inheritDoc} */
        @Override
        public Object getNegotiatedProperty(String propName) {
            return Sasl.QOP.equals(propName) ? "auth" : null;
        }

        /** {@inheritDoc} */
        @Override
        public void dispose() {
        }
    }
}
