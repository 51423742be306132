package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

/**
 * One block of rows fetched from the server, read row by row and column by column.
 */
public interface IHiveServerBuffer {
    /**
     * Releases the rows.
     */
    void close();

    /**
     * Reads one value of the current row.
     *
     * @param visualIndex   the 0-based column.
     * @param dataOffset    the offset to read character data from.
     * @param maxSize       the most characters to read.
     * @param dw            receives the value.
     * @param rowInBuffer   the row in the buffer.
     * @param dType         the java.sql.Types code of the column.
     * @param stmtStr       the statement text.
     * @param settings      the connection settings.
     * @return true when character data was cut and more can be read from a later offset.
     * @throws ErrorException when the value cannot be read.
     */
    boolean getData(int visualIndex, long dataOffset, long maxSize, DataWrapper dw, int rowInBuffer,
                    short dType, String stmtStr, HiveJDBCSettings settings) throws ErrorException;

    /**
     * @return the number of rows in the buffer.
     */
    int getNumRowsInBuffer();

    /**
     * @return the values of the current row, or null.
     */
    Object[] getCurrentRowObjectArray();

    /**
     * @param visualIndex the 0-based column.
     * @return the value of the current row in that column.
     * @throws ErrorException when the buffer cannot give it.
     */
    DataWrapper getDataWrapper(int visualIndex) throws ErrorException;

    /**
     * Prepares newly fetched rows for reading.
     *
     * @throws ErrorException when the rows cannot be read.
     */
    void initializeBuffer() throws ErrorException;

    /**
     * @param rowNum the 0-based row within the buffer.
     * @return whether that row lies past this buffer, so the next block must be fetched.
     */
    boolean isGetNextBuffer(int rowNum);

    /**
     * Makes a row the current row.
     *
     * @param rowNum the 0-based row within the buffer.
     * @throws ErrorException when the row cannot be read.
     */
    void parseRow(int rowNum) throws ErrorException;
}
