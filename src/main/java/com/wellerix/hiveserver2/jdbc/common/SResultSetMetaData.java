/*
 * Answers JDBC result-set metadata queries from a fixed list of columns, addressed 1-based. Each
 * per-column method first goes through column(), which rejects indexes outside 1..size by raising
 * INVALID_COLUMN_INDEX through the owner's warning listener. Most answers are read straight from
 * the column. The Java class name, signedness and case sensitivity are derived from the column's
 * java.sql.Types code through the two static tables. Fixed answers, such as read-only or not
 * auto-increment, still validate the index first, and null schema, table and catalog names are
 * returned as empty strings.
 */
package com.wellerix.hiveserver2.jdbc.common;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.exceptions.ExceptionConverter;
import com.wellerix.hiveserver2.exceptions.JDBCMessageKey;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ExceptionType;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * The ResultSetMetaData of a list of columns.
 */
public class SResultSetMetaData implements ResultSetMetaData {
    /**
     * Held by reference as passed in; list position i answers for JDBC column i + 1.
     */
    private final List<? extends IColumn> m_columns;
    private final ILogger m_logger;
    private final IWarningListener m_warningListener;

    /**
     * @param columns         the columns.
     * @param logger          the log.
     * @param warningListener the warning listener of the owner.
     */
    public SResultSetMetaData(List<? extends IColumn> columns, ILogger logger, IWarningListener warningListener) {
        m_columns = columns;
        m_logger = logger;
        m_warningListener = warningListener;
    }

    /**
     * @param sqlType a java.sql.Types code.
     * @return the name of the class that getObject gives for it.
     */
    static String getClassName(int sqlType) {
        // TINYINT and SMALLINT widen to Integer, REAL maps to Float while FLOAT maps to Double,
        // and every code not listed, character types included, falls to String.
        switch (sqlType) {
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.FLOAT, Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL, Types.NUMERIC: return java.math.BigDecimal.class.getName();
            case Types.BOOLEAN, Types.BIT: return Boolean.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY: return byte[].class.getName();
            default: return String.class.getName();
        }
    }

    /**
     * @param sqlType a java.sql.Types code.
     * @return whether its values are signed numbers.
     */
    static boolean isSignedType(int sqlType) {
        // Only the numeric codes count as signed; BIT, BOOLEAN, character, date and binary codes
        // return false.
        switch (sqlType) {
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE,
                 Types.DECIMAL, Types.NUMERIC: return true;
            default: return false;
        }
    }

    private IColumn column(int column) throws SQLException {
        // With three columns, index 0 or 4 throws, and index 3 returns list element 2.
        if (column < 1 || column > m_columns.size()) {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_COLUMN_INDEX,
                    m_warningListener, ExceptionType.DEFAULT, String.valueOf(column));
        }
        return m_columns.get(column - 1);
    }

    @Override
    public int getColumnCount() {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_columns.size();
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        // The index is checked even though the answer is fixed, so a bad index throws rather than
        // returning false.
        column(column);
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        // True exactly when the column maps to String, which includes the default for unlisted
        // types; numeric, date, boolean and binary columns report false.
        return String.class.getName().equals(getColumnClassName(column));
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        column(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return column(column).getNullable();
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return isSignedType(column(column).getSqlType());
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        // Reads the same column size as getPrecision, so the two always agree.
        return column(column).getColumnSize();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return column(column).getLabel();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return column(column).getName();
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        String schema = column(column).getSchemaName();
        // A null schema is reported as an empty string, never null.
        return null == schema ? "" : schema;
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return column(column).getColumnSize();
    }

    @Override
    public int getScale(int column) throws SQLException {
        return column(column).getScale();
    }

    @Override
    public String getTableName(int column) throws SQLException {
        String table = column(column).getTableName();
        return null == table ? "" : table;
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        String catalog = column(column).getCatalogName();
        return null == catalog ? "" : catalog;
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return column(column).getSqlType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return column(column).getTypeName();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        column(column);
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return getClassName(column(column).getSqlType());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Only a class or interface this object is an instance of can be unwrapped; any other
        // gives DRIVER_NOT_CAPABLE.
        throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener,
                ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
