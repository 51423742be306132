/*
 * Registers one SDriver with DriverManager when the class loads, accepts URLs by their prefix, and
 * turns a URL plus properties into a settings map that a new HiveJDBCConnection connects with.
 * Each connect call builds its own HiveJDBCEnvironment, so connections share no environment. The
 * warning listener created there goes both to the DSI connect call and to the SConnection that
 * wraps the result, so warnings raised while connecting stay with the connection. An
 * ErrorException during connect comes back as a SQLException built by ExceptionConverter with the
 * environment's log.
 */
package com.wellerix.hiveserver2.jdbc.common;

import com.wellerix.hiveserver2.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.hiveserver2.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.hiveserver2.dsi.core.utilities.Variant;
import com.wellerix.hiveserver2.exceptions.ExceptionConverter;
import com.wellerix.hiveserver2.hive.core.HiveJDBC;
import com.wellerix.hiveserver2.hive.core.HiveJDBCConnection;
import com.wellerix.hiveserver2.hive.core.HiveJDBCEnvironment;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The java.sql.Driver of the driver: accepts jdbc:hive2:// (HiveServer2) and jdbc:hive://
 * (HiveServer1) URLs of the form host:port/schema;Key=Value;...
 */
public class SDriver implements Driver {
    private static final String HIVE2_PREFIX = "jdbc:" + HiveJDBC.HIVE2_SUBPROTOCAL_NAME + "://";
    private static final String HIVE1_PREFIX = "jdbc:" + HiveJDBC.HIVE1_SUBPROTOCAL_NAME + "://";
    /**
     * Splits the address into host (group 1, up to the first colon or slash), an optional
     * digits-only port (group 2) and an optional schema (group 3). For node1:10000/default the
     * groups are node1, 10000 and default; for node1 alone, groups 2 and 3 are null.
     */
    private static final Pattern s_hostPortSchema = Pattern.compile("([^:/]*)(?::(\\d+))?(?:/([^;]*))?");

    static {
        try {
            // Registering in the static block lets DriverManager use the driver as soon as the
            // class is loaded. A failed registration becomes ExceptionInInitializerError, so the
            // class itself fails to load.
            DriverManager.registerDriver(new SDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return null != url && (url.startsWith(HIVE2_PREFIX) || url.startsWith(HIVE1_PREFIX));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Under the Driver contract, null means the URL is not for this driver, which lets
        // DriverManager go on to try other drivers.
        if (!acceptsURL(url)) {
            return null;
        }
        HiveJDBCEnvironment environment = new HiveJDBCEnvironment();
        LogUtilities.logFunctionEntrance(environment.getLog(), url);
        SWarningListener warningListener = new SWarningListener();
        try {
            HiveJDBCConnection connection = environment.createConnection();
            connection.connect(parse(url, info), warningListener);
            return new SConnection(connection, warningListener);
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, warningListener, environment.getLog());
        }
    }

    /**
     * Reads the URL and the properties into connection settings; the properties win, and the
     * properties user and password stand for UID and PWD where those are not given.
     *
     * @param url  the URL.
     * @param info the properties, may be null.
     * @return the settings.
     */
    static ConnSettingRequestMap parse(String url, Properties info) {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        boolean isHive2 = url.startsWith(HIVE2_PREFIX);
        // The text after the prefix is split on semicolons: part 0 is the address and each later
        // part is a Key=Value pair. node1:10000/default;AuthMech=3 gives the address
        // node1:10000/default and one pair.
        String[] parts = url.substring(isHive2 ? HIVE2_PREFIX.length() : HIVE1_PREFIX.length()).split(";");
        Matcher address = s_hostPortSchema.matcher(parts[0]);
        // If the pattern does not match the whole address, as with a non-digit port, none of Host,
        // Port or Schema is set.
        if (address.matches()) {
            put(settings, "Host", address.group(1));
            put(settings, "Port", address.group(2));
            put(settings, "Schema", address.group(3));
        }
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            // A part with no equals sign, or one that starts with it, is skipped. Keys are
            // trimmed, but values are kept as written.
            if (0 < equals) {
                put(settings, parts[i].substring(0, equals).trim(), parts[i].substring(equals + 1));
            }
        }
        if (null != info) {
            info.stringPropertyNames().forEach(key -> put(settings, key, info.getProperty(key)));
            // getConnection(url, user, password) hands these in as the JDBC properties user and password.
            if (!settings.containsKey("UID")) {
                put(settings, "UID", info.getProperty("user"));
            }
            if (!settings.containsKey("PWD")) {
                put(settings, "PWD", info.getProperty("password"));
            }
        }
        // The server type comes from the prefix only when neither the URL nor the properties set
        // HiveServerType.
        if (!settings.containsKey("HiveServerType")) {
            put(settings, "HiveServerType", isHive2 ? "2" : HiveJDBC.HIVE_SERVER1_TYPE_VALUE);
        }
        return settings;
    }

    private static void put(ConnSettingRequestMap settings, String key, String value) {
        // Null and empty values are dropped, so an empty value never overrides one set earlier,
        // and an absent port leaves Port unset rather than blank.
        if (null != value && !value.isEmpty()) {
            settings.setProperty(key, new Variant(value));
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // Parses the text before the first dot of the singleton's property 170 as an int; 2.6
        // gives 2.
        return Integer.parseInt(DSIDriverSingleton.getInstance().getProperty(170).getString().split("\\.")[0]);
    }

    @Override
    public int getMinorVersion() {
        // Parses the text between the first and second dots, so 2.6 gives 6. The string needs at
        // least one dot, or the lookup at index 1 throws.
        return Integer.parseInt(DSIDriverSingleton.getInstance().getProperty(170).getString().split("\\.")[1]);
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(HiveJDBC.HIVE_LOG_NAME);
    }
}
