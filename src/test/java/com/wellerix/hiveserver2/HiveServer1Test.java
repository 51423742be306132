/*
 * Runs the driver against one HiveServer1 server that all tests share; it is started once before
 * them and closed after them. The tests create and fill a table with typed columns, then read it
 * back through a parameterised query. They also check the JDBC types reported for complex and
 * unusual result columns, the fallback to the default database with a warning when the named one
 * is missing, and the error text when nothing listens on the port.
 */
package com.wellerix.hiveserver2;

import com.wellerix.stubs.HiveServer1StandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 3: the driver against HiveServer1, through DriverManager.
 */
class HiveServer1Test {
    private static HiveServer1StandIn s_server;
    private static String s_url;

    @BeforeAll
    static void start() throws Exception {
        s_server = new HiveServer1StandIn("0.13.1");
        // The URL ends at the slash so that each test appends the name of the database it connects
        // to.
        s_url = "jdbc:hive://127.0.0.1:" + s_server.start(0) + "/";
    }

    @AfterAll
    static void stop() {
        s_server.close();
    }

    @Test
    void runsParameterisedQueryAndReadsTypedRows() throws Exception {
        try (Connection connection = DriverManager.getConnection(s_url + "default")) {
            assertEquals("0.13.1", connection.getMetaData().getDatabaseProductVersion());
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE hs1_types (i INT, b BIGINT, d DOUBLE, m DECIMAL(10,2), s STRING,"
                        + " f BOOLEAN, dt DATE, ts TIMESTAMP, n STRING)");
                // Row one holds NULL in n and row two holds 'x', so the query on s picks out the
                // row whose n is null.
                statement.execute("INSERT INTO hs1_types VALUES (1, 2, 1.5, 12.34, 'one', TRUE,"
                        + " DATE '2024-01-02', TIMESTAMP '2024-01-02 03:04:05', NULL), (2, 3, 0, 0, 'two', FALSE,"
                        + " DATE '2024-01-03', TIMESTAMP '2024-01-03 00:00:00', 'x')");
            }
            // Binding 'one' keeps row two out, which is why a second next() must return false.
            try (PreparedStatement query = connection.prepareStatement("SELECT * FROM hs1_types WHERE s = ?")) {
                query.setString(1, "one");
                try (ResultSet rows = query.executeQuery()) {
                    assertTrue(rows.next());
                    assertEquals(1, rows.getInt("i"));
                    assertEquals(2L, rows.getLong("b"));
                    assertEquals(1.5, rows.getDouble("d"));
                    assertEquals(new BigDecimal("12.34"), rows.getBigDecimal("m"));
                    assertEquals("one", rows.getString("s"));
                    assertTrue(rows.getBoolean("f"));
                    assertEquals(Date.valueOf("2024-01-02"), rows.getDate("dt"));
                    assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rows.getTimestamp("ts"));
                    // getString gives null for the SQL NULL, and wasNull must then report it for
                    // that last read.
                    assertNull(rows.getString("n"));
                    assertTrue(rows.wasNull());
                    assertFalse(rows.next());
                }
            }
        }
    }

    @Test
    void resultTypesMapComplexAndUnknownNamesToVarchar() throws Exception {
        try (Connection connection = DriverManager.getConnection(s_url + "default");
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(
                     "SELECT ARRAY[1, 2] AS a, INTERVAL '1' DAY AS v, CAST(1 AS SMALLINT) AS s, 'x' AS t")) {
            ResultSetMetaData metaData = rows.getMetaData();
            // An ARRAY column is typed VARCHAR but keeps its Hive type name; an INTERVAL and a
            // string literal are VARCHAR too, while SMALLINT keeps its own type.
            assertEquals(Types.VARCHAR, metaData.getColumnType(1));
            assertEquals("ARRAY<STRING>", metaData.getColumnTypeName(1));
            assertEquals(Types.VARCHAR, metaData.getColumnType(2));
            assertEquals(Types.SMALLINT, metaData.getColumnType(3));
            assertEquals(Types.VARCHAR, metaData.getColumnType(4));
        }
    }

    @Test
    void failedUseFallsBackToDefaultWithWarning() throws Exception {
        // The database no_such_db does not exist, yet the connection opens: the schema falls back
        // to default and the failure is left as a connection warning.
        try (Connection connection = DriverManager.getConnection(s_url + "no_such_db")) {
            assertEquals("default", connection.getSchema());
            assertNotNull(connection.getWarnings());
        }
    }

    @Test
    void closedPortFailsWithTransportError() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing the socket right away leaves nothing
        // listening there, so the connect attempt below must fail at the transport.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:hive://127.0.0.1:" + port + "/default"));
        assertTrue(e.getMessage().startsWith("Could not open the transport"), e.getMessage());
    }
}
