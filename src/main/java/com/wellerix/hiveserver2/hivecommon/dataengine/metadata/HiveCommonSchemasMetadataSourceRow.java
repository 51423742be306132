package com.wellerix.hiveserver2.hivecommon.dataengine.metadata;

/**
 * One row of a schema listing.
 */
public class HiveCommonSchemasMetadataSourceRow {
    public final String m_catalog;
    public final String m_schema;

    /**
     * @param catalog the catalog.
     * @param schema  the schema.
     */
    public HiveCommonSchemasMetadataSourceRow(String catalog, String schema) {
        m_catalog = catalog;
        m_schema = schema;
    }
}
