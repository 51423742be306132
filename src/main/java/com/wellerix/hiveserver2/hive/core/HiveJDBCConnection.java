package com.wellerix.hiveserver2.hive.core;

import com.wellerix.hiveserver2.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.hiveserver2.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.hiveserver2.dsi.core.utilities.Variant;
import com.wellerix.hiveserver2.hivecommon.AuthMech;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.HiveServerType;
import com.wellerix.hiveserver2.hivecommon.ServiceDiscoveryMode;
import com.wellerix.hiveserver2.hivecommon.TransportMode;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.dataengine.IHiveCustomScalarFnFactory;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.jdbc.common.ProductInfoHandler;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * A HiveJDBCConnection represents a connection between the JDBC client and a JDBC database.
 *
 * In terms of platform-specific connection functionality, the following are managed:
 *
 * (i) Specifying the server UID and PWD if the authMechanism is UIDPWD.
 * (ii) Resetting dependent information once there are changes to the connection settings.
 * (iii) Specifying default values for platform default undefined values of the connection settings.
 */
public class HiveJDBCConnection extends HiveJDBCCommonConnection {
    /**
     * Creates a connection for the given environment.
     *
     * @param environment HiveJDBCEnvironment that created this connection.
     * @throws ErrorException if failed to initialize the connection.
     */
    public HiveJDBCConnection(HiveJDBCEnvironment environment) throws ErrorException {
        // The parent constructor runs first, so m_log may not exist yet. getConnectionLog() falls
        // back to the environment log for the entry log below.
        super(environment);

        // Log function entry with argument values.
        LogUtilities.logFunctionEntrance(getConnectionLog(), environment);
    }

    /**
     * Set the platform-specific connection default values.
     */
    @Override
    protected void setImplementationDefaultSettings() {
        // doReset() calls this method again, so every field set here goes back to these values on
        // reset.
        m_settings.m_platformVersionUtils = new HiveJDBCServerVersionUtils();
        m_settings.m_platformDefaultUID = HiveJDBC.HIVE_DEFAULT_UID_NAME;
        m_settings.m_platformDelegationUIDPropertyKey =
                HiveJDBC.HIVE_DEFAULT_UID_PROPERTY_KEY;
        m_settings.m_platformCatalog = HiveJDBC.HIVE_CATALOG;

        // Hive product name
        m_settings.m_dbmsName = HiveJDBC.HIVE_PRODUCT_NAME;

        // Direct results and session tags stay off for this platform, whatever the common defaults
        // are.
        m_settings.m_enableDirectResults = false;

        // Since Session Tag is HTTP specific set Enable session tag to false
        m_settings.m_thriftHTTPSettings.m_enableSessionTag = false;
        m_settings.m_setKeyValueQueryResultSet = false;
        m_settings.m_cteQueryResultSet = false;

        m_settings.m_supportsNumRowsModified = false;

        m_settings.m_unrecognizedStmtReturnsQueryResult = false;

        // Uses the same constant as HiveJDBC, so changing the default there changes it here.
        m_settings.m_idleHttpConnectionExpiry = HiveJDBC.DEFAULT_HIVE_IDLE_HTTP_CONNECTION_EXPIRY;
    }

    // No HTTP retry types are supported
    @Override
    protected void setSupportedHttpRetryType() {
        // An empty list, not null, so callers can iterate it and find no retry types.
        m_settings.m_supportedHttpRetryType = new ArrayList<>();
    }

    /**
     * Returns Hive product info handler
     */
    @Override
    protected ProductInfoHandler getProductInfoHandler() {
        // Stays empty if reading the property fails, so the handler is always built, possibly with
        // an empty value.
        String jdbcBuild = "";

        try {
            jdbcBuild = getProperty(170)
                    .getString();
        } catch (Exception e) {
            // do nothing
        }

        return new ProductInfoHandler(
                HiveJDBC.HIVE_LICENSE_FILE_NAME,
                HiveJDBC.HIVE_LICENSE_PRODUCT_NAME,
                jdbcBuild,
                HiveJDBCCommonDriver.class);
    }

    /**
     * Returns the prefix for connection log file names
     */
    @Override
    protected String getConnectionLogFileName() {
        return HiveJDBC.HIVE_LOG_PREFIX_NAME;
    }


    @Override
    public ILogger getConnectionLog() {
        // m_log is null until a connection log is created, for example during construction. Calls
        // made then go to the environment's log.
        if (null == m_log) {
            return ((HiveJDBCEnvironment) getParentEnvironment()).getLog();
        }
        return m_log;
    }

