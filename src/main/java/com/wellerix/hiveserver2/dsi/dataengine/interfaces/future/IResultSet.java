package com.wellerix.hiveserver2.dsi.dataengine.interfaces.future;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.util.List;

/**
 * The rows of a result, read forward.
 */
public interface IResultSet {
    /**
     * @return the columns.
     */
    List<? extends IColumn> getSelectColumns();

    /**
     * Moves to the next row; the first call moves to the first row.
     *
     * @return false when there is no further row.
     * @throws ErrorException when rows cannot be fetched.
     */
    boolean moveToNextRow() throws ErrorException;

    /**
     * @param rows the rows each later fetch asks for; 0 for the connection's setting.
     */
    void setFetchSize(int rows);

    /**
     * Reads one value of the current row.
     *
     * @param column the 0-based column.
     * @param out    receives the value.
     * @throws ErrorException when the value cannot be read.
     */
    void getData(int column, DataWrapper out) throws ErrorException;

    /**
     * Releases the rows on the server; further calls find no rows.
     */
    void close();
}
