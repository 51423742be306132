package com.wellerix.hiveserver1.hive.core;

/**
 * Constants shared by the HiveServer1 driver for naming, defaults and licensing.
 */
public class HiveJDBC {
    // The name of the catalog used by the Hive server 1 JDBC Driver.
    public static final String HIVE_CATALOG = "Hive";

    // The default server product name.
    public static final String HIVE_PRODUCT_NAME = "Apache Hive";

    // Hive JDBC Driver component name.
    public static final String HIVE_COMPONENT_NAME = "HiveJDBCDriver";

    // Hive JDBC connection property Db name to connect to.
    public static final String CONN_DB_HIVE_VALUE = "Hive";

    // Connection property value selecting HiveServer1.
    public static final String HIVE_SERVER1_TYPE_VALUE = "1";

    /**
     * JDBC URL subprotocol names for HiveServer1 and HiveServer2.
     */
    public static final String HIVE1_SUBPROTOCAL_NAME = "hive";

    public static final String HIVE2_SUBPROTOCAL_NAME = "hive2";

    // 30 seconds, in milliseconds.
    public static final int HIVE_DEFAULT_SOCKET_TIMEOUT = 30 * 1000;

    // Hive JDBC Driver default UID.
    public static final String HIVE_DEFAULT_UID_NAME = "hive";

    // Hive JDBC Driver default UID property key.
    public static final String HIVE_DEFAULT_UID_PROPERTY_KEY = "hive.server2.proxy.user";

    // "1" to catalog and schema switching is enabled. "" to disable catalog
    // and schema switching.
    public static final String CATALOG_SCHEMA_SWITCH_DEFAULT = "1";

    // Hive JDBC Driver log file name.
    public static final String HIVE_LOG_NAME = "HiveJDBC_driver";
    // Hive JDBC Driver prefix log file name.
    public static final String HIVE_LOG_PREFIX_NAME = "HiveJDBC_connection_";

    // Name of the product, for licensing purposes.
    public static final String HIVE_LICENSE_FILE_NAME = "SimbaApacheHiveJDBCDriver.lic";
    // Name of the product.
    public static final String HIVE_LICENSE_PRODUCT_NAME = "Simba Apache Hive JDBC Driver";

    // Default expiry for idle HTTP connections.
    public static final int DEFAULT_HIVE_IDLE_HTTP_CONNECTION_EXPIRY = 15;
}