    /**
     * Update a connection's attributes.
     *
     * @param settings          Holder for connection setting.
     * @param inputConnSettings A Map that contains the connection settings
     * @param connSettingStatus A Map that is populated with the result of the
     *                          update.
     *                          - To determine, whether a connection setting was successfully updated or
     *                          not, check if the entry is present in this Map.
     *                          - If an entry is present, that indicates that the setting was not
     *                          successfully updated and a non 0 return value specifies the
     *                          error(warning) code.
     *                          - If an entry is not present then it is the same as a return code of 0
     *                          and the connection setting was updated successfully.
     * @return A reference to connSettingStatus with the results of the update.
     */
    @Override
    public ConnSettingResponseMap updateConnectionSettings(
            HiveJDBCSettings settings,
            ConnSettingRequestMap inputConnSettings,
            ConnSettingResponseMap connSettingStatus) {
        // Records whether the user supplied an auth mechanism. Only then are UID and PWD made
        // required further down.
        boolean authMechSet = false;

        // These keys are only marked optional here. Their values are handled elsewhere.
        verifyOptionalSetting("HiveServerType", inputConnSettings, connSettingStatus);
        verifyOptionalSetting("DecimalColumnScale", inputConnSettings, connSettingStatus);
        verifyOptionalSetting("zk", inputConnSettings, connSettingStatus);
        verifyOptionalSetting("transportMode", inputConnSettings, connSettingStatus);

        // ZooKeeper discovery always means HiveServer2, so the server type is not required in that
        // mode.
        if (settings.m_serviceDiscoveryMode == ServiceDiscoveryMode.ZOOKEEPER) {
            settings.m_hiveServerType = HiveServerType.HiveServer2;
        } else {
            verifyRequiredSetting(
                    "HiveServerType",
                    inputConnSettings,
                    connSettingStatus);
        }

        // Default the transport mode to SASL, then default the auth mechanism
        // according to the transport mode
        if (null == settings.m_transportMode) {
            // Must run before the auth mechanism checks below, which call equals() on
            // m_transportMode and would throw if it were null.
            settings.m_transportMode = TransportMode.SASL;
        }// check if auth mech was set
        // This branch tests m_authMech first, so the defaults below apply only when no mechanism
        // was given.
        if (null != settings.m_authMech) {
            authMechSet = true;
        } else if (settings.m_transportMode.equals(TransportMode.HTTP)) {
            // Here m_authMech is null, so this test always passes and HTTP defaults to UIDPWD.
            if (AuthMech.UIDPWD != settings.m_authMech && AuthMech.SASL_KERBEROS != settings.m_authMech) {
                // default to UIDPWD over HTTP
                settings.m_authMech = AuthMech.UIDPWD;
            }
        } else if (settings.m_transportMode.equals(TransportMode.SASL)) {
            // A transport other than HTTP or SASL gets no default here and leaves m_authMech null.
            settings.m_authMech = AuthMech.SASL_PLAIN_UID; // set as default if not set, we should then verify UID
        }

        // HTTP settings
        if (settings.m_transportMode.equals(TransportMode.HTTP)) {
            // HTTP transport cannot be used without an httpPath.
            verifyRequiredSetting(
                    "httpPath",
                    inputConnSettings,
                    connSettingStatus);
        }

        // Only HiveServer2 supports TLS/SSL and LDAP
        if (HiveServerType.HiveServer2 == settings.m_hiveServerType) {
            // Check auth mech for simple SSL mech
            // SSL does not support username & password
            if (AuthMech.NOAUTH_SSL == settings.m_authMech) {
                // This mechanism only turns SSL on; no user name or password is checked for it.
                settings.m_serverSSLSettings.m_enableSSL = true;
            }

            // Turns this mechanism into UIDPWD with SSL on. authMechSet stays true, so the UIDPWD
            // block below will require both UID and PWD.
            if (AuthMech.SASL_PLAIN_UIDPWD_SSL == settings.m_authMech) {
                settings.m_serverSSLSettings.m_enableSSL = true;
                // Changing the mechanism here lets the UIDPWD check that follows handle this case
                // too.
                settings.m_authMech = AuthMech.UIDPWD;
            }

            // UIDPWD option applies to both HTTP and SASL
            if (AuthMech.UIDPWD == settings.m_authMech) {
                // UID and PWD are required only when the user chose the mechanism; a default
                // chosen here leaves them optional.
                if (authMechSet) {
                    // Require UID & PWD for LDAP auth
                    verifyRequiredSetting("UID", inputConnSettings, connSettingStatus);
                    verifyRequiredSetting("PWD", inputConnSettings, connSettingStatus);
                } else {
                    verifyOptionalSetting("UID", inputConnSettings, connSettingStatus);
                    verifyOptionalSetting("PWD", inputConnSettings, connSettingStatus);
                }
            }

            // SASL_PLAIN_UID Settings
            if (AuthMech.SASL_PLAIN_UID == settings.m_authMech) {
                // Same rule as UIDPWD: UID is required only if SASL_PLAIN_UID was given
                // explicitly.
                if (authMechSet) {
                    // Require UID for anon auth
                    verifyRequiredSetting("UID", inputConnSettings, connSettingStatus);
                } else {
                    verifyOptionalSetting("UID", inputConnSettings, connSettingStatus);
                }
            }

            // Host FQDN and service name are required for Kerberos; realm and auth type are
            // optional.
            if (AuthMech.SASL_KERBEROS == settings.m_authMech) {
                // Optional
                verifyOptionalSetting("KrbRealm", inputConnSettings, connSettingStatus);
                // Required
                verifyRequiredSetting("KrbHostFQDN", inputConnSettings, connSettingStatus);
                // Required
                verifyRequiredSetting("KrbServiceName", inputConnSettings, connSettingStatus);
                // Optional
                verifyOptionalSetting("krbAuthType", inputConnSettings, connSettingStatus);
            }

            // SSL Settings
            if (settings.m_serverSSLSettings.m_enableSSL) {
                // Checked only when SSL is on, either set by the user or by NOAUTH_SSL or
                // SASL_PLAIN_UIDPWD_SSL above.
                verifyOptionalSetting(
                        "SSLKeyStore",
                        inputConnSettings,
                        connSettingStatus);

                verifyOptionalSetting(
                        "SSLKeyStorePwd",
                        inputConnSettings,
                        connSettingStatus);

                verifyOptionalSetting(
                        "SSLTrustStore",
                        inputConnSettings,
                        connSettingStatus);

                verifyOptionalSetting(
                        "SSLTrustStorePwd",
                        inputConnSettings,
                        connSettingStatus);

                verifyOptionalSetting(
                        "AllowSelfSignedCerts",
                        inputConnSettings,
                        connSettingStatus);

                verifyOptionalSetting(
                        "CAIssuedCertNamesMismatch",
                        inputConnSettings,
                        connSettingStatus);

                verifyOptionalSetting(
                        "AllowAllHostNames",
                        inputConnSettings,
                        connSettingStatus);
            }
        }
        // Settings for servers other than HiveServer2 get none of the auth or SSL checks.
        return connSettingStatus;
    }

