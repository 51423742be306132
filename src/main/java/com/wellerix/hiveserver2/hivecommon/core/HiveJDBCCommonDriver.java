package com.wellerix.hiveserver2.hivecommon.core;

import com.wellerix.hiveserver2.dsi.core.utilities.Variant;
import com.wellerix.hiveserver2.hive.core.HiveJDBC;
import com.wellerix.hiveserver2.support.MessageSource;

import java.util.Map;

/**
 * The DSI driver: its properties, its message texts and the catalog it reports.
 */
public class HiveJDBCCommonDriver {
    /**
     * The texts of the Hive component's messages.
     */
    public static final MessageSource s_HiveMessages =
            new MessageSource("/com/wellerix/hiveserver2/hivecommon/exceptions/HiveJDBCMessages.properties");

    /**
     * The driver properties by id: 10 = apply nativeSQL with escape processing (0 = no), 36 = the
     * statement state machine mode, 170 = the driver version.
     */
    private final Map<Integer, Variant> m_properties = Map.of(
            10, new Variant("0"),
            36, new Variant("0"),
            170, new Variant("1.0.0"));

    /**
     * @param id the property id.
     * @return the property value.
     */
    public Variant getProperty(int id) {
        return m_properties.get(id);
    }

    /**
     * @return the catalog that column metadata reports.
     */
    public String getCatalogName() {
        return HiveJDBC.HIVE_CATALOG;
    }
}
