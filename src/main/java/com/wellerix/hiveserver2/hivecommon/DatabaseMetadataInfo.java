package com.wellerix.hiveserver2.hivecommon;

/**
 * The name and version of the platform that a server reports.
 */
public class DatabaseMetadataInfo {
    private final String m_platformName;
    private final String m_serverVersion;

    /**
     * @param platformName  the platform name.
     * @param serverVersion the version text the server gave.
     */
    public DatabaseMetadataInfo(String platformName, String serverVersion) {
        m_platformName = platformName;
        m_serverVersion = serverVersion;
    }

    /**
     * @return the platform name.
     */
    public String getPlatformName() {
        return m_platformName;
    }

    /**
     * @return the version text the server gave.
     */
    public String getServerVersion() {
        return m_serverVersion;
    }
}
