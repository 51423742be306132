/*
 * Creates a database with two tables through a plain Statement, then checks that catalogs,
 * schemas, tables and columns come back through DatabaseMetaData with the same rows on both server
 * protocols. listsSchemaTablesAndColumns holds the shared steps, and read flattens each result to
 * strings. A further test covers HiveServer1 column listing for a partitioned table, a missing
 * table and a foreign catalog.
 */
package com.wellerix.hiveserver2;

import com.wellerix.stubs.HiveServer1StandIn;
import com.wellerix.stubs.HiveServer2StandIn;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 4: database metadata (schemas, tables, columns) on HiveServer2 and HiveServer1, through
 * DriverManager.
 */
class DatabaseMetaDataTest {
    /**
     * @return the rows, each the values of the given columns joined by spaces; closes the result.
     */
    private static List<String> read(ResultSet rows, String... labels) throws Exception {
        List<String> values = new ArrayList<>();
        // The try with the passed-in result closes it even when a getString call throws; a result
        // with no rows gives an empty list.
        try (rows) {
            while (rows.next()) {
                List<String> row = new ArrayList<>();
                for (String label : labels) {
                    row.add(rows.getString(label));
                }
                // Each row becomes one string, e.g. orders, id, 4, INT and 1 give "orders id 4 INT
                // 1"; String.join writes a null value as the word null.
                values.add(String.join(" ", row));
            }
        }
        return values;
    }

    private static void listsSchemaTablesAndColumns(String url) throws Exception {
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE sales");
            statement.execute("CREATE TABLE sales.orders (id INT, note STRING, amount DOUBLE)");
            statement.execute("CREATE TABLE sales.items (id BIGINT)");
            DatabaseMetaData metaData = connection.getMetaData();
            // Hive is the only catalog reported, and the pattern sal% matches the new sales
            // schema.
            assertEquals(List.of("Hive"), read(metaData.getCatalogs(), "TABLE_CAT"));
            assertEquals(List.of("sales Hive"),
                    read(metaData.getSchemas("Hive", "sal%"), "TABLE_SCHEM", "TABLE_CATALOG"));
            // The tables come back in name order, so items precedes orders although orders was
            // created first.
            assertEquals(List.of("Hive sales items TABLE", "Hive sales orders TABLE"),
                    read(metaData.getTables(null, "sales", "%", null),
                            "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
            // The pattern ord_rs matches orders because an underscore stands for any one
            // character. DATA_TYPE holds java.sql.Types codes (4 INTEGER, 12 VARCHAR and 8
            // DOUBLE), and ORDINAL_POSITION follows the declared column order.
            assertEquals(List.of("orders id 4 INT 1", "orders note 12 STRING 2", "orders amount 8 DOUBLE 3"),
                    read(metaData.getColumns("", "sales", "ord_rs", null),
                            "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "ORDINAL_POSITION"));
        }
    }

    @Test
    void listsOnHiveServer2() throws Exception {
        try (HiveServer2StandIn server = new HiveServer2StandIn("3.1.3000", "sasl", null, null)) {
            // start(0) returns the port the server listens on, which goes into the hive2 URL; only
            // UID is given.
            listsSchemaTablesAndColumns("jdbc:hive2://127.0.0.1:" + server.start(0) + "/default;UID=hive");
        }
    }

    @Test
    void listsOnHiveServer1() throws Exception {
        try (HiveServer1StandIn server = new HiveServer1StandIn("0.13.1")) {
            // The same steps run over the older jdbc:hive URL scheme.
            listsSchemaTablesAndColumns("jdbc:hive://127.0.0.1:" + server.start(0) + "/default");
        }
    }

    /**
     * HiveServer1's DESCRIBE columns end at the blank row before a partitioned table's partition
     * information; a table that does not exist, or another catalog, gives no columns.
     */
    @Test
    void hiveServer1ColumnsRules() throws Exception {
        try (HiveServer1StandIn server = new HiveServer1StandIn("0.13.1");
             Connection connection = DriverManager.getConnection(
                     "jdbc:hive://127.0.0.1:" + server.start(0) + "/default")) {
            connection.createStatement().execute("CREATE TABLE logs (msg STRING) PARTITIONED BY (ds STRING)");
            DatabaseMetaData metaData = connection.getMetaData();
            // The partition column ds follows the ordinary column msg and is numbered 2.
            assertEquals(List.of("msg 1", "ds 2"),
                    read(metaData.getColumns(null, "default", "logs", null), "COLUMN_NAME", "ORDINAL_POSITION"));
            assertEquals(List.of(), read(metaData.getColumns(null, "default", "nosuch", null), "COLUMN_NAME"));
            assertEquals(List.of(), read(metaData.getColumns("other", "default", "logs", null), "COLUMN_NAME"));
        }
    }
}
