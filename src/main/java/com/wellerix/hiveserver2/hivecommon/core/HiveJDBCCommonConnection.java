package com.wellerix.hiveserver2.hivecommon.core;

import com.wellerix.hiveserver1.hive.api.HiveServer1ClientFactory;
import com.wellerix.hiveserver2.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.hiveserver2.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.hiveserver2.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.hiveserver2.dsi.core.utilities.Variant;
import com.wellerix.hiveserver2.hive.core.HiveJDBC;
import com.wellerix.hiveserver2.hive.core.HiveJDBCEnvironment;
import com.wellerix.hiveserver2.hivecommon.AuthMech;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.HiveServerType;
import com.wellerix.hiveserver2.hivecommon.TransportMode;
import com.wellerix.hiveserver2.hivecommon.api.HiveServer2ClientFactory;
import com.wellerix.hiveserver2.hivecommon.api.IHiveClient;
import com.wellerix.hiveserver2.hivecommon.api.IHiveClientFactory;
import com.wellerix.hiveserver2.hivecommon.dataengine.IHiveCustomScalarFnFactory;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.jdbc.common.ProductInfoHandler;
import com.wellerix.hiveserver2.support.DriverLogger;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connection of the Hive component: reads the connection settings, checks them and opens the
 * server client. Platforms supply their defaults and setting checks.
 */
public abstract class HiveJDBCCommonConnection {
    private static final AtomicInteger s_connectionCount = new AtomicInteger();

    protected HiveJDBCSettings m_settings = new HiveJDBCSettings();
    protected ILogger m_log;
    protected IHiveClientFactory m_factory;

    /**
     * Settings that the connection fills in itself, so they count as given.
     */
    protected Map<String, Boolean> m_definedSettings = new HashMap<>();

    private final HiveJDBCEnvironment m_environment;
    private final ProductInfoHandler m_productInfo;
    private IHiveClient<?> m_client;

    /**
     * @param environment the environment that creates the connection.
     * @throws ErrorException when the connection cannot be initialised.
     */
    protected HiveJDBCCommonConnection(HiveJDBCEnvironment environment) throws ErrorException {
        m_environment = environment;
        setImplementationDefaultSettings();
        setSupportedHttpRetryType();
        m_productInfo = getProductInfoHandler();
    }

    protected abstract void setImplementationDefaultSettings();

    protected abstract void setSupportedHttpRetryType();

    protected abstract ProductInfoHandler getProductInfoHandler();

    protected abstract String getConnectionLogFileName();

    public abstract ILogger getConnectionLog();

    /**
     * Checks the settings against the platform's rules.
     *
     * @param settings          the settings read so far.
     * @param inputConnSettings the requested settings.
     * @param connSettingStatus receives the settings found absent.
     * @return connSettingStatus.
     * @throws ErrorException when a setting is invalid.
     */
    public abstract ConnSettingResponseMap updateConnectionSettings(
            HiveJDBCSettings settings,
            ConnSettingRequestMap inputConnSettings,
            ConnSettingResponseMap connSettingStatus) throws ErrorException;

    protected abstract void doReset() throws ErrorException;

    public abstract IHiveCustomScalarFnFactory getScalarFnHelper();

    protected abstract void setDefaultPort();

    /**
     * Reads the settings of the service discovery mode; no mode other than the platform's own is
     * known here.
     *
     * @param serviceDiscoveryMode the mode setting, may be null.
     * @param inputConnSettings    the requested settings.
     * @return whether a service discovery mode was set.
     * @throws ErrorException when the settings are invalid.
     */
    protected boolean readServiceDiscoverySettings(String serviceDiscoveryMode,
                                                   ConnSettingRequestMap inputConnSettings) throws ErrorException {
        return false;
    }

