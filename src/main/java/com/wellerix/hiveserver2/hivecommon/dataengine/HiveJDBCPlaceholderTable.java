package com.wellerix.hiveserver2.hivecommon.dataengine;

import com.wellerix.hiveserver2.dsi.dataengine.utilities.ColumnMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A table known only by its columns.
 */
public class HiveJDBCPlaceholderTable {
    private final List<ColumnMetadata> m_columns;

    /**
     * @param columns the columns of the table.
     */
    public HiveJDBCPlaceholderTable(List<? extends ColumnMetadata> columns) {
        m_columns = new ArrayList<>(columns);
    }

    /**
     * @return the columns of the table.
     */
    public List<ColumnMetadata> getColumns() {
        return m_columns;
    }
}
