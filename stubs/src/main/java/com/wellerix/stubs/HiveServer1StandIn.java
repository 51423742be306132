/*
 * Test stand-in for a HiveServer1, not a real server: a small Thrift ThriftHive server on
 * loopback that hands the SQL it receives to an in-memory H2 database (see HiveDialect).
 */
package com.wellerix.stubs;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Schema;
import org.apache.hadoop.hive.service.HiveServerException;
import org.apache.hadoop.hive.service.ThriftHive;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TProcessorFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A HiveServer1 stand-in: the ThriftHive calls a client makes (execute, fetchN, fetchOne,
 * fetchAll, getSchema, getThriftSchema, clean) over {@link HiveDialect}, served with
 * TBinaryProtocol over a plain socket. Each client connection has its own H2 connection and its
 * own last result. Any other call gets a Thrift "unknown method" error.
 * <p>
 * The calls are answered by a small processor over ThriftHive's generated argument and result
 * structs rather than by ThriftHive.Processor over a ThriftHive.Iface: that interface names
 * hive-exec's QueryPlan, which is not on the class path, so neither a java.lang.reflect.Proxy nor
 * an implementing class of it can be made here.
 */
public class HiveServer1StandIn implements AutoCloseable {
    private final String m_serverVersion;
    private final Set<ClientConnection> m_clients = ConcurrentHashMap.newKeySet();
    private HiveDialect m_dialect;
    private TServer m_server;
    private ExecutorService m_executor;

    /**
     * Creates a stand-in; {@link #start(int)} serves it.
     *
     * @param serverVersion the Hive version (X.Y.Z) that SET -v names in its jar paths.
     */
    public HiveServer1StandIn(String serverVersion) {
        m_serverVersion = serverVersion;
    }

