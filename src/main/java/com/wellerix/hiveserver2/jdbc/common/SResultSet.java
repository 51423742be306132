/*
 * Walks a DSI result set one row at a time. next advances it, counts delivered rows in m_row and
 * stops at maxRows; m_isOnRow says whether a row is current, and m_isAtEnd records for good that
 * the end was reached. Every typed getter funnels through getValue, which checks the set is open,
 * a row is current and the index is in range, fills the one shared DataWrapper and records
 * wasNull; get then applies the converter. Label getters resolve the label with findColumn first.
 * The Calendar variants reread the local value in the calendar's zone.
 */
package com.wellerix.hiveserver2.jdbc.common;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hiveserver2.exceptions.ExceptionConverter;
import com.wellerix.hiveserver2.exceptions.JDBCMessageKey;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;
import com.wellerix.hiveserver2.support.exceptions.ExceptionType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * The forward-only, read-only ResultSet over a DSI result set. Each getter reads the value of the
 * current row into a DataWrapper and converts it to the type asked for; a value that does not
 * convert gives INVALID_DATA_CONVERSION. Scrolling and updating are not supported.
 */
public class SResultSet implements ResultSet {
    /**
     * Null for database metadata results; getStatement then returns null.
     */
    private final BaseStatement m_statement;
    private final IResultSet m_resultSet;
    /**
     * Read once at construction. Its size bounds every column index, and findColumn searches it in
     * column order.
     */
    private final List<? extends IColumn> m_columns;
    private final int m_maxRows;
    private final ILogger m_logger;
    private final SWarningListener m_warningListener;
    /**
     * One wrapper is reused for every read, and each getData call overwrites it, so its content
     * holds only until the next read.
     */
    private final DataWrapper m_data = new DataWrapper();
    /**
     * Reported by getFetchSize; each change is also passed to the DSI result set.
     */
    private int m_fetchSize;
    /**
     * Count of rows delivered so far; while a row is current, it is that row's 1-based number.
     */
    private int m_row;
    private boolean m_isOnRow;
    /**
     * Set once next returns false and never cleared, so later next calls return false without
     * asking the DSI result set again.
     */
    private boolean m_isAtEnd;
    /**
     * Set by each getValue call, so wasNull reports the most recent read, whichever getter made
     * it.
     */
    private boolean m_wasNull;
    /**
     * Once set, the readers fail with RESULTSET_CLOSED through checkIfOpen.
     */
    private boolean m_isClosed;
    /**
     * Built on the first getMetaData call and reused after that.
     */
    private SResultSetMetaData m_metadata;

    /**
     * @param statement the statement that gave the rows.
     * @param resultSet the rows.
     * @param maxRows   the most rows to give, 0 for all.
     * @param fetchSize the rows each fetch asks for, 0 for the connection's setting.
     */
    SResultSet(BaseStatement statement, IResultSet resultSet, int maxRows, int fetchSize) {
        // Results made by a statement use the statement's log.
        this(statement, resultSet, maxRows, fetchSize, statement.getLogger());
    }

    /**
     * @param statement the statement that gave the rows, null for a database metadata result.
     * @param resultSet the rows.
     * @param maxRows   the most rows to give, 0 for all.
     * @param fetchSize the rows each fetch asks for, 0 for the connection's setting.
     * @param logger    the connection's log.
     */
    SResultSet(BaseStatement statement, IResultSet resultSet, int maxRows, int fetchSize, ILogger logger) {
        m_statement = statement;
        m_resultSet = resultSet;
        m_columns = resultSet.getSelectColumns();
        m_maxRows = maxRows;
        m_logger = logger;
        // With no statement there is no listener, and errors are converted with a null listener.
        m_warningListener = null == statement ? null : statement.getWarningListener();
        m_fetchSize = fetchSize;
        // The fetch size is passed on at once, so the first fetch already uses it.
        resultSet.setFetchSize(fetchSize);
    }

    private SQLException error(JDBCMessageKey key, ExceptionType type, String... params) {
        return ExceptionConverter.getInstance().toSQLException(key, m_warningListener, type, params);
    }

