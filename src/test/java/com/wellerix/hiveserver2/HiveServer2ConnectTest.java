/*
 * Starts a HiveServer2StandIn for a given version and transport, connects to it through
 * DriverManager with a jdbc:hive2 URL, and checks what DatabaseMetaData reports: the product name
 * and version, or the user name taken from getConnection's arguments.
 */
package com.wellerix.hiveserver2;

import com.wellerix.stubs.HiveServer2StandIn;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 1: connecting to HiveServer2 through DriverManager, with each authentication the driver
 * offers, reads the server's product name and version.
 */
class HiveServer2ConnectTest {
    /**
     * The settings string is appended straight after the database path, so it must be empty or
     * begin with a semicolon; the version passed in is what getDatabaseProductVersion must return.
     */
    private static void assertConnects(String version, String transport, String settings) throws Exception {
        try (HiveServer2StandIn server = new HiveServer2StandIn(version, transport, null, null)) {
            int port = server.start(0);
            try (Connection connection = DriverManager.getConnection(
                    "jdbc:hive2://127.0.0.1:" + port + "/default" + settings)) {
                DatabaseMetaData metaData = connection.getMetaData();
                assertEquals("Apache Hive", metaData.getDatabaseProductName());
                assertEquals(version, metaData.getDatabaseProductVersion());
            }
        }
    }

    @Test
    void connectsWithEachAuthentication() throws Exception {
        // The three settings are a UID alone over SASL, a user and password over SASL, and no
        // authentication over binary transport.
        assertConnects("0.13.1", "sasl", ";UID=hive");
        assertConnects("3.1.3000", "sasl", ";AuthMech=UIDPWD;UID=hive;PWD=secret");
        assertConnects("1.2.1", "binary", ";AuthMech=NOAUTH;transportMode=binary");
    }

    @Test
    void takesUserAndPasswordOfGetConnection() throws Exception {
        try (HiveServer2StandIn server = new HiveServer2StandIn("3.1.3000", "sasl", null, null)) {
            int port = server.start(0);
            // The URL names AuthMech but gives no UID or PWD, so the user kim can only come from
            // the second and third arguments.
            try (Connection connection = DriverManager.getConnection(
                    "jdbc:hive2://127.0.0.1:" + port + "/default;AuthMech=UIDPWD", "kim", "pw2")) {
                assertEquals("kim", connection.getMetaData().getUserName());
            }
        }
    }
}