    /**
     * Resets only the Hive-specific defaults by running setImplementationDefaultSettings() again.
     */
    @Override
    protected void doReset() throws ErrorException {
        // Reset the connection to the connection
        // default settings that are unique to Hive JDBC
        this.setImplementationDefaultSettings();
    }

    /**
     * Returns the factory for custom scalar functions; Hive provides none.
     */
    @Override
    public IHiveCustomScalarFnFactory getScalarFnHelper() {
        // Callers must handle null, since Hive supplies no custom scalar functions.
        return null;
    }


    /**
     * Only logs the call; the default port is left unchanged.
     */
    @Override
    protected void setDefaultPort() {
        // Does nothing but log, so whatever port default the common layer uses stays as it is.
        LogUtilities.logFunctionEntrance(getConnectionLog());
    }

    /**
     * Read service discovery setting from the connection
     */
    @Override
    protected boolean readServiceDiscoverySettings(
            String serviceDiscoveryMode,
            ConnSettingRequestMap inputConnSettings) throws ErrorException {
        // Just having a "zk" key is enough to choose ZooKeeper discovery, whatever the discovery
        // mode string says.
        Variant variant = getOptionalSetting("zk", inputConnSettings);

        // ZooKeeper is used only if the factory supports it. Otherwise the parent decides.
        if ((null != variant
                || ServiceDiscoveryMode.ZOOKEEPER.name().equalsIgnoreCase(serviceDiscoveryMode))
                && m_factory.supportServiceDiscoveryMode(ServiceDiscoveryMode.ZOOKEEPER, getConnectionLog())) {
            setZookeeperServiceDiscovery(inputConnSettings, variant);
            return true;
        } else {
            return super.readServiceDiscoverySettings(serviceDiscoveryMode, inputConnSettings);
        }
    }

    /**
     * zookeeper service discovery setting
     */
    protected void setZookeeperServiceDiscovery(
            ConnSettingRequestMap inputConnSettings,
            Variant variant) throws ErrorException {
        // Marks zk and HiveServerType as defined, since this method fills them in itself.
        m_definedSettings.put("zk", true);
        m_settings.m_serviceDiscoveryMode = ServiceDiscoveryMode.ZOOKEEPER;

        // set service discovery defaults
        // Without a zk value the empty quorum fails the endpoint form below.
        String quorum = null == variant ? "" : variant.getString();
        m_definedSettings.put("HiveServerType", true);
        m_settings.m_hiveServerType = HiveServerType.HiveServer2;

        // "h1:2181/hs2,h2:2181/hs2" gives two endpoints. Java's split drops trailing empty
        // strings, so a trailing comma is allowed, but an empty entry in the middle fails the
        // pattern.
        String[] zks = quorum.split(",");
        //Endpoint REGEX: host:port/path
        for (String singleZookeeper : zks) {
            // Each entry needs a host, a numeric port and a path starting with "/". "h1:2181" with
            // no path throws.
            if (!singleZookeeper.matches("(.+):(\\d+)(/.+)")) {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.ZOOKEEPER_QUORUM_FORMAT_ERROR.name(), singleZookeeper);
            }
        }
        // Stored only after every entry has passed, so an invalid list never replaces the
        // endpoints.
        m_settings.m_serviceDiscoveryEndpoints = zks;
    }
}