    private SQLException unsupported() {
        return error(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * Called first by the readers and settings methods; isClosed, the row-change queries, unwrap
     * and the refused methods do not call it.
     */
    private void checkIfOpen() throws SQLException {
        if (m_isClosed) {
            throw error(JDBCMessageKey.RESULTSET_CLOSED, ExceptionType.NON_TRANSIENT);
        }
    }

    /**
     * Reads a value of the current row and records whether it was NULL.
     */
    private Object getValue(int column) throws SQLException {
        checkIfOpen();
        // Before the first successful next, or once next has returned false, reads fail with
        // NO_CURRENT_ROW.
        if (!m_isOnRow) {
            throw error(JDBCMessageKey.NO_CURRENT_ROW, ExceptionType.NON_TRANSIENT);
        }
        // JDBC indexes are 1-based while the DSI layer takes 0-based ones, hence column - 1 below.
        // With 4 columns, 1 to 4 are valid.
        if (column < 1 || column > m_columns.size()) {
            throw error(JDBCMessageKey.INVALID_COLUMN_INDEX, ExceptionType.DEFAULT, String.valueOf(column));
        }
        try {
            m_resultSet.getData(column - 1, m_data);
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        // A SQL NULL becomes Java null, and m_wasNull is derived from that, so a wrapper that is
        // not null but holds a null object also counts as NULL.
        Object value = m_data.isNull() ? null : m_data.getObject();
        m_wasNull = null == value;
        return value;
    }

    /**
     * Reads a value and converts it; NULL gives nullValue.
     */
    private <V> V get(int column, V nullValue, String typeName, Function<Object, V> converter)
            throws SQLException {
        Object value = getValue(column);
        if (null == value) {
            // Primitive getters pass 0 or false here, so a NULL can be told apart from a real zero
            // only through wasNull.
            return nullValue;
        }
        try {
            // Any runtime failure in the converter is reported as INVALID_DATA_CONVERSION, naming
            // the column and the target type. This covers NumberFormatException on text,
            // ArithmeticException from a range check and IllegalArgumentException from a valueOf
            // call.
            return converter.apply(value);
        } catch (RuntimeException e) {
            throw error(JDBCMessageKey.INVALID_DATA_CONVERSION, ExceptionType.DATA, String.valueOf(column), typeName);
        }
    }

    private static long toLong(Object value, long min, long max) {
        // Booleans give 1 or 0. Numbers other than BigDecimal use longValue, which drops any
        // fraction. BigDecimal and text go through toBigDecimal and are truncated toward zero, so
        // the text -7.8 gives -7; longValueExact throws when the result does not fit a long.
        long number = value instanceof Boolean ? ((Boolean) value ? 1 : 0)
                : value instanceof Number && !(value instanceof BigDecimal) ? ((Number) value).longValue()
                : toBigDecimal(value).setScale(0, RoundingMode.DOWN).longValueExact();
        // The caller's bounds reject values that the narrowing cast would wrap: getByte on 300
        // throws here instead of returning 44.
        if (number < min || number > max) {
            throw new ArithmeticException(String.valueOf(number));
        }
        return number;
    }

    private static double toDouble(Object value) {
        // Text is trimmed and parsed, so " 1.5 " gives 1.5; text that is not a number throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).doubleValue()
                : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : Double.parseDouble(value.toString().trim());
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // valueOf goes through the double's shortest decimal string, so a double 0.1 gives 0.1
        // rather than its full binary expansion.
        if (value instanceof Float || value instanceof Double) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        // Text is trimmed first because the BigDecimal constructor rejects surrounding spaces.
        return value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO)
                : new BigDecimal(value.toString().trim());
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true, including 0.5.
            return 0 != ((Number) value).doubleValue();
        }
        String text = value.toString().trim();
        // Only 1, 0, true and false are accepted, the words in any case. Text such as yes throws
        // and becomes a conversion error.
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return false;
        }
        throw new IllegalArgumentException(text);
    }

