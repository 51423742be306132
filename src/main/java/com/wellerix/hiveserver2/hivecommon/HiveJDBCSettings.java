/*
 * Holds one connection's settings as public mutable fields that connection code reads and writes
 * directly, with no getters or checks. The Hive connection fills the platform fields in
 * setImplementationDefaultSettings and resolves transport, auth and server type in
 * updateConnectionSettings; DataTypeUtilities reads the column sizes.
 */
package com.wellerix.hiveserver2.hivecommon;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one connection, read from the connection settings and the platform defaults.
 */
public class HiveJDBCSettings {
    /**
     * Settings of the Thrift HTTP transport.
     */
    public static class ThriftHTTPSettings {
        public boolean m_enableSessionTag;
        public String m_httpPath;
    }

    /**
     * Settings of TLS towards the server.
     */
    public static class ServerSSLSettings {
        public boolean m_enableSSL;
        public String m_trustStore;
        public String m_trustStorePwd;
    }

    public AbstractServerVersionUtils m_platformVersionUtils;
    public String m_platformDefaultUID;
    public String m_platformDelegationUIDPropertyKey;
    public String m_platformCatalog;
    public String m_dbmsName;
    public boolean m_enableDirectResults;
    public boolean m_setKeyValueQueryResultSet;
    public boolean m_cteQueryResultSet;
    public boolean m_supportsNumRowsModified;
    public boolean m_unrecognizedStmtReturnsQueryResult;
    public ThriftHTTPSettings m_thriftHTTPSettings = new ThriftHTTPSettings();
    public ServerSSLSettings m_serverSSLSettings = new ServerSSLSettings();
    public int m_idleHttpConnectionExpiry;
    public List<String> m_supportedHttpRetryType = new ArrayList<>();
    public ServiceDiscoveryMode m_serviceDiscoveryMode;
    /**
     * Written only by setZookeeperServiceDiscovery, and only after every comma-separated entry
     * matches host:port/path.
     */
    public String[] m_serviceDiscoveryEndpoints;
    public HiveServerType m_hiveServerType;
    public TransportMode m_transportMode;
    public AuthMech m_authMech;
    public IServerVersion m_serverVersion;
    public HiveJDBCCasePreservingAlias m_columnNameAliaseCase;
    public String m_host;
    public int m_port = 10000;
    public int m_timeout;
    public String m_uid;
    public String m_pwd;
    public String m_Schema = "default";
    public String m_catalog;
    public boolean m_isConnAlive;
    public int m_rowsFetchedPerBlock = 10000;
    /**
     * createColumn uses this as the size of BINARY columns and m_stringColumnSize for CHAR and
     * STRING, unless the type name carries its own length argument.
     */
    public int m_binaryColumnSize = 32767;
    public short m_stringColumnSize = 255;
    public boolean m_switchCataANDSchema;
}
