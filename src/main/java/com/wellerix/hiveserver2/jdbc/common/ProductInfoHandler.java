package com.wellerix.hiveserver2.jdbc.common;

/**
 * Carries the product information that the connection and its metadata report.
 */
public class ProductInfoHandler {
    private final String m_licenseFileName;
    private final String m_productName;
    private final String m_driverVersion;
    private final Class<?> m_driverClass;

    /**
     * @param licenseFileName the licence file name.
     * @param productName     the product name.
     * @param driverVersion   the driver version.
     * @param driverClass     the driver class.
     */
    public ProductInfoHandler(String licenseFileName, String productName, String driverVersion,
                              Class<?> driverClass) {
        m_licenseFileName = licenseFileName;
        m_productName = productName;
        m_driverVersion = driverVersion;
        m_driverClass = driverClass;
    }

    public String getLicenseFileName() {
        return m_licenseFileName;
    }

    public String getProductName() {
        return m_productName;
    }

    public String getDriverVersion() {
        return m_driverVersion;
    }

    public Class<?> getDriverClass() {
        return m_driverClass;
    }
}
