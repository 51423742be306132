package com.wellerix.hiveserver1.hive.core;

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
import com.wellerix.hiveserver2.hive.core.HiveJDBCEnvironment;
import com.wellerix.hiveserver2.hive.core.HiveJDBCServerVersionUtils;
import com.wellerix.hiveserver2.jdbc.common.ProductInfoHandler;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * Connection for the HiveServer1 driver; it sets platform defaults and checks connection settings
 * before connecting.
 */
public class HiveJDBCConnection extends HiveJDBCCommonConnection {
    public HiveJDBCConnection(HiveJDBCEnvironment environment) throws ErrorException {
        super(environment);

        LogUtilities.logFunctionEntrance(getConnectionLog(), environment);
    }

    /**
     * Sets default values for all the Settings not handled by the Settings class or based on the Environment.
     */
    @Override
    protected void setImplementationDefaultSettings() {
        m_settings.m_platformVersionUtils = new HiveJDBCServerVersionUtils();
        m_settings.m_platformDefaultUID = HiveJDBC.HIVE_DEFAULT_UID_NAME;
        m_settings.m_platformDelegationUIDPropertyKey = HiveJDBC.HIVE_DEFAULT_UID_PROPERTY_KEY;
        m_settings.m_platformCatalog = HiveJDBC.HIVE_CATALOG;
        m_settings.m_dbmsName = HiveJDBC.HIVE_PRODUCT_NAME;
        // Direct results, session tags, row-count reporting and the result-set options for SET and
        // CTE queries are all turned off for this server type.
        m_settings.m_enableDirectResults = false;
        m_settings.m_thriftHTTPSettings.m_enableSessionTag = false;
        m_settings.m_setKeyValueQueryResultSet = false;
        m_settings.m_cteQueryResultSet = false;
        m_settings.m_supportsNumRowsModified = false;
        m_settings.m_unrecognizedStmtReturnsQueryResult = false;
        m_settings.m_idleHttpConnectionExpiry = HiveJDBC.DEFAULT_HIVE_IDLE_HTTP_CONNECTION_EXPIRY;
    }

    /**
     * Sets the list of all supported HTTP retry types for the IThriftHttpClient to look through
     * If empty, use the default for the service discovery method
     */
    @Override
    protected void setSupportedHttpRetryType() {
        // No platform-specific types for Hive
        m_settings.m_supportedHttpRetryType = new ArrayList<>();
    }

    /**
     * Set driver metadata.
     */
    @Override
    protected ProductInfoHandler getProductInfoHandler() {
        String jdbcBuild;
        try {
            // Property 170 holds the driver version.
            jdbcBuild = this.getProperty(170).getString();
        } catch (Exception e) {
            jdbcBuild = "";
        }
        return new ProductInfoHandler(HiveJDBC.HIVE_LICENSE_FILE_NAME, HiveJDBC.HIVE_LICENSE_PRODUCT_NAME, jdbcBuild,
                HiveJDBCCommonDriver.class);
    }

    @Override
    protected String getConnectionLogFileName() {
        return HiveJDBC.HIVE_LOG_PREFIX_NAME;
    }

    /**
     * Get the log for this connection.
     * <p>
     * If this class does not have a log, get the log from the parent environment.
     * 
     * @return the log for this connection
     */
    @Override
    public ILogger getConnectionLog() {
        if (null == m_log) {
            // Falls back to the environment log when this connection has no log of its own.
            return ((HiveJDBCEnvironment) getParentEnvironment()).getLog();
        } else {
            return m_log;
        }
    }

