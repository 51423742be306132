package com.wellerix.hiveserver2.dsi.core.utilities;

/**
 * A setting or property value, held as text.
 */
public class Variant {
    private final String m_value;

    /**
     * @param value the value.
     */
    public Variant(String value) {
        m_value = value;
    }

    /**
     * @return the value as text.
     */
    public String getString() {
        return m_value;
    }

    /**
     * @return the value as an int.
     */
    public int getInt() {
        return Integer.parseInt(m_value.trim());
    }

    /**
     * @return the value as a long.
     */
    public long getLong() {
        return Long.parseLong(m_value.trim());
    }
}
