/*
 * Builds the HiveServer2 client. The public createClient first rejects the auth mechanisms it
 * cannot serve. It then connects either to the host and port in the settings, or to each server
 * that each ZooKeeper endpoint lists, tried in turn. Before each try it writes that server's host
 * and port into the shared settings. The private createClient opens an HTTP or socket transport
 * and wraps a non-HTTP one in SASL PLAIN unless the mechanism is NOAUTH or NOAUTH_SSL. It hands
 * the opened transport to HS2Client and turns transport and SASL failures into ErrorException with
 * the original as cause.
 */
package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.hivecommon.AuthMech;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.ServiceDiscoveryMode;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;
import com.wellerix.hiveserver2.hivecommon.TransportMode;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslException;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * HiveServer2 implementation of the client factory: binary, SASL PLAIN or HTTP transports, over TLS
 * when SSL is on, to the given server or to one that ZooKeeper lists.
 */
public class HiveServer2ClientFactory implements IHiveClientFactory {
    /**
     * Serves both as the ZooKeeper session timeout and as how long to wait for that session to
     * connect before an endpoint is given up.
     */
    private static final int ZOOKEEPER_TIMEOUT_MS = 10000;

    @Override
    public IHiveClient createClient(HiveJDBCSettings settings, ILogger log, IWarningListener warningListener)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(log, settings.m_host, settings.m_port);
        // A null AuthMech setting is replaced by the platform default; the resolved value is
        // passed down but not written back into settings.
        AuthMech authMech = null == settings.m_authMech
                ? settings.m_platformVersionUtils.resolveDefaultAuthMech(settings) : settings.m_authMech;
        // These mechanisms fail here before any network access; every other mechanism falls
        // through to the connect attempts.
        switch (authMech) {
            case SASL_KERBEROS:
            case OAUTH_2:
            case SAML_2_0:
            case JWT:
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.CONN_AUTH_MECH_NOT_SUPPORTED.name(), authMech.name());
            default:
                break;
        }
        // Without discovery endpoints the host and port read from the connection settings are used
        // as they are.
        if (null == settings.m_serviceDiscoveryEndpoints) {
            return createClient(settings, authMech, log, warningListener);
        }
        ErrorException failure = null;
        for (String endpoint : settings.m_serviceDiscoveryEndpoints) {
            // The endpoint is split at its first slash, e.g. "zk1:2181/hiveserver2" gives quorum
            // "zk1:2181" and path "/hiveserver2"; the path keeps its leading slash, as ZooKeeper
            // paths need.
            int slash = endpoint.indexOf('/');
            for (String serverUri : readZookeeperServers(endpoint.substring(0, slash), endpoint.substring(slash))) {
                // Splitting at the last colon leaves any earlier colons in the host, e.g.
                // "h1:10000" gives host "h1" and port 10000.
                int colon = serverUri.lastIndexOf(':');
                // Settings are changed in place, so after a success they name the server actually
                // connected, and after all fail they name the last one tried.
                settings.m_host = serverUri.substring(0, colon);
                settings.m_port = Integer.parseInt(serverUri.substring(colon + 1));
                try {
                    // The first server that connects wins; the error of each earlier server is
                    // overwritten by the next.
                    return createClient(settings, authMech, log, warningListener);
                } catch (ErrorException e) {
                    failure = e;
                }
            }
        }
        // Only the last server's error is rethrown; the discovery error, naming all endpoints, is
        // used only when no endpoint listed any server.
        throw null != failure ? failure : HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_SERVICE_DISCOVERY_ERR.name(), String.join(",", settings.m_serviceDiscoveryEndpoints));
    }

    /**
     * Reads the servers that HiveServer2 instances registered under a ZooKeeper path, from entries
     * named serverUri=host:port;...
     *
     * @param quorum the ZooKeeper host:port.
     * @param path   the path of the entries.
     * @return the host:port of each server; none when ZooKeeper cannot be read.
     */
    private static List<String> readZookeeperServers(String quorum, String path) {
        List<String> servers = new ArrayList<>();
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zooKeeper = null;
        try {
            // ZooKeeper connects in the background, so the watcher releases the latch on
            // SyncConnected and the constructor returning does not mean the session is ready.
            zooKeeper = new ZooKeeper(quorum, ZOOKEEPER_TIMEOUT_MS, event -> {
                if (Watcher.Event.KeeperState.SyncConnected == event.getState()) {
                    connected.countDown();
                }
            });
            // On timeout nothing is read and the list stays empty, so the caller simply tries no
            // server from this endpoint.
            if (connected.await(ZOOKEEPER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                for (String entry : zooKeeper.getChildren(path, false)) {
                    // An entry such as "serverUri=h1:10000;sequence=1" adds "h1:10000"; entries
                    // with no serverUri part add nothing.
                    for (String part : entry.split(";")) {
                        if (part.startsWith("serverUri=")) {
                            servers.add(part.substring("serverUri=".length()));
                        }
                    }
                }
            }
        } catch (IOException | KeeperException e) {
            // Servers collected before the failure are still returned, and the finally block
            // closes the session first.
            return servers;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; whatever was collected so far is
            // returned.
            Thread.currentThread().interrupt();
        } finally {
            if (null != zooKeeper) {
                try {
                    zooKeeper.close();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return servers;
    }

    /**
     * Opens the transport to settings.m_host and m_port and the client over it.
     */
    private static IHiveClient createClient(HiveJDBCSettings settings, AuthMech authMech, ILogger log,
                                            IWarningListener warningListener) throws ErrorException {
        try {
            TTransport transport = TransportMode.HTTP == settings.m_transportMode
                    ? openHttp(settings) : openSocket(settings);
            // SASL wraps only binary transports; over HTTP the credentials travel in the
            // Authorization header instead.
            if (TransportMode.HTTP != settings.m_transportMode
                    && AuthMech.NOAUTH != authMech && AuthMech.NOAUTH_SSL != authMech) {
                // A null UID falls back to the platform default user and a null PWD to an empty
                // password.
                String uid = null == settings.m_uid ? settings.m_platformDefaultUID : settings.m_uid;
                String pwd = null == settings.m_pwd ? "" : settings.m_pwd;
                // PLAIN with no authorization id, protocol or server name; the handler answers the
                // name and password prompts from the values above.
                transport = new TSaslClientTransport("PLAIN", null, null, null, Collections.emptyMap(),
                        callbacks -> {
                            for (Callback callback : callbacks) {
                                if (callback instanceof NameCallback) {
                                    ((NameCallback) callback).setName(uid);
                                } else if (callback instanceof PasswordCallback) {
                                    ((PasswordCallback) callback).setPassword(pwd.toCharArray());
                                }
                            }
                        }, transport);
                // Opening the SASL transport runs the handshake, so wrong credentials fail here as
                // a transport or SASL exception.
                transport.open();
            }
            // The client receives the transport already open.
            return new HS2Client(settings, transport, log, warningListener);
        } catch (TTransportException | SaslException e) {
            ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(), e.getMessage());
            // Keeps the Thrift or SASL exception as cause so its details reach the caller.
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Opens Thrift over HTTP to http://host:port/httpPath, sending UID and PWD as basic
     * authentication.
     */
    private static TTransport openHttp(HiveJDBCSettings settings) throws TTransportException {
        String path = settings.m_thriftHTTPSettings.m_httpPath;
        String url = (settings.m_serverSSLSettings.m_enableSSL ? "https://" : "http://")
                + settings.m_host + ":" + settings.m_port + (path.startsWith("/") ? "" : "/") + path;
        // Without a trust store THttpClient builds its own default HTTP handling.
        THttpClient client = null == settings.m_serverSSLSettings.m_trustStore
                ? new THttpClient(url) : trustStoreClient(url, settings.m_serverSSLSettings);
        String uid = null == settings.m_uid ? settings.m_platformDefaultUID : settings.m_uid;
        // Basic authentication sends "uid:pwd" as Base64 of its UTF-8 bytes.
        String credentials = uid + ":" + (null == settings.m_pwd ? "" : settings.m_pwd);
        client.setCustomHeader("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        // m_timeout is in milliseconds, since connect multiplies the SocketTimeout seconds by
        // 1000.
        client.setConnectTimeout(settings.m_timeout);
        client.setReadTimeout(settings.m_timeout);
        client.open();
        return client;
    }

    /**
     * A Thrift HTTP client to url that trusts the certificates of SSLTrustStore over HTTPS.
     */
    private static THttpClient trustStoreClient(String url, HiveJDBCSettings.ServerSSLSettings ssl)
            throws TTransportException {
        try {
            // KeyStore.getInstance(File, char[]) detects the store type from the file; a null
            // password is passed through as null.
            KeyStore trustStore = KeyStore.getInstance(new File(ssl.m_trustStore),
                    null == ssl.m_trustStorePwd ? null : ssl.m_trustStorePwd.toCharArray());
            DefaultHttpClient http = new DefaultHttpClient();
            // The trust store is registered for the https scheme only, with 443 as its default
            // port; the URL always names a port, so that port is used.
            http.getConnectionManager().getSchemeRegistry().register(
                    new Scheme("https", 443, new SSLSocketFactory(trustStore)));
            // The anonymous subclass shuts the connection manager down when the transport closes.
            return new THttpClient(url, http) {
                @Override
                public void close() {
                    super.close();
                    // THttpClient.close() leaves the HTTP client's connection open.
                    http.getConnectionManager().shutdown();
                }
            };
        } catch (GeneralSecurityException | IOException e) {
            throw new TTransportException(e);
        }
    }

    /**
     * Opens the socket to the server, over TLS when SSL is on.
     */
    private static TTransport openSocket(HiveJDBCSettings settings) throws TTransportException {
        // A plain socket must be opened here, while the TLS sockets returned below are already
        // connected.
        if (!settings.m_serverSSLSettings.m_enableSSL) {
            TSocket socket = new TSocket(settings.m_host, settings.m_port, settings.m_timeout);
            socket.open();
            return socket;
        }
        // With no trust store the TLS socket uses the JVM's default trust settings.
        if (null == settings.m_serverSSLSettings.m_trustStore) {
            return TSSLTransportFactory.getClientSocket(settings.m_host, settings.m_port, settings.m_timeout);
        }
        TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters();
        params.setTrustStore(settings.m_serverSSLSettings.m_trustStore, settings.m_serverSSLSettings.m_trustStorePwd);
        return TSSLTransportFactory.getClientSocket(settings.m_host, settings.m_port, settings.m_timeout, params);
    }

    @Override
    public boolean supportServiceDiscoveryMode(ServiceDiscoveryMode serviceDiscoveryMode, ILogger log) {
        // ZooKeeper is the only discovery mode this factory can read servers from.
        return ServiceDiscoveryMode.ZOOKEEPER == serviceDiscoveryMode;
    }
}