    /**
     * Sets and validates necessary settings for connection.
     * 
     * @param validatedSettings
     *        the settings to update.
     * @param connSettings
     *        the requested connection settings.
     * @param invalidMap
     *        the map collecting missing or invalid settings.
     * @return the map of missing or invalid settings.
     */
    @Override
    public ConnSettingResponseMap updateConnectionSettings(HiveJDBCSettings validatedSettings,
            ConnSettingRequestMap connSettings, ConnSettingResponseMap invalidMap) {
        boolean specifiedAuthMech = false;

        // Check for optional settings used for extra customization.
        this.verifyOptionalSetting("HiveServerType", connSettings, invalidMap);
        // The optional checks come first so these keys are recognised before the required checks
        // below run.
        this.verifyOptionalSetting("DecimalColumnScale", connSettings, invalidMap);
        this.verifyOptionalSetting("zk", connSettings, invalidMap);
        this.verifyOptionalSetting("transportMode", connSettings, invalidMap);

        // Check HiveServer type
        if (validatedSettings.m_serviceDiscoveryMode == ServiceDiscoveryMode.ZOOKEEPER) {
            // When using ZooKeeper Service Discovery, the server is always HiveServer2.
            // Override the setting just in case Zookeeper service discovery was
            // enabled through the 'serviceDiscoveryMode' setting.
            validatedSettings.m_hiveServerType = HiveServerType.HiveServer2;
        } else {
            // HiveServerType is required only when ZooKeeper discovery has not already fixed it to
            // HiveServer2.
            this.verifyRequiredSetting("HiveServerType", connSettings, invalidMap);
        }

        // Transport Mechanism: SASL or HTTP
        if (null == validatedSettings.m_transportMode) {
            // Default Transport Mode is SASL
            validatedSettings.m_transportMode = TransportMode.SASL;
        }

        // Set Authentication Mechanism
        if (null != validatedSettings.m_authMech) {
            // check if the authMech is specified by user.
            specifiedAuthMech = true;
        } else {
            // This branch runs only when m_authMech is null, so the inner test that allows UIDPWD
            // or SASL_KERBEROS to stand can never match and HTTP always gets UIDPWD.
            if (validatedSettings.m_transportMode.equals(TransportMode.HTTP)) {
                // For the HTTP transport mode, we currently support SASL_KERBEROS & UIDPWD
                // UIDPWD is for LDAP
                if (AuthMech.UIDPWD == validatedSettings.m_authMech
                        || AuthMech.SASL_KERBEROS == validatedSettings.m_authMech) {
                    // pass
                } else {
                    // use UIDPWD as default
                    validatedSettings.m_authMech = AuthMech.UIDPWD;
                }
            } else if (validatedSettings.m_transportMode.equals(TransportMode.SASL)) {
                // Default to NoSASL (SASL Plain with UID) authentication mech
                validatedSettings.m_authMech = AuthMech.SASL_PLAIN_UID;
            }
        }

        // This check relies on m_transportMode having been defaulted to SASL above, so it is never
        // null here.
        if (validatedSettings.m_transportMode.equals(TransportMode.HTTP)) {
            // The httpPath setting is required for HTTP transport.
            this.verifyRequiredSetting("httpPath", connSettings, invalidMap);
        }

        // Settings checked only for HiveServer2.
        if (HiveServerType.HiveServer2 == validatedSettings.m_hiveServerType) {
            if (AuthMech.NOAUTH_SSL == validatedSettings.m_authMech) {
                validatedSettings.m_serverSSLSettings.m_enableSSL = true;
            }

            // SASL_PLAIN_UIDPWD_SSL becomes UIDPWD with SSL turned on, so the UIDPWD checks that
            // follow apply to it too.
            if (AuthMech.SASL_PLAIN_UIDPWD_SSL == validatedSettings.m_authMech) {
                validatedSettings.m_serverSSLSettings.m_enableSSL = true;
                validatedSettings.m_authMech = AuthMech.UIDPWD;
            }

            // User and password are required for UIDPWD when the auth mech was
            // specified by the user, otherwise they are optional.
            if (AuthMech.UIDPWD == validatedSettings.m_authMech) {
                // specifiedAuthMech reflects the user's original choice, so a user-chosen
                // SASL_PLAIN_UIDPWD_SSL also makes UID and PWD required.
                if (specifiedAuthMech) {
                    this.verifyRequiredSetting("UID", connSettings, invalidMap);
                    this.verifyRequiredSetting("PWD", connSettings, invalidMap);
                } else {
                    this.verifyOptionalSetting("UID", connSettings, invalidMap);
                    this.verifyOptionalSetting("PWD", connSettings, invalidMap);
                }
            }

            // User is required for SASL_PLAIN_UID when the auth mech was specified
            // by the user. When SASL_PLAIN_UID is only the default, the UID setting is optional.
            if (AuthMech.SASL_PLAIN_UID == validatedSettings.m_authMech) {
                if (specifiedAuthMech) {
                    this.verifyRequiredSetting("UID", connSettings, invalidMap);
                } else {
                    this.verifyOptionalSetting("UID", connSettings, invalidMap);
                }
            }

            // Check Kerberos setting when Kerberos authentication is enabled
            if (AuthMech.SASL_KERBEROS == validatedSettings.m_authMech) {
                this.verifyOptionalSetting("KrbRealm", connSettings, invalidMap);
                this.verifyRequiredSetting("KrbHostFQDN", connSettings, invalidMap);
                this.verifyRequiredSetting("KrbServiceName", connSettings, invalidMap);
                this.verifyOptionalSetting("krbAuthType", connSettings, invalidMap);
            }

            // When SSL is enabled, the SSL settings are accepted as optional.
            if (validatedSettings.m_serverSSLSettings.m_enableSSL) {
                this.verifyOptionalSetting("SSLKeyStore", connSettings, invalidMap);
                this.verifyOptionalSetting("SSLKeyStorePwd", connSettings, invalidMap);
                this.verifyOptionalSetting("SSLTrustStore", connSettings, invalidMap);
                this.verifyOptionalSetting("SSLTrustStorePwd", connSettings, invalidMap);
                this.verifyOptionalSetting("AllowSelfSignedCerts", connSettings, invalidMap);
                this.verifyOptionalSetting("CAIssuedCertNamesMismatch", connSettings, invalidMap);
                this.verifyOptionalSetting("AllowAllHostNames", connSettings, invalidMap);
            }
        }

        // The same map that was passed in is returned, now holding any entries the checks added.
        return invalidMap;
    }

