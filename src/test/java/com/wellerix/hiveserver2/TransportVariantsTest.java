/*
 * Checks that SELECT 6 * 7 comes back as 42 over several routes to a HiveServer2StandIn: discovery
 * through an embedded ZooKeeper server, HTTP transport, and TLS over both sockets and HTTPS with a
 * keystore made during the test. A last test checks the error messages for URLs whose discovery or
 * HTTP settings are incomplete.
 */
package com.wellerix.hiveserver2;

import com.wellerix.stubs.HiveServer2StandIn;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 5: HiveServer2 through ZooKeeper discovery, over HTTP and over TLS (sockets and HTTPS).
 */
class TransportVariantsTest {
    /**
     * JUnit gives each test a new temporary directory, which holds the ZooKeeper files or the
     * generated keystore.
     */
    @TempDir
    File m_dir;

    private static void assertRunsQuery(String url) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT 6 * 7")) {
            assertTrue(rows.next());
            assertEquals(42, rows.getInt(1));
        }
    }

    @Test
    void zooKeeperDiscovery() throws Exception {
        // The same directory serves as snapshot and log directory; 2000 is the tick time in
        // milliseconds.
        ZooKeeperServer zooKeeperServer = new ZooKeeperServer(m_dir, m_dir, 2000);
        // Port 0 lets the system pick a free port, read back later through getLocalPort; 10 is the
        // client connection limit.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        try (HiveServer2StandIn server = new HiveServer2StandIn("3.1.3000", "sasl", null, null)) {
            factory.startup(zooKeeperServer);
            int port = server.start(0);
            String quorum = "127.0.0.1:" + factory.getLocalPort();
            try (ZooKeeper zooKeeper = new ZooKeeper(quorum, 10000, event -> { })) {
                // ZooKeeper needs the parent znode before a child can be made under it.
                zooKeeper.create("/hiveserver2", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                // The child znode's name carries the server's host:port, version and sequence,
                // which the driver reads to find the server; this client session closes before the
                // driver connects.
                zooKeeper.create("/hiveserver2/serverUri=127.0.0.1:" + port + ";version=3.1.3000;sequence=0",
                        new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            // The URL has no host; zk gives the quorum and the namespace path to search.
            assertRunsQuery("jdbc:hive2:///default;zk=" + quorum + "/hiveserver2;UID=hive");
        } finally {
            factory.shutdown();
            zooKeeperServer.shutdown();
        }
    }

    @Test
    void http() throws Exception {
        try (HiveServer2StandIn server = new HiveServer2StandIn("3.1.3000", "http", null, null)) {
            int port = server.start(0);
            assertRunsQuery("jdbc:hive2://127.0.0.1:" + port
                    + "/default;transportMode=http;httpPath=cliservice;UID=hive;PWD=secret");
        }
    }

    @Test
    void tlsWithTrustStore() throws Exception {
        String keyStore = new File(m_dir, "standin.jks").getPath();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keystore", keyStore, "-storepass", "changeit",
                "-keypass", "changeit", "-dname", "CN=127.0.0.1", "-validity", "1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The keystore also serves as the client trust store, since its self-signed certificate is
        // its own issuer.
        String trust = ";UID=hive;PWD=secret;SSLTrustStore=" + keyStore + ";SSLTrustStorePwd=changeit";
        try (HiveServer2StandIn sasl = new HiveServer2StandIn("3.1.3000", "sasl", keyStore, "changeit");
             HiveServer2StandIn http = new HiveServer2StandIn("3.1.3000", "http", keyStore, "changeit")) {
            // Socket TLS is chosen by the AuthMech value, and HTTPS by SSL=1 together with HTTP
            // transport.
            assertRunsQuery("jdbc:hive2://127.0.0.1:" + sasl.start(0) + "/default;AuthMech=SASL_PLAIN_UIDPWD_SSL"
                    + trust);
            assertRunsQuery("jdbc:hive2://127.0.0.1:" + http.start(0)
                    + "/default;transportMode=http;httpPath=cliservice;SSL=1" + trust);
        }
    }

    @Test
    void settingRules() {
        SQLException noPath = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:hive2:///default;zk=127.0.0.1:2181"));
        assertTrue(noPath.getMessage().contains("host:port/path"), noPath.getMessage());
        SQLException noZk = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:hive2://127.0.0.1:1/default;UID=ivy;ServiceDiscoveryMode=ZOOKEEPER"));
        assertTrue(noZk.getMessage().contains("host:port/path"), noZk.getMessage());
        SQLException noHttpPath = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:hive2://127.0.0.1:1/default;transportMode=http"));
        assertTrue(noHttpPath.getMessage().contains("httpPath"), noHttpPath.getMessage());
    }
}
