package com.wellerix.hiveserver2.dsi.dataengine.interfaces;

/**
 * The metadata of one column of a result or a table.
 */
public interface IColumn {
    String getCatalogName();

    String getSchemaName();

    String getTableName();

    String getName();

    String getLabel();

    /**
     * @return the java.sql.Types code.
     */
    int getSqlType();

    /**
     * @return the server's type name.
     */
    String getTypeName();

    /**
     * @return the precision, or the length in characters or bytes.
     */
    int getColumnSize();

    int getScale();

    /**
     * @return the JDBC nullable code.
     */
    int getNullable();

    String getRemarks();
}
