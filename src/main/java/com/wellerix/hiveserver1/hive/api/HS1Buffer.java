/*
 * Holds a batch of HiveServer1 result rows as tab-separated strings and serves column values from
 * the current row. initializeBuffer records the row count and parses row 0. parseRow splits a
 * chosen row into m_hiveServer1ParsedRow, and getData converts one field of that parsed row into
 * the DataWrapper according to its JDBC type. m_hiveServer1Buffer must be filled before
 * initializeBuffer, and a row must be parsed before its columns are read.
 */
package com.wellerix.hiveserver1.hive.api;

import com.wellerix.hiveserver2.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hiveserver2.dsi.utilities.StringConverter;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.api.IHiveServerBuffer;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.dataengine.HiveJDBCQueryAnalyserUtils;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;
import java.util.List;

/**
 * Implements Buffer class for HiveServer1. See {@link IHiveServerBuffer}.
 */
public class HS1Buffer implements IHiveServerBuffer {
    /**
     * DESCRIBE query string.
     */
    private final String DESCRIBE_CASE = "DESCRIBE";
    /**
     * Set from the buffer size in initializeBuffer and used by isGetNextBuffer as the exclusive
     * upper row bound.
     */
    protected int m_numRows;

    // Buffer for storing rows retrieved from the server.
    public List<String> m_hiveServer1Buffer = null;

    // Parsed row from server buffer.
    public String[] m_hiveServer1ParsedRow = null;

    @Override
    public void close() {
    }

    @Override
    public boolean getData(final int visualIndex, long dataOffset, long maxSize, DataWrapper dataWrapper,
                           int rowInBuffer, short dType, String stmtStr, HiveJDBCSettings settings)
            throws ErrorException {
        String colData = "";

        // If the column index is beyond the row size, return empty string.
        if (m_hiveServer1ParsedRow.length <= visualIndex) {
            // String.split drops trailing empty fields, so "a\t\t" parses to ["a"]; columns 1 and
            // 2 then land here and come back as an empty string instead of raising an index error.
            return DSITypeUtilities.outputVarCharStringData(colData, dataWrapper, dataOffset, maxSize);
        }

        // Reading data column-wise.
        colData = m_hiveServer1ParsedRow[visualIndex];

        // Reading data in column based on actual data type.
        boolean streamingLoaded = false;
        // The server sends SQL null as the literal text NULL, so only that exact, case-sensitive
        // value maps to a null of the requested type.
        if ("NULL".equals(colData)) {
            dataWrapper.setNull(dType);
            streamingLoaded = false;
        } else {
            switch (dType) {
                case Types.TINYINT:
                    // Byte.parseByte accepts only -128 to 127, so "200" throws
                    // NumberFormatException; no parse failure in this switch is caught here.
                    dataWrapper.setTinyInt((short) Byte.parseByte(colData));
                    break;
                case Types.SMALLINT:
                    dataWrapper.setSmallInt(Short.parseShort(colData));
                    break;
                case Types.INTEGER:
                    dataWrapper.setInteger(Integer.parseInt(colData));
                    break;
                case Types.BIGINT:
                    dataWrapper.setInteger(Long.parseLong(colData));
                    break;
                case Types.REAL:
                    dataWrapper.setReal(Float.parseFloat(colData));
                    break;
                case Types.DOUBLE:
                    dataWrapper.setDouble(Double.parseDouble(colData));
                    break;
                case Types.DECIMAL:
                    dataWrapper.setDecimal(new BigDecimal(colData));
                    break;
                case Types.VARCHAR:
                    // For DESCRIBE (and DESCRIBE EXTENDED) we need to clear
                    // white space in the beginning and
                    // end of result. Sending empty space in the destination
                    // buffer is allowed.
                    String outputString = HiveJDBCQueryAnalyserUtils.queryAnalysis(stmtStr).equalsIgnoreCase(DESCRIBE_CASE)
                            ? colData.trim()
                            : colData;
                    // Only this branch reports whether the string was fully written for the given
                    // offset and size; every other type returns false.
                    streamingLoaded = DSITypeUtilities.outputVarCharStringData(outputString, dataWrapper, dataOffset,
                            maxSize);
                    break;
                case Types.CHAR:
                    dataWrapper.setChar(colData);
                    break;
                case Types.BOOLEAN:
                    dataWrapper.setBoolean(Boolean.parseBoolean(colData));
                    break;
                case Types.DATE:
                    dataWrapper.setDate(Date.valueOf(colData));
                    break;
                case Types.TIMESTAMP:
                    dataWrapper.setTimestamp(StringConverter.parseTimestamp(colData, null));
                    break;
                default:
                    // Any JDBC type not listed above, such as BINARY, fails the fetch instead of
                    // being returned as text.
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(),
                            new String[]{"Data Type May Not Supported"});
            }
        }

        // The NULL case and the non-varchar types fall through with false.
        return streamingLoaded;
    }

    @Override
    public int getNumRowsInBuffer() {
        return this.m_numRows;
    }

    @Override
    public Object[] getCurrentRowObjectArray() {
        // No object array is supported for hiveserver1.
        return null;
    }

    @Override
    public DataWrapper getDataWrapper(int visualIndex) throws ErrorException {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
                new String[]{"The getDataWrapper method is not supported."});
    }

    @Override
    public void initializeBuffer() throws ErrorException {
        // Parsing row 0 immediately means the buffer must hold at least one row, or List.get
        // throws.
        m_numRows = m_hiveServer1Buffer.size();
        parseRow(0);
    }

    @Override
    public boolean isGetNextBuffer(int rowNum) {
        // With three rows, rowNum 3 returns true, which means the next fetch is needed.
        return rowNum >= m_numRows;
    }

    @Override
    public void parseRow(int rowNum) throws ErrorException {
        // Replaces the previously parsed row, so getData always reads whichever row was parsed
        // most recently.
        m_hiveServer1ParsedRow = m_hiveServer1Buffer.get(rowNum).split("\t");
    }
}
