package com.wellerix.hiveserver2.dsi.dataengine.utilities;

/**
 * Whether a column or parameter may hold NULL, with its JDBC code.
 */
public enum Nullable {
    NO_NULLS(0),
    NULLABLE(1),
    UNKNOWN(2);

    private final int m_intValue;

    Nullable(int intValue) {
        m_intValue = intValue;
    }

    /**
     * @return the JDBC code (ResultSetMetaData.columnNoNulls, columnNullable, ...).
     */
    public int getIntValue() {
        return m_intValue;
    }
}
