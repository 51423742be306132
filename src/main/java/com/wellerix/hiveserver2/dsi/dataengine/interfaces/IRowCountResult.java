package com.wellerix.hiveserver2.dsi.dataengine.interfaces;

/**
 * The result of a statement that gives no rows: the number of rows it changed.
 */
public interface IRowCountResult {
    /**
     * @return whether the server told the number of rows.
     */
    boolean hasRowCount();

    /**
     * @return the number of rows changed; meaningful only when hasRowCount().
     */
    long getRowCount();
}
