package com.wellerix.hiveserver2.dsi.dataengine.impl;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;

import java.sql.Types;
import java.util.List;

/**
 * Rows held in memory, such as those of a database metadata listing. A value is a String in a
 * VARCHAR column and a Number in a SMALLINT or INTEGER column, or null.
 */
public class DSIMetadataResultSet implements IResultSet {
    /**
     * The columns.
     */
    private final List<ColumnMetadata> m_columns;

    /**
     * The rows, one value per column.
     */
    private final List<Object[]> m_rows;

    /**
     * The 0-based current row, -1 before the first.
     */
    private int m_row = -1;

    /**
     * @param columns the columns.
     * @param rows    the rows, one value per column.
     */
    public DSIMetadataResultSet(List<ColumnMetadata> columns, List<Object[]> rows) {
        m_columns = columns;
        m_rows = rows;
    }

    @Override
    public List<ColumnMetadata> getSelectColumns() {
        return m_columns;
    }

    @Override
    public boolean moveToNextRow() {
        m_row = Math.min(m_row + 1, m_rows.size());
        return m_row < m_rows.size();
    }

    @Override
    public void setFetchSize(int rows) {
        // All rows are in memory.
    }

    @Override
    public void getData(int column, DataWrapper out) {
        Object value = m_rows.get(m_row)[column];
        int type = m_columns.get(column).getSqlType();
        if (null == value) {
            out.setNull(type);
        } else if (Types.SMALLINT == type) {
            out.setSmallInt(((Number) value).intValue());
        } else if (Types.INTEGER == type) {
            out.setInteger(((Number) value).longValue());
        } else {
            out.setVarChar(value.toString());
        }
    }

    @Override
    public void close() {
        m_row = m_rows.size();
    }
}