    /**
     * Reads the settings, checks them, and opens the server client.
     *
     * @param in              the requested settings.
     * @param warningListener the listener of the connection's warnings.
     * @throws ErrorException when a required setting is missing or the server cannot be reached.
     */
    public void connect(ConnSettingRequestMap in, IWarningListener warningListener) throws ErrorException {
        LogUtilities.logFunctionEntrance(getConnectionLog(), in);
        m_log = new DriverLogger(getConnectionLogFileName() + s_connectionCount.incrementAndGet());
        setDefaultPort();
        m_settings.m_host = getString(in, "Host", null);
        m_settings.m_port = Integer.parseInt(getString(in, "Port", String.valueOf(m_settings.m_port)));
        m_settings.m_Schema = getString(in, "Schema", m_settings.m_Schema);
        m_settings.m_uid = getString(in, "UID", null);
        m_settings.m_pwd = getString(in, "PWD", null);
        m_settings.m_authMech = getEnum(AuthMech.class, in, "AuthMech");
        m_settings.m_transportMode = getEnum(TransportMode.class, in, "transportMode");
        m_settings.m_thriftHTTPSettings.m_httpPath = getString(in, "httpPath", null);
        m_settings.m_serverSSLSettings.m_enableSSL = "1".equals(getString(in, "SSL", "0"));
        m_settings.m_serverSSLSettings.m_trustStore = getString(in, "SSLTrustStore", null);
        m_settings.m_serverSSLSettings.m_trustStorePwd = getString(in, "SSLTrustStorePwd", null);
        String timeout = getString(in, "SocketTimeout", null);
        m_settings.m_timeout = null == timeout ? HiveJDBC.HIVE_DEFAULT_SOCKET_TIMEOUT : 1000 * Integer.parseInt(timeout);
        m_settings.m_hiveServerType =
                HiveJDBC.HIVE_SERVER1_TYPE_VALUE.equals(getString(in, "HiveServerType", null))
                        ? HiveServerType.HiveServer1 : HiveServerType.HiveServer2;
        m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
                getString(in, "ServerVersion", "AUTO"), getConnectionLog());
        m_settings.m_catalog = m_settings.m_platformCatalog;
        m_factory = HiveServerType.HiveServer1 == m_settings.m_hiveServerType
                ? new HiveServer1ClientFactory() : new HiveServer2ClientFactory();

        readServiceDiscoverySettings(getString(in, "ServiceDiscoveryMode", null), in);
        List<String> missing = updateConnectionSettings(m_settings, in, new ConnSettingResponseMap())
                .getMissingRequired();
        if (!missing.isEmpty()) {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_REQUIRED_SETTINGS_MISSING.name(), String.join(", ", missing));
        }
        m_client = m_factory.createClient(m_settings, getConnectionLog(), warningListener);
    }

    /**
     * Closes the server session.
     *
     * @throws ErrorException when the session does not close cleanly.
     */
    public void disconnect() throws ErrorException {
        if (null != m_client) {
            m_client.disconnect();
        }
    }

    /**
     * @return the server client, null before connect.
     */
    public IHiveClient<?> getClient() {
        return m_client;
    }

    /**
     * @return the connection settings.
     */
    public HiveJDBCSettings getSettings() {
        return m_settings;
    }

    /**
     * @return the product information.
     */
    public ProductInfoHandler getProductInfo() {
        return m_productInfo;
    }

    /**
     * @return the environment that created this connection.
     */
    public HiveJDBCEnvironment getParentEnvironment() {
        return m_environment;
    }

    /**
     * @param id the property id.
     * @return the driver property.
     */
    public Variant getProperty(int id) {
        return DSIDriverSingleton.getInstance().getProperty(id);
    }

    /**
     * Records an optional setting that is absent.
     */
    protected void verifyOptionalSetting(String key, ConnSettingRequestMap in, ConnSettingResponseMap out) {
        if (!isDefined(key, in)) {
            out.setProperty(key, false);
        }
    }

    /**
     * Records a required setting that is absent and that the connection does not fill in itself.
     */
    protected void verifyRequiredSetting(String key, ConnSettingRequestMap in, ConnSettingResponseMap out) {
        if (!isDefined(key, in)) {
            out.setProperty(key, true);
        }
    }

    /**
     * @return the setting's value, or null when it is absent.
     */
    protected Variant getOptionalSetting(String key, ConnSettingRequestMap in) throws ErrorException {
        return in.getProperty(key);
    }

    private boolean isDefined(String key, ConnSettingRequestMap in) {
        return in.containsKey(key) || m_definedSettings.getOrDefault(key, false);
    }

    private static String getString(ConnSettingRequestMap in, String key, String defaultValue) {
        Variant value = in.getProperty(key);
        return null == value ? defaultValue : value.getString();
    }

    private static <E extends Enum<E>> E getEnum(Class<E> type, ConnSettingRequestMap in, String key)
            throws ErrorException {
        String value = getString(in, key, null);
        if (null == value) {
            return null;
        }
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_SETTING_INVALID.name(), key, value);
    }
}
