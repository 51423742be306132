package com.wellerix.hiveserver2.support;

/**
 * Warning codes, each with the SQLSTATE it is posted with.
 */
public enum WarningCode {
    GENERAL_WARNING("01000");

    private final String m_sqlState;

    WarningCode(String sqlState) {
        m_sqlState = sqlState;
    }

    /**
     * @return the SQLSTATE of the warning.
     */
    public String getSqlState() {
        return m_sqlState;
    }
}
