/*
 * Runs prepared statements end to end against a HiveServer2StandIn. One test creates a table,
 * inserts a row with each setter and two more by batch, then reads them back through a bound
 * parameter, once for each of two server versions. Another test checks how parameter markers are
 * counted, the errors for unset or out-of-range parameters, and round trips of quotes,
 * backslashes, NULL and LOBs.
 */
package com.wellerix.hiveserver2;

import com.wellerix.hiveserver2.hivecommon.api.HS2Client;
import com.wellerix.hiveserver2.jdbc.common.SConnection;
import com.wellerix.stubs.HiveServer2StandIn;
import org.apache.hive.service.cli.thrift.TProtocolVersion;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 2: prepared statements and result sets on HiveServer2, through DriverManager.
 */
class PreparedStatementTest {
    /**
     * The server is started and the connection opened in one expression, so callers list the
     * server before the connection in try-with-resources; the connection then closes before the
     * server.
     */
    private static Connection connect(HiveServer2StandIn server) throws Exception {
        return DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + server.start(0) + "/default;UID=hive");
    }

    /**
     * Writes and reads back every type, NULL included, row-based below 0.13 and columnar from it.
     */
    private static void writesAndReadsBack(String version, TProtocolVersion protocol) throws Exception {
        try (HiveServer2StandIn server = new HiveServer2StandIn(version, "sasl", null, null);
             Connection connection = connect(server)) {
            // Unwraps down to the driver's HS2Client to check which protocol version the session
            // settled on for the server version given.
            assertEquals(protocol, ((HS2Client) connection.unwrap(SConnection.class).getDSIConnection().getClient())
                    .getProtocolVersion());
            connection.createStatement().execute("CREATE TABLE t (i INT, b BIGINT, s STRING, m DECIMAL(10,2),"
                    + " d DOUBLE, f BOOLEAN, dt DATE, ts TIMESTAMP, n INT)");
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                insert.setInt(1, 1);
                insert.setLong(2, 2L);
                insert.setString(3, "one");
                insert.setBigDecimal(4, new BigDecimal("12.34"));
                insert.setDouble(5, 1.5);
                insert.setBoolean(6, true);
                insert.setDate(7, Date.valueOf("2024-01-02"));
                insert.setTimestamp(8, Timestamp.valueOf("2024-01-02 03:04:05.5"));
                // Column n gets SQL NULL; the read-back below expects getInt to give 0 and wasNull
                // to report it.
                insert.setNull(9, Types.INTEGER);
                assertEquals(1, insert.executeUpdate());
                // Only parameters 1 and 3 are reset on each pass, and JDBC keeps the other values
                // set above, so both batch rows reuse b=2, m=12.34 and the rest, and n stays NULL.
                for (int i = 2; i <= 3; i++) {
                    insert.setInt(1, i);
                    insert.setString(3, "batch");
                    insert.addBatch();
                }
                // executeBatch gives one update count per addBatch call: two passes, two entries.
                assertEquals(2, insert.executeBatch().length);
            }
            // The same prepared query runs twice with a different value bound; ORDER BY i makes
            // the batch rows come back as 2, then 3.
            try (PreparedStatement query = connection.prepareStatement("SELECT * FROM t WHERE s = ? ORDER BY i")) {
                query.setString(1, "one");
                try (ResultSet rows = query.executeQuery()) {
                    assertTrue(rows.next());
                    assertEquals(1, rows.getInt("i"));
                    assertEquals(2L, rows.getLong("b"));
                    assertEquals("one", rows.getString("s"));
                    // BigDecimal.equals also compares scale, so the DECIMAL(10,2) column must
                    // return 12.34 with scale 2, not 12.340.
                    assertEquals(new BigDecimal("12.34"), rows.getBigDecimal("m"));
                    assertEquals(1.5, rows.getDouble("d"));
                    assertTrue(rows.getBoolean("f"));
                    assertEquals(Date.valueOf("2024-01-02"), rows.getDate("dt"));
                    assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rows.getTimestamp("ts"));
                    assertEquals(0, rows.getInt("n"));
                    assertTrue(rows.wasNull());
                    assertFalse(rows.next());
                }
                query.setString(1, "batch");
                try (ResultSet rows = query.executeQuery()) {
                    assertTrue(rows.next());
                    assertEquals(2, rows.getInt(1));
                    assertTrue(rows.next());
                    assertEquals(3, rows.getInt(1));
                    assertFalse(rows.next());
                }
            }
        }
    }

    @Test
    void writesAndReadsBackOnBothFetchForms() throws Exception {
        // 0.12.0 must settle on protocol V3 and 1.2.1 on V8, so the same writes and reads pass
        // through both fetch forms.
        writesAndReadsBack("0.12.0", TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V3);
        writesAndReadsBack("1.2.1", TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V8);
    }

    @Test
    void parameterRules() throws Exception {
        // Of the four question marks, only the bare first one is a marker; the others sit in a
        // single-quoted literal, a double-quoted literal, a line comment ended by the newline, and
        // a block comment.
        try (HiveServer2StandIn server = new HiveServer2StandIn("1.2.1", "sasl", null, null);
             Connection connection = connect(server);
             PreparedStatement query = connection.prepareStatement(
                     "SELECT ?, 'what?', \"it's?\" -- a comment?\n, /* ? */ 1")) {
            assertEquals(1, query.getParameterMetaData().getParameterCount());
            assertEquals("Not all parameters have been set.",
                    assertThrows(SQLException.class, query::executeQuery).getMessage());
            assertEquals("Parameter index 2 is out of range.",
                    assertThrows(SQLException.class, () -> query.setInt(2, 1)).getMessage());
            // A PreparedStatement rejects the execute that takes its own SQL string, so it throws.
            assertThrows(SQLException.class, () -> query.execute("SELECT 1"));
            // The Java literal holds an apostrophe and one backslash; both must come back
            // unchanged in column 1.
            query.setString(1, "it's \\ here");
            try (ResultSet rows = query.executeQuery()) {
                assertTrue(rows.next());
                // Columns 2 and 3 show that both quote styles are read as string literals, with
                // the ? inside kept as text.
                assertArrayEquals(new String[]{"it's \\ here", "what?", "it's?"},
                        new String[]{rows.getString(1), rows.getString(2), rows.getString(3)});
                assertEquals(1, rows.getInt(4));
            }
            // Binding null through setString must reach the server as NULL, not as text.
            query.setString(1, null);
            try (ResultSet rows = query.executeQuery()) {
                assertTrue(rows.next());
                assertNull(rows.getString(1));
            }
            try (PreparedStatement lobs = connection.prepareStatement("SELECT ?, ?")) {
                // SerialBlob and SerialClob are in-memory LOBs; the bytes {1, 2} and the text must
                // read back through getBytes and getString.
                lobs.setBlob(1, new SerialBlob(new byte[]{1, 2}));
                lobs.setClob(2, new SerialClob("text".toCharArray()));
                try (ResultSet rows = lobs.executeQuery()) {
                    assertTrue(rows.next());
                    assertArrayEquals(new byte[]{1, 2}, rows.getBytes(1));
                    assertEquals("text", rows.getString(2));
                }
            }
        }
    }
}
