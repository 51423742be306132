package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;

/**
 * An operation started by executing a statement.
 */
public class HiveExecutionContext extends HiveOperationContext {
    public final HiveJDBCSettings m_settings;
    public boolean m_isExecutionComplete;
    public String m_operation;

    /**
     * Whether the statement gives rows.
     */
    public boolean m_hasResultSet = true;

    /**
     * The number of rows the statement changed, or -1 when the server does not tell.
     */
    public long m_rowCount = -1;

    /**
     * @param settings the connection settings.
     */
    public HiveExecutionContext(HiveJDBCSettings settings) {
        m_settings = settings;
    }
}
