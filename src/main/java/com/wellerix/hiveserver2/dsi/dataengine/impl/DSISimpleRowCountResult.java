package com.wellerix.hiveserver2.dsi.dataengine.impl;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IRowCountResult;

/**
 * A row count held as a number; a negative number means the count is unknown.
 */
public class DSISimpleRowCountResult implements IRowCountResult {
    private final long m_rowCount;

    /**
     * @param rowCount the number of rows changed, or -1 when unknown.
     */
    public DSISimpleRowCountResult(long rowCount) {
        m_rowCount = rowCount;
    }

    @Override
    public boolean hasRowCount() {
        return m_rowCount >= 0;
    }

    @Override
    public long getRowCount() {
        return m_rowCount;
    }
}