    private static Timestamp toTimestamp(Object value) {
        // A java.util.Date, including a java.sql.Date, keeps its epoch milliseconds. Text must be
        // in the form Timestamp.valueOf parses: year-month-day, then hours:minutes:seconds with an
        // optional fraction.
        return value instanceof Timestamp ? (Timestamp) value
                : value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime())
                : Timestamp.valueOf(value.toString().trim());
    }

    private static byte[] toBytes(Object value) {
        // Text is encoded as UTF-8, so a non-ASCII character gives more than one byte.
        return value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the instant at which the calendar's zone shows the given local date and time.
     */
    private static long inZone(LocalDateTime local, Calendar cal) {
        // The same local time names different instants in different zones: local midnight in a
        // zone two hours ahead of UTC is the instant two hours before UTC midnight.
        return local.atZone(cal.getTimeZone().toZoneId()).toInstant().toEpochMilli();
    }

    @Override
    public boolean next() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        try {
            // The checks run left to right, so at the end or at the row limit moveToNextRow is not
            // called. With maxRows 2, the third call sees m_row 2 and returns false without
            // fetching.
            m_isOnRow = !m_isAtEnd && (0 == m_maxRows || m_row < m_maxRows) && m_resultSet.moveToNextRow();
        } catch (ErrorException e) {
            // A failed move leaves no current row but does not set m_isAtEnd, so a later next
            // tries the DSI result set again.
            m_isOnRow = false;
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
        if (m_isOnRow) {
            m_row++;
        } else {
            m_isAtEnd = true;
        }
        return m_isOnRow;
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only the first call closes the DSI result set; later calls do nothing.
        if (!m_isClosed) {
            m_isClosed = true;
            m_isOnRow = false;
            m_resultSet.close();
        }
    }

    @Override
    public boolean isClosed() {
        return m_isClosed;
    }

    @Override
    public boolean wasNull() throws SQLException {
        checkIfOpen();
        return m_wasNull;
    }

    @Override
    public int findColumn(String label) throws SQLException {
        checkIfOpen();
        for (int i = 0; i < m_columns.size(); i++) {
            // Labels compare without case, and the first match in column order wins, so an exact
            // label beats a qualified one found in the second pass.
            if (m_columns.get(i).getLabel().equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        // Hive may name result columns table.column; the column name alone finds them too.
        for (int i = 0; i < m_columns.size(); i++) {
            String name = m_columns.get(i).getLabel();
            // For the name t.id and the label id, the region at offset 2 is id and the character
            // at 1 is a dot, so it matches. A label longer than the name gives a negative offset,
            // for which regionMatches returns false.
            if (name.regionMatches(true, name.length() - label.length(), label, 0, label.length())
                    && name.length() > label.length() && '.' == name.charAt(name.length() - label.length() - 1)) {
                return i + 1;
            }
        }
        // No match in either pass raises INVALID_COLUMN_LABEL, and every label overload passes
        // that on.
        throw error(JDBCMessageKey.INVALID_COLUMN_LABEL, ExceptionType.DEFAULT, label);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkIfOpen();
        if (null == m_metadata) {
            m_metadata = new SResultSetMetaData(m_columns, m_logger, m_warningListener);
        }
        return m_metadata;
    }

    @Override
    public String getString(int column) throws SQLException {
        // Byte arrays are decoded as UTF-8; any other value uses its toString form.
        return get(column, null, "String", v -> v instanceof byte[]
                ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString());
    }

    @Override
    public boolean getBoolean(int column) throws SQLException {
        return get(column, false, "boolean", SResultSet::toBoolean);
    }

    @Override
    public byte getByte(int column) throws SQLException {
        // NULL gives 0, and values outside the target range fail the range check, such as 128 for
        // a byte. getShort and getInt work the same way with their own bounds.
        return get(column, (byte) 0, "byte", v -> (byte) toLong(v, Byte.MIN_VALUE, Byte.MAX_VALUE));
    }

    @Override
    public short getShort(int column) throws SQLException {
        return get(column, (short) 0, "short", v -> (short) toLong(v, Short.MIN_VALUE, Short.MAX_VALUE));
    }

    @Override
    public int getInt(int column) throws SQLException {
        return get(column, 0, "int", v -> (int) toLong(v, Integer.MIN_VALUE, Integer.MAX_VALUE));
    }

    @Override
    public long getLong(int column) throws SQLException {
        // The long bounds never fail, so only longValueExact can reject a value, when it is too
        // large for a long.
        return get(column, 0L, "long", v -> toLong(v, Long.MIN_VALUE, Long.MAX_VALUE));
    }

    @Override
    public float getFloat(int column) throws SQLException {
        // The double is narrowed to float, so a value beyond float range becomes infinity rather
        // than an error.
        return get(column, 0f, "float", v -> (float) toDouble(v));
    }

    @Override
    public double getDouble(int column) throws SQLException {
        return get(column, 0d, "double", SResultSet::toDouble);
    }

    @Override
    public BigDecimal getBigDecimal(int column) throws SQLException {
        // NULL gives null here, unlike in the primitive getters.
        return get(column, null, "BigDecimal", SResultSet::toBigDecimal);
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        // The scale is applied with HALF_UP rounding, so 2.345 at scale 2 gives 2.35.
        return get(column, null, "BigDecimal", v -> toBigDecimal(v).setScale(scale, RoundingMode.HALF_UP));
    }

    @Override
    public byte[] getBytes(int column) throws SQLException {
        return get(column, null, "byte[]", SResultSet::toBytes);
    }

    @Override
    public Date getDate(int column) throws SQLException {
        // A java.sql.Date is returned as is, and other Dates give their local date. Text keeps
        // only the part before the first space, so timestamp text yields its date.
        return get(column, null, "Date", v -> v instanceof Date ? (Date) v
                : v instanceof java.util.Date ? Date.valueOf(toTimestamp(v).toLocalDateTime().toLocalDate())
                : Date.valueOf(v.toString().trim().split(" ")[0]));
    }

    @Override
    public Time getTime(int column) throws SQLException {
        // Any java.util.Date, including Time and Timestamp, is reduced to its local time of day in
        // whole seconds, since Time.valueOf of a LocalTime keeps no fraction. Text must be
        // hours:minutes:seconds.
        return get(column, null, "Time", v -> v instanceof java.util.Date
                ? Time.valueOf(toTimestamp(v).toLocalDateTime().toLocalTime()) : Time.valueOf(v.toString().trim()));
    }

    @Override
    public Timestamp getTimestamp(int column) throws SQLException {
        return get(column, null, "Timestamp", SResultSet::toTimestamp);
    }

    @Override
    public Date getDate(int column, Calendar cal) throws SQLException {
        Date date = getDate(column);
        // The value's local date is taken at the start of that day in the calendar's zone. Without
        // a calendar, the value is returned unchanged.
        return null == date || null == cal ? date : new Date(inZone(date.toLocalDate().atStartOfDay(), cal));
    }

    @Override
    public Time getTime(int column, Calendar cal) throws SQLException {
        Time time = getTime(column);
        return null == time || null == cal ? time
                : new Time(inZone(time.toLocalTime().atDate(LocalDate.EPOCH), cal));
    }

    @Override
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
        Timestamp timestamp = getTimestamp(column);
        if (null == timestamp || null == cal) {
            return timestamp;
        }
        Timestamp shifted = new Timestamp(inZone(timestamp.toLocalDateTime(), cal));
        // The millisecond constructor keeps only millisecond precision, so the original
        // nanoseconds are copied back afterwards.
        shifted.setNanos(timestamp.getNanos());
        return shifted;
    }

    @Override
    public InputStream getAsciiStream(int column) throws SQLException {
        String text = getString(column);
        // Characters outside ASCII are written as question marks, the replacement String.getBytes
        // uses for US_ASCII.
        return null == text ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public InputStream getBinaryStream(int column) throws SQLException {
        byte[] bytes = getBytes(column);
        return null == bytes ? null : new ByteArrayInputStream(bytes);
    }

    @Override
    public Reader getCharacterStream(int column) throws SQLException {
        String text = getString(column);
        return null == text ? null : new StringReader(text);
    }

    @Override
    public Reader getNCharacterStream(int column) throws SQLException {
        // The N variants read exactly as their plain counterparts do.
        return getCharacterStream(column);
    }

    @Override
    public String getNString(int column) throws SQLException {
        return getString(column);
    }

    /**
     * @return the value as the class that getColumnClassName names for the column's type.
     */
    @Override
    public Object getObject(int column) throws SQLException {
        // An index out of range selects the default branch, so getValue raises
        // INVALID_COLUMN_INDEX. TINYINT and SMALLINT come back as Integer, not as Byte or Short.
        switch (column < 1 || column > m_columns.size() ? Types.NULL : m_columns.get(column - 1).getSqlType()) {
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER:
                return get(column, null, "Integer", v -> (int) toLong(v, Integer.MIN_VALUE, Integer.MAX_VALUE));
            case Types.BIGINT:
                return get(column, null, "Long", v -> toLong(v, Long.MIN_VALUE, Long.MAX_VALUE));
            case Types.REAL:
                return get(column, null, "Float", v -> (float) toDouble(v));
            case Types.FLOAT, Types.DOUBLE:
                return get(column, null, "Double", SResultSet::toDouble);
            case Types.DECIMAL, Types.NUMERIC:
                return getBigDecimal(column);
            case Types.BOOLEAN, Types.BIT:
                return get(column, null, "Boolean", SResultSet::toBoolean);
            default:
                // Other types, strings and dates included, return whatever object the DSI layer
                // stored.
                return getValue(column);
        }
    }

    @Override
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException {
        // The type map is ignored.
        return getObject(column);
    }

    @Override
    public <T> T getObject(int column, Class<T> type) throws SQLException {
        // Each branch reads the column once and sets m_wasNull. A class not listed falls back to
        // getObject, and the result is then cast.
        Object value = type == String.class ? getString(column)
                : type == Integer.class ? (Object) getInt(column)
                : type == Long.class ? (Object) getLong(column)
                : type == Short.class ? (Object) getShort(column)
                : type == Byte.class ? (Object) getByte(column)
                : type == Boolean.class ? (Object) getBoolean(column)
                : type == Float.class ? (Object) getFloat(column)
                : type == Double.class ? (Object) getDouble(column)
                : type == BigDecimal.class ? getBigDecimal(column)
                : type == Date.class ? getDate(column)
                : type == Time.class ? getTime(column)
                : type == Timestamp.class ? getTimestamp(column)
                : type == byte[].class ? getBytes(column)
                : type == LocalDate.class ? Optional.ofNullable(getDate(column)).map(Date::toLocalDate).orElse(null)
                : type == LocalDateTime.class
                ? Optional.ofNullable(getTimestamp(column)).map(Timestamp::toLocalDateTime).orElse(null)
                : type == LocalTime.class ? Optional.ofNullable(getTime(column)).map(Time::toLocalTime).orElse(null)
                : getObject(column);
        // Primitive getters return 0 or false for NULL, so wasNull is checked to return null
        // instead of a boxed zero.
        if (m_wasNull) {
            return null;
        }
        try {
            // A value of another class fails the cast and is reported as INVALID_DATA_CONVERSION,
            // as when UUID is asked for on a string column.
            return type.cast(value);
        } catch (ClassCastException e) {
            throw error(JDBCMessageKey.INVALID_DATA_CONVERSION, ExceptionType.DATA, String.valueOf(column),
                    type.getName());
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkIfOpen();
        // No warnings are kept at result-set level, so an open set always returns null.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkIfOpen();
    }

    @Override
    public int getRow() throws SQLException {
        checkIfOpen();
        // Before the first row and after the end this is 0, while m_row still holds the number of
        // rows delivered.
        return m_isOnRow ? m_row : 0;
    }

    @Override
    public boolean isFirst() throws SQLException {
        checkIfOpen();
        return m_isOnRow && 1 == m_row;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        checkIfOpen();
        // At least one row must have been delivered, so an empty result never reports after last.
        return m_isAtEnd && m_row > 0;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkIfOpen();
        // Only FETCH_FORWARD is accepted, the one direction this cursor moves in.
        if (ResultSet.FETCH_FORWARD != direction) {
            throw unsupported();
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkIfOpen();
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * Sets the rows each later fetch asks for; 0 means the connection's RowsFetchedPerBlock.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkIfOpen();
        if (rows < 0) {
            // Negative sizes are rejected, and 0 is passed to the DSI result set unchanged.
            throw error(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DATA, "fetchSize", String.valueOf(rows));
        }
        m_fetchSize = rows;
        m_resultSet.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkIfOpen();
        return m_fetchSize;
    }

    @Override
    public int getType() throws SQLException {
        checkIfOpen();
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        checkIfOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException {
        checkIfOpen();
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public Statement getStatement() throws SQLException {
        checkIfOpen();
        // Null for database metadata results built without a statement.
        return m_statement;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // Rows are never changed through this set, so the three row-change queries are always
        // false and skip the open check.
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only an interface or class this object already is can be unwrapped; any other request
        // ends in DRIVER_NOT_CAPABLE.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw unsupported();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    @Override
    public String getString(String label) throws SQLException {
        // Each label overload resolves the label with findColumn before delegating. An unknown
        // label therefore fails with INVALID_COLUMN_LABEL, and a closed set with RESULTSET_CLOSED,
        // before the index method runs.
        return getString(findColumn(label));
    }

    @Override
    public boolean getBoolean(String label) throws SQLException {
        return getBoolean(findColumn(label));
    }

    @Override
    public byte getByte(String label) throws SQLException {
        return getByte(findColumn(label));
    }

    @Override
    public short getShort(String label) throws SQLException {
        return getShort(findColumn(label));
    }

    @Override
    public int getInt(String label) throws SQLException {
        return getInt(findColumn(label));
    }

    @Override
    public long getLong(String label) throws SQLException {
        return getLong(findColumn(label));
    }

    @Override
    public float getFloat(String label) throws SQLException {
        return getFloat(findColumn(label));
    }

    @Override
    public double getDouble(String label) throws SQLException {
        return getDouble(findColumn(label));
    }

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException {
        return getBigDecimal(findColumn(label), scale);
    }

    @Override
    public byte[] getBytes(String label) throws SQLException {
        return getBytes(findColumn(label));
    }

    @Override
    public Date getDate(String label) throws SQLException {
        return getDate(findColumn(label));
    }

    @Override
    public Time getTime(String label) throws SQLException {
        return getTime(findColumn(label));
    }

    @Override
    public Timestamp getTimestamp(String label) throws SQLException {
        return getTimestamp(findColumn(label));
    }

    @Override
    public InputStream getAsciiStream(String label) throws SQLException {
        return getAsciiStream(findColumn(label));
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String label) throws SQLException {
        // Resolves the label, then the index form throws DRIVER_NOT_CAPABLE.
        return getUnicodeStream(findColumn(label));
    }

    @Override
    public InputStream getBinaryStream(String label) throws SQLException {
        return getBinaryStream(findColumn(label));
    }

    @Override
    public Object getObject(String label) throws SQLException {
        return getObject(findColumn(label));
    }

    @Override
    public Reader getCharacterStream(String label) throws SQLException {
        return getCharacterStream(findColumn(label));
    }

    @Override
    public BigDecimal getBigDecimal(String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }

    @Override
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(label), map);
    }

    @Override
    public Ref getRef(String label) throws SQLException {
        // For these refused types the label is still checked first, so a bad label reports
        // INVALID_COLUMN_LABEL rather than DRIVER_NOT_CAPABLE.
        return getRef(findColumn(label));
    }

    @Override
    public Blob getBlob(String label) throws SQLException {
        return getBlob(findColumn(label));
    }

    @Override
    public Clob getClob(String label) throws SQLException {
        return getClob(findColumn(label));
    }

    @Override
    public Array getArray(String label) throws SQLException {
        return getArray(findColumn(label));
    }

    @Override
    public Date getDate(String label, Calendar cal) throws SQLException {
        return getDate(findColumn(label), cal);
    }

    @Override
    public Time getTime(String label, Calendar cal) throws SQLException {
        return getTime(findColumn(label), cal);
    }

    @Override
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(label), cal);
    }

    @Override
    public URL getURL(String label) throws SQLException {
        return getURL(findColumn(label));
    }

    @Override
    public RowId getRowId(String label) throws SQLException {
        return getRowId(findColumn(label));
    }

    @Override
    public NClob getNClob(String label) throws SQLException {
        return getNClob(findColumn(label));
    }

    @Override
    public SQLXML getSQLXML(String label) throws SQLException {
        return getSQLXML(findColumn(label));
    }

    @Override
    public String getNString(String label) throws SQLException {
        return getNString(findColumn(label));
    }

    @Override
    public Reader getNCharacterStream(String label) throws SQLException {
        return getNCharacterStream(findColumn(label));
    }

    @Override
    public <T> T getObject(String label, Class<T> type) throws SQLException {
        return getObject(findColumn(label), type);
    }

    @Override
    public void updateNull(int column) throws SQLException {
        // Every update method, by index or label, throws DRIVER_NOT_CAPABLE at once, without
        // checking the column, the label or whether the set is closed.
        throw unsupported();
    }

    @Override
    public void updateNull(String label) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBoolean(int column, boolean x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBoolean(String label, boolean x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateByte(int column, byte x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateByte(String label, byte x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateShort(int column, short x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateShort(String label, short x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateInt(int column, int x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateInt(String label, int x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateLong(int column, long x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateLong(String label, long x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateFloat(int column, float x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateFloat(String label, float x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDouble(int column, double x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDouble(String label, double x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBigDecimal(String label, BigDecimal x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateString(int column, String x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateString(String label, String x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBytes(int column, byte[] x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBytes(String label, byte[] x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDate(int column, Date x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDate(String label, Date x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTime(int column, Time x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTime(String label, Time x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTimestamp(int column, Timestamp x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTimestamp(String label, Timestamp x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(int column, Reader x, int length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(String label, Reader x, int length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(int column, Object x, int scaleOrLength) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(String label, Object x, int scaleOrLength) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(int column, Object x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(String label, Object x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRef(int column, Ref x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRef(String label, Ref x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(int column, Blob x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(String label, Blob x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(int column, Clob x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(String label, Clob x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateArray(int column, Array x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateArray(String label, Array x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRowId(int column, RowId x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRowId(String label, RowId x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNString(int column, String x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNString(String label, String x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(int column, NClob x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(String label, NClob x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateSQLXML(int column, SQLXML x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateSQLXML(String label, SQLXML x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(int column, Reader x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(String label, Reader x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(int column, InputStream x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(String label, InputStream x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(int column, Reader x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(String label, Reader x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(int column, Reader x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(String label, Reader x, long length) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(int column, Reader x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(String label, Reader x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(int column, InputStream x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(String label, InputStream x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(int column, InputStream x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(String label, InputStream x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(int column, Reader x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(String label, Reader x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(int column, InputStream x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(String label, InputStream x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(int column, Reader x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(String label, Reader x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(int column, Reader x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(String label, Reader x) throws SQLException {
        throw unsupported();
    }

    @Override
    public void insertRow() throws SQLException {
        // Row-change and insert-row operations are refused the same way, in line with
        // CONCUR_READ_ONLY.
        throw unsupported();
    }

    @Override
    public void updateRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw unsupported();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // Position queries other than isFirst and isAfterLast, and all scrolling, are refused, in
        // line with TYPE_FORWARD_ONLY; only next moves the cursor.
        throw unsupported();
    }

    @Override
    public boolean isLast() throws SQLException {
        throw unsupported();
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw unsupported();
    }

    @Override
    public void afterLast() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean first() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean last() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean previous() throws SQLException {
        throw unsupported();
    }

    @Override
    public String getCursorName() throws SQLException {
        throw unsupported();
    }

    @Override
    public Ref getRef(int column) throws SQLException {
        // Reads of large objects, arrays, references, row ids, XML and URLs are refused whatever
        // the column's type, without the open check.
        throw unsupported();
    }

    @Override
    public Blob getBlob(int column) throws SQLException {
        throw unsupported();
    }

    @Override
    public Clob getClob(int column) throws SQLException {
        throw unsupported();
    }

    @Override
    public Array getArray(int column) throws SQLException {
        throw unsupported();
    }

    @Override
    public RowId getRowId(int column) throws SQLException {
        throw unsupported();
    }

    @Override
    public NClob getNClob(int column) throws SQLException {
        throw unsupported();
    }

    @Override
    public SQLXML getSQLXML(int column) throws SQLException {
        throw unsupported();
    }

    @Override
    public URL getURL(int column) throws SQLException {
        throw unsupported();
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(int column) throws SQLException {
        // The deprecated Unicode stream is refused; getCharacterStream gives the same text as a
        // Reader.
        throw unsupported();
    }
}