    /**
     * Starts serving on 127.0.0.1 in background threads.
     *
     * @param port the port, 0 for any free one.
     * @return the bound port.
     * @throws Exception if the port or H2 fails.
     */
    public int start(int port) throws Exception {
        m_dialect = new HiveDialect();
        m_executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "hs1-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        ServerSocket socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        TProcessorFactory perConnection = new TProcessorFactory(null) {
            @Override
            public TProcessor getProcessor(TTransport transport) {
                return new ClientConnection();
            }
        };
        m_server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(socket))
            .processorFactory(perConnection)
            .protocolFactory(new TBinaryProtocol.Factory())
            .executorService(m_executor));
        Thread thread = new Thread(m_server::serve, "hs1-stand-in-accept");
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
        if (null != m_executor) {
            m_executor.shutdownNow();
        }
        for (ClientConnection client : m_clients) {
            client.close();
        }
        if (null != m_dialect) {
            m_dialect.close();
        }
    }

    /**
     * Runs a stand-in from the command line until it is killed.
     *
     * @param args {@code --port N --version V}; defaults 10000, 0.13.1.
     * @throws Exception if the server cannot start.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = HiveDialect.options(args);
        HiveServer1StandIn server =
            new HiveServer1StandIn(options.getOrDefault("--version", "0.13.1"));
        int port = server.start(Integer.parseInt(options.getOrDefault("--port", "10000")));
        System.out.println("HiveServer1 stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** The rows {@code SET -v} gives: a few settings and the class path naming the Hive jars. */
    private HiveDialect.Result setVerbose() {
        String lib = "/opt/hive/lib/";
        String[] lines = {
            "hive.exec.scratchdir=/tmp/hive",
            "hive.metastore.warehouse.dir=/user/hive/warehouse",
            "mapred.reduce.tasks=-1",
            "system:java.class.path=" + lib + "hive-exec-" + m_serverVersion + ".jar:" + lib
                + "hive-service-" + m_serverVersion + ".jar:" + lib + "hive-common-"
                + m_serverVersion + ".jar",
            "system:user.name=hive"};
        List<Object[]> rows = new ArrayList<>();
        for (String line : lines) {
            rows.add(new Object[] {line});
        }
        return HiveDialect.Result.of(new String[] {"set"}, new int[] {Types.VARCHAR}, rows);
    }

    /**
     * One client connection: its H2 session, its last result and the ThriftHive calls on it.
     */
    private final class ClientConnection implements TProcessor {
        private Connection m_connection;
        private HiveDialect.Result m_result;
        private int m_position;

        /** {@inheritDoc} */
        @Override
        public boolean process(TProtocol in, TProtocol out) throws TException {
            TMessage message;
            try {
                message = in.readMessageBegin();
            } catch (TTransportException e) {
                close();
                throw e;
            }
            switch (message.name) {
                case "execute": {
                    ThriftHive.execute_args args = read(in, new ThriftHive.execute_args());
                    ThriftHive.execute_result result = new ThriftHive.execute_result();
                    try {
                        execute(args.getQuery());
                    } catch (HiveServerException e) {
                        result.setEx(e);
                    }
                    reply(out, message, result);
                    break;
                }
                case "fetchN": {
                    ThriftHive.fetchN_args args = read(in, new ThriftHive.fetchN_args());
                    ThriftHive.fetchN_result result = new ThriftHive.fetchN_result();
                    result.setSuccess(fetch(args.getNumRows()));
                    reply(out, message, result);
                    break;
                }
                case "fetchOne": {
                    read(in, new ThriftHive.fetchOne_args());
                    ThriftHive.fetchOne_result result = new ThriftHive.fetchOne_result();
                    List<String> rows = fetch(1);
                    result.setSuccess(rows.isEmpty() ? "" : rows.get(0));
                    reply(out, message, result);
                    break;
                }
                case "fetchAll": {
                    read(in, new ThriftHive.fetchAll_args());
                    ThriftHive.fetchAll_result result = new ThriftHive.fetchAll_result();
                    result.setSuccess(fetch(Integer.MAX_VALUE));
                    reply(out, message, result);
                    break;
                }
                case "getSchema": {
                    read(in, new ThriftHive.getSchema_args());
                    ThriftHive.getSchema_result result = new ThriftHive.getSchema_result();
                    result.setSuccess(schema(false));
                    reply(out, message, result);
                    break;
                }
                case "getThriftSchema": {
                    read(in, new ThriftHive.getThriftSchema_args());
                    ThriftHive.getThriftSchema_result result =
                        new ThriftHive.getThriftSchema_result();
                    result.setSuccess(schema(true));
                    reply(out, message, result);
                    break;
                }
                case "clean": {
                    read(in, new ThriftHive.clean_args());
                    m_result = null;
                    reply(out, message, new ThriftHive.clean_result());
                    break;
                }
                default: {
                    TProtocolUtil.skip(in, TType.STRUCT);
                    in.readMessageEnd();
                    TApplicationException error = new TApplicationException(
                        TApplicationException.UNKNOWN_METHOD,
                        "Invalid method name: '" + message.name + "'");
                    out.writeMessageBegin(
                        new TMessage(message.name, TMessageType.EXCEPTION, message.seqid));
                    error.write(out);
                    out.writeMessageEnd();
                    out.getTransport().flush();
                }
            }
            return true;
        }

        private void execute(String query) throws HiveServerException {
            try {
                if (null == m_connection) {
                    m_connection = m_dialect.openSession();
                    m_clients.add(this);
                }
                m_result = query.trim().matches("(?is)SET\\s+-v;?")
                    ? setVerbose() : m_dialect.execute(m_connection, query);
                m_position = 0;
            } catch (SQLException e) {
                m_result = null;
                throw new HiveServerException(e.getMessage(), e.getErrorCode(), e.getSQLState());
            }
        }

        /** Up to n of the remaining rows as Hive text: tab-separated columns, NULL for null. */
        private List<String> fetch(int n) {
            List<String> lines = new ArrayList<>();
            while (null != m_result && m_result.hasRows() && m_position < m_result.m_rows.size()
                && lines.size() < n) {
                Object[] row = m_result.m_rows.get(m_position++);
                StringBuilder line = new StringBuilder();
                for (int c = 0; c < row.length; c++) {
                    String text = HiveDialect.toText(row[c]);
                    line.append(c > 0 ? "\t" : "").append(null == text ? "NULL" : text);
                }
                lines.add(line.toString());
            }
            return lines;
        }

        /** The columns of the last result with Hive type names, or with Thrift ones. */
        private Schema schema(boolean thriftTypes) {
            List<FieldSchema> fields = new ArrayList<>();
            int count = null != m_result && m_result.hasRows() ? m_result.m_names.size() : 0;
            for (int i = 0; i < count; i++) {
                String type = m_result.m_hiveTypes.get(i);
                fields.add(new FieldSchema(m_result.m_names.get(i),
                    thriftTypes ? thriftType(type) : type, null));
            }
            return new Schema(fields, null);
        }

        private void close() {
            m_clients.remove(this);
            try {
                if (null != m_connection) {
                    m_connection.close();
                }
            } catch (SQLException e) {
                // Closing anyway.
            }
        }
    }

    private static String thriftType(String hiveType) {
        switch (hiveType) {
            case "boolean": return "bool";
            case "tinyint": return "byte";
            case "smallint": return "i16";
            case "int": return "i32";
            case "bigint": return "i64";
            case "float":
            case "double":
                return "double";
            default: return "string";
        }
    }

    private static <T extends TBase<?, ?>> T read(TProtocol in, T args) throws TException {
        args.read(in);
        in.readMessageEnd();
        return args;
    }

    private static void reply(TProtocol out, TMessage call, TBase<?, ?> result) throws TException {
        out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
        result.write(out);
        out.writeMessageEnd();
        out.getTransport().flush();
    }
}
