/*
 * Each setter replaces the value and its type code together, so the last call decides what
 * getObject and getType report.
 */
package com.wellerix.hiveserver2.dsi.dataengine.utilities;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Holds one value read from the server together with its java.sql.Types code.
 */
public class DataWrapper {
    private Object m_value;
    /**
     * Starts as Types.NULL with a null value, so a wrapper that was never set reads as NULL.
     */
    private int m_type = Types.NULL;

    /**
     * @return the value, null for SQL NULL.
     */
    public Object getObject() {
        return m_value;
    }

    /**
     * @return the java.sql.Types code of the value.
     */
    public int getType() {
        return m_type;
    }

    /**
     * @return whether the value is SQL NULL.
     */
    public boolean isNull() {
        // Goes by the value alone: after setNull(Types.VARCHAR) this is true while getType() still
        // gives VARCHAR.
        return null == m_value;
    }

    private void set(int type, Object value) {
        m_type = type;
        m_value = value;
    }

    public void setNull(int type) {
        set(type, null);
    }

    public void setTinyInt(short value) {
        set(Types.TINYINT, value);
    }

    /**
     * Narrows to short, so a value outside the SMALLINT range wraps; for example, 70000 becomes
     * 4464.
     */
    public void setSmallInt(int value) {
        set(Types.SMALLINT, (short) value);
    }

    /**
     * Stores a Long under Types.BIGINT, so an INTEGER column written through here reports BIGINT
     * from getType().
     */
    public void setInteger(long value) {
        set(Types.BIGINT, value);
    }

    public void setReal(double value) {
        set(Types.REAL, (float) value);
    }

    public void setDouble(double value) {
        set(Types.DOUBLE, value);
    }

    public void setDecimal(BigDecimal value) {
        set(Types.DECIMAL, value);
    }

    public void setChar(String value) {
        set(Types.CHAR, value);
    }

    public void setVarChar(String value) {
        set(Types.VARCHAR, value);
    }

    public void setBoolean(boolean value) {
        set(Types.BOOLEAN, value);
    }

    public void setDate(Date value) {
        set(Types.DATE, value);
    }

    public void setTimestamp(Timestamp value) {
        set(Types.TIMESTAMP, value);
    }

    public void setBinary(byte[] value) {
        set(Types.VARBINARY, value);
    }
}
