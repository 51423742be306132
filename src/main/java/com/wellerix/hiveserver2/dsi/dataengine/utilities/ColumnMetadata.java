package com.wellerix.hiveserver2.dsi.dataengine.utilities;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;

/**
 * Column metadata with plain values.
 */
public class ColumnMetadata implements IColumn {
    protected String m_catalogName;
    protected String m_schemaName;
    protected String m_tableName;
    protected String m_name;
    protected int m_sqlType;
    protected String m_typeName;
    protected int m_columnSize;
    protected int m_scale;
    protected int m_nullable;
    protected String m_remarks;

    /**
     * @param catalogName the catalog, may be null.
     * @param schemaName  the schema, may be null.
     * @param tableName   the table, may be null.
     * @param name        the column name.
     * @param remarks     the description, may be null.
     * @param sqlType     the java.sql.Types code.
     * @param typeName    the server's type name.
     * @param columnSize  the precision or length.
     * @param scale       the scale.
     * @param nullable    the JDBC nullable code.
     */
    public ColumnMetadata(String catalogName, String schemaName, String tableName, String name, String remarks,
                          int sqlType, String typeName, int columnSize, int scale, int nullable) {
        m_catalogName = catalogName;
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_name = name;
        m_remarks = remarks;
        m_sqlType = sqlType;
        m_typeName = typeName;
        m_columnSize = columnSize;
        m_scale = scale;
        m_nullable = nullable;
    }

    @Override
    public String getCatalogName() {
        return m_catalogName;
    }

    @Override
    public String getSchemaName() {
        return m_schemaName;
    }

    @Override
    public String getTableName() {
        return m_tableName;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getLabel() {
        return m_name;
    }

    @Override
    public int getSqlType() {
        return m_sqlType;
    }

    @Override
    public String getTypeName() {
        return m_typeName;
    }

    @Override
    public int getColumnSize() {
        return m_columnSize;
    }

    @Override
    public int getScale() {
        return m_scale;
    }

    @Override
    public int getNullable() {
        return m_nullable;
    }

    @Override
    public String getRemarks() {
        return m_remarks;
    }
}
