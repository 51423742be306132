package com.wellerix.hiveserver2.dsi.core.utilities;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection settings a user asked for, by key; keys are case-insensitive.
 */
public class ConnSettingRequestMap {
    private final Map<String, Variant> m_settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Sets a setting.
     *
     * @param key   the key.
     * @param value the value.
     */
    public void setProperty(String key, Variant value) {
        m_settings.put(key, value);
    }

    /**
     * @param key the key.
     * @return the value, or null when the setting is absent.
     */
    public Variant getProperty(String key) {
        return m_settings.get(key);
    }

    /**
     * @param key the key.
     * @return whether the setting is present.
     */
    public boolean containsKey(String key) {
        return m_settings.containsKey(key);
    }
}
