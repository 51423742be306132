package com.wellerix.hiveserver2.hivecommon.dataengine.metadata;

/**
 * One row of a table listing.
 */
public class HiveCommonTablesMetadataSourceRow {
    public final String m_catalog;
    public final String m_schema;
    public final String m_table;
    public final String m_tableType;
    public final String m_remarks;

    /**
     * @param catalog   the catalog.
     * @param schema    the schema.
     * @param table     the table.
     * @param tableType the table type, e.g. TABLE.
     * @param remarks   the description, may be null.
     */
    public HiveCommonTablesMetadataSourceRow(String catalog, String schema, String table, String tableType,
                                             String remarks) {
        m_catalog = catalog;
        m_schema = schema;
        m_table = table;
        m_tableType = tableType;
        m_remarks = remarks;
    }
}