    /**
     * Reset call to connection without reconnecting. This will reset the image of the connection to scratch values used
     * in default.
     *
     * @throws ErrorException
     */
    @Override
    protected void doReset() throws ErrorException {
        // This call will reset all values to defaults
        setImplementationDefaultSettings();
    }

    /**
     * Returns the custom scalar function factory.
     * 
     * @return null, no custom scalar functions are provided.
     */
    @Override
    public IHiveCustomScalarFnFactory getScalarFnHelper() {
        return null;
    }

    /**
     * No default port is set here; the call is only logged.
     */
    @Override
    protected void setDefaultPort() {
        LogUtilities.logFunctionEntrance(getConnectionLog());
    }

    /**
     * Read service discovery mode and service discovery related settings from DSN and set it in the corresponding
     * member variables in settings.
     *
     * @param discoveryModeSetting
     *        service discovery mode.
     * @param connSettings
     *        service discovery related connection property specified in the url or DSN specified.
     * @return true if set the service discovery mode correctly, otherwise false.
     * @throws ErrorException
     */
    @Override
    protected boolean readServiceDiscoverySettings(String discoveryModeSetting, final ConnSettingRequestMap connSettings)
            throws ErrorException {
        boolean success = false;
        // variant is null when no zk key was given; discovery mode may still ask for ZooKeeper by
        // name.
        Variant variant = getOptionalSetting("zk", connSettings);
        // do not set zookeeper service discovery if not supported by hive jdbc driver.
        if ((null != variant || ServiceDiscoveryMode.ZOOKEEPER.name().equalsIgnoreCase(discoveryModeSetting))
                && m_factory.supportServiceDiscoveryMode(ServiceDiscoveryMode.ZOOKEEPER, getConnectionLog())) {
            setZookeeperServiceDiscovery(connSettings, variant);
            success = true;
        } else {
            success = super.readServiceDiscoverySettings(discoveryModeSetting, connSettings);
        }
        return success;
    }

    protected void setZookeeperServiceDiscovery(final ConnSettingRequestMap connSettings, Variant variant)
            throws ErrorException {
        // ServiceDiscoveryMode is Zookeeper so at least "zk" must be specified.
        m_definedSettings.put("zk", true);
        m_settings.m_serviceDiscoveryMode = ServiceDiscoveryMode.ZOOKEEPER;

        // Without a zk value the empty quorum fails the endpoint form below.
        String quorum = null == variant ? "" : variant.getString();

        // HiveServerType setting
        m_definedSettings.put("HiveServerType", true);
        m_settings.m_hiveServerType = HiveServerType.HiveServer2;

        // Split endpoints by comma.
        String[] endpoints = quorum.split(",");

        // Validate endpoints are in correct form.
        for (String endpoint : endpoints) {
            // Form: host:port/path.
            if (!endpoint.matches("(.+):(\\d+)(/.+)")) {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.ZOOKEEPER_QUORUM_FORMAT_ERROR.name(), endpoint);
            }
        }

        m_settings.m_serviceDiscoveryEndpoints = endpoints;
    }
}
