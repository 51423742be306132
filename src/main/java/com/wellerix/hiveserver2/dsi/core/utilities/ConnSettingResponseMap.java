package com.wellerix.hiveserver2.dsi.core.utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings that a connection found absent: no entry for a key means it is fine.
 */
public class ConnSettingResponseMap {
    private final Map<String, Boolean> m_absent = new LinkedHashMap<>();

    /**
     * Records an absent setting.
     *
     * @param key      the key.
     * @param required whether the connection needs it.
     */
    public void setProperty(String key, boolean required) {
        m_absent.put(key, required);
    }

    /**
     * @return the keys of the absent required settings, in the order they were found.
     */
    public List<String> getMissingRequired() {
        List<String> keys = new ArrayList<>();
        m_absent.forEach((key, required) -> {
            if (required) {
                keys.add(key);
            }
        });
        return keys;
    }
}
