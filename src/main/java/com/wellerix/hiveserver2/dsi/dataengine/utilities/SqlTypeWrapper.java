package com.wellerix.hiveserver2.dsi.dataengine.utilities;

import java.sql.SQLType;

/**
 * A JDBC 4.2 SQLType handed to a data sink.
 */
public class SqlTypeWrapper {
    private final SQLType m_type;

    /**
     * @param type the SQL type.
     */
    public SqlTypeWrapper(SQLType type) {
        m_type = type;
    }

    /**
     * @return the SQL type.
     */
    public SQLType getType() {
        return m_type;
    }
}
