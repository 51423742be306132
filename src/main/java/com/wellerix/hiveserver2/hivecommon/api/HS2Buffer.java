/*
 * Holds the rows of one HiveServer2 fetch and serves the cells of a current row to the driver's
 * data layer. setRowSet stores a TRowSet and counts its rows; parseRow moves a row cursor that
 * getValue and getData then read. getValue reads either the row-based layout (one TColumnValue per
 * cell) or the columnar layout (one value list plus null bitmap per column), and getData converts
 * that raw value into the DataWrapper according to the requested java.sql.Types code. setRowSet
 * must run before any read, and every read uses the row last passed to parseRow.
 */
package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.dsi.dataengine.utilities.DSITypeUtilities;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;
import org.apache.hive.service.cli.thrift.TRowSet;
import org.apache.thrift.TBase;
import org.apache.thrift.TUnion;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * A block of rows fetched from HiveServer2: row-based below protocol V6, columnar from V6.
 */
public class HS2Buffer implements IHiveServerBuffer {
    private TRowSet m_rowSet;
    /**
     * True when the row set carries one TColumn per column, each with a value list and a null
     * bitmap; false when it carries a list of TRow, each holding one TColumnValue per column.
     */
    private boolean m_isColumnar;
    private int m_numRows;
    /**
     * The 0-based row within the current row set that getValue reads; parseRow sets it without a
     * range check.
     */
    private int m_currentRow;

    /**
     * Takes the rows of one fetch.
     *
     * @param rowSet     the rows.
     * @param isColumnar whether they come column by column.
     */
    public void setRowSet(TRowSet rowSet, boolean isColumnar) {
        m_rowSet = rowSet;
        m_isColumnar = isColumnar;
        m_numRows = 0;
        if (null != rowSet) {
            // Columnar sets store no row count, so the size of the first column's value list is
            // used: three columns of 50 values each give 50 rows, and a set with no columns gives
            // 0.
            m_numRows = !isColumnar ? rowSet.getRowsSize()
                    : 0 == rowSet.getColumnsSize() ? 0 : values(rowSet.getColumns().get(0)).size();
        }
    }

    @Override
    public void close() {
        m_rowSet = null;
    }

    /**
     * @param column the 0-based column.
     * @return the value of the current row in that column, null for SQL NULL: Boolean, Byte, Short,
     * Integer, Long, Double, String or ByteBuffer.
     */
    public Object getValue(int column) {
        if (m_isColumnar) {
            // The TColumn union's value is the typed column struct; in these structs field 1 holds
            // the value list and field 2 holds the null bitmap.
            TBase<?, ?> col = (TBase<?, ?>) m_rowSet.getColumns().get(column).getFieldValue();
            byte[] nulls = (byte[]) get(col, 2);
            int bit = m_currentRow;
            // Row n maps to bit n % 8 of byte n / 8, least significant bit first; for row 10 that
            // is byte 1, mask 4. A row beyond the bitmap's length counts as not null.
            if (null != nulls && bit / 8 < nulls.length && 0 != (nulls[bit / 8] & (1 << (bit % 8)))) {
                return null;
            }
            return ((List<?>) get(col, 1)).get(m_currentRow);
        }
        // Row layout: the cell is a TColumnValue union whose value struct keeps the actual value
        // in field 1.
        TUnion<?, ?> value = m_rowSet.getRows().get(m_currentRow).getColVals().get(column);
        // A field that is not set comes back as null, which is how a row-based SQL NULL reaches
        // the caller.
        return get((TBase<?, ?>) value.getFieldValue(), 1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object get(TBase struct, int fieldId) {
        org.apache.thrift.TFieldIdEnum field = struct.fieldForId(fieldId);
        return struct.isSet(field) ? struct.getFieldValue(field) : null;
    }

    private static List<?> values(org.apache.hive.service.cli.thrift.TColumn column) {
        return (List<?>) get((TBase<?, ?>) column.getFieldValue(), 1);
    }

    @Override
    public boolean getData(int visualIndex, long dataOffset, long maxSize, DataWrapper dw, int rowInBuffer,
                           short dType, String stmtStr, HiveJDBCSettings settings) throws ErrorException {
        // visualIndex is used directly as the 0-based column.
        Object value = getValue(visualIndex);
        if (null == value) {
            dw.setNull(dType);
            return false;
        }
        try {
            switch (dType) {
                case Types.TINYINT:
                    // TINYINT values are stored through a short.
                    dw.setTinyInt(((Number) value).shortValue());
                    break;
                case Types.SMALLINT:
                    dw.setSmallInt(((Number) value).shortValue());
                    break;
                case Types.INTEGER:
                case Types.BIGINT:
                    // INTEGER and BIGINT share one path through a long.
                    dw.setInteger(((Number) value).longValue());
                    break;
                case Types.REAL:
                    dw.setReal(((Number) value).floatValue());
                    break;
                case Types.DOUBLE:
                    dw.setDouble(((Number) value).doubleValue());
                    break;
                case Types.DECIMAL:
                    // DECIMAL, DATE and TIMESTAMP are parsed from the value's trimmed text, so "
                    // 12.50 " becomes 12.50.
                    dw.setDecimal(new BigDecimal(value.toString().trim()));
                    break;
                case Types.BOOLEAN:
                    dw.setBoolean((Boolean) value);
                    break;
                case Types.DATE:
                    // Date.valueOf needs the yyyy-[m]m-[d]d form, and Timestamp.valueOf below
                    // needs yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other text throws
                    // IllegalArgumentException.
                    dw.setDate(Date.valueOf(value.toString().trim()));
                    break;
                case Types.TIMESTAMP:
                    dw.setTimestamp(Timestamp.valueOf(value.toString().trim()));
                    break;
                case Types.VARBINARY:
                    // The duplicate has its own position, so reading it leaves the stored buffer
                    // unchanged and a later read of the same cell still sees every byte.
                    ByteBuffer bytes = ((ByteBuffer) value).duplicate();
                    byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    dw.setBinary(data);
                    break;
                case Types.CHAR:
                    dw.setChar(value.toString());
                    break;
                default:
                    // Every other type is sent as text, with dataOffset and maxSize passed on;
                    // only this path returns something other than false.
                    return DSITypeUtilities.outputVarCharStringData(value.toString(), dw, dataOffset, maxSize);
            }
        } catch (RuntimeException e) {
            // Cast and parse failures, such as a non-numeric value under a numeric type, become an
            // ErrorException that keeps the original exception as its cause.
            ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(), e.getMessage());
            error.initCause(e);
            throw error;
        }
        return false;
    }

    @Override
    public int getNumRowsInBuffer() {
        return m_numRows;
    }

    @Override
    public Object[] getCurrentRowObjectArray() {
        return null;
    }

    @Override
    public DataWrapper getDataWrapper(int visualIndex) throws ErrorException {
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(), "getDataWrapper");
    }

    @Override
    public void initializeBuffer() {
        parseRow(0);
    }

    @Override
    public boolean isGetNextBuffer(int rowNum) {
        // True once the cursor passes the last row: with 100 rows, row 100 asks for the next
        // block.
        return rowNum >= m_numRows;
    }

    @Override
    public void parseRow(int rowNum) {
        m_currentRow = rowNum;
    }
}
