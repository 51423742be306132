/*
 * Turns each JDBC parameter setter call into Hive literal text and stores it in one slot of a
 * string array shared with the execution that created this sink. Every setter that accepts a value
 * ends in put, either directly or through putNumber, putDouble, setString, setBytes, setDate or
 * setTimestamp, so the slot holds the last value set. Stream and LOB setters first drain their
 * source through the read helpers and then format the result like the matching plain value. The
 * execution clones the array on addBatch, and the query executor splices each entry between the
 * cuts of the prepared text.
 */
package com.wellerix.hiveserver2.hivecommon.core;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IJDBCArray;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.SqlTypeWrapper;
import com.wellerix.hiveserver2.dsi.exceptions.IncorrectTypeException;
import com.wellerix.hiveserver2.dsi.exceptions.InputOutputException;
import com.wellerix.hiveserver2.dsi.exceptions.future.UnsupportedException;
import com.wellerix.hiveserver2.exceptions.JDBCMessageKey;
import com.wellerix.hiveserver2.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.HexFormat;

/**
 * Writes one parameter's value as a Hive literal: numbers plain, strings in single quotes with
 * backslash and quote escaped by a backslash, booleans TRUE/FALSE, DATE '...' and TIMESTAMP '...',
 * binary data as unhex('...'), NULL for null. Stream lengths of -1 read the whole stream.
 */
public class HiveJDBCDataSink implements IJDBCDataSink {
    /**
     * This is the execution's own array, not a copy, so each put is what the execution sees when
     * it batches or builds its text.
     */
    private final String[] m_literals;
    private final int m_index;

    /**
     * @param literals the execution's current literals.
     * @param index    the 0-based parameter this sink writes.
     */
    public HiveJDBCDataSink(String[] literals, int index) {
        m_literals = literals;
        m_index = index;
    }

    private void put(String literal) {
        m_literals[m_index] = literal;
    }

    /**
     * Puts a number; a negative one gets a space before it, so that "x -?" cannot become a "--"
     * comment.
     */
    private void putNumber(String text) {
        // For example, setInt(-5) stores " -5", so the text "x -?" becomes "x - -5".
        put(text.startsWith("-") ? " " + text : text);
    }

    private void putDouble(double value, String text) {
        // Infinity and NaN have no numeric literal, so they go in as cast strings:
        // setDouble(Double.NaN) stores CAST('NaN' AS DOUBLE), while 2.5 stores 2.5.
        if (Double.isFinite(value)) {
            putNumber(text);
        } else {
            put("CAST('" + text + "' AS DOUBLE)");
        }
    }

    private static ZoneId zone(Calendar calendar) {
        // Only the calendar's time zone is used; its other fields have no effect.
        return calendar.getTimeZone().toZoneId();
    }

    private static ErrorException streamError(IOException cause) {
        InputOutputException error = new InputOutputException(1, JDBCMessageKey.STREAM_READ_FAILED.name());
        error.initCause(cause);
        return error;
    }

    private static byte[] read(InputStream in, long length) throws ErrorException {
        try {
            // Null stays null so the caller writes NULL, and a negative length reads to the end. A
            // larger length is capped at Integer.MAX_VALUE because readNBytes takes an int. A
            // stream that ends early just yields fewer bytes.
            return null == in ? null
                    : length < 0 ? in.readAllBytes() : in.readNBytes((int) Math.min(length, Integer.MAX_VALUE));
        } catch (IOException e) {
            throw streamError(e);
        }
    }

    private static String read(InputStream in, long length, Charset charset) throws ErrorException {
        // String decoding replaces bytes the charset cannot map instead of failing, so a byte
        // above 127 read as US_ASCII becomes the replacement character.
        return null == in ? null : new String(read(in, length), charset);
    }

    private static String read(Reader in, long length) throws ErrorException {
        if (null == in) {
            return null;
        }
        try {
            StringBuilder text = new StringBuilder();
            char[] chunk = new char[8192];
            long left = length < 0 ? Long.MAX_VALUE : length;
            // Each read asks for at most one chunk or what is left, so a length of 10000 reads
            // 8192 and then 1808 chars. The loop also stops when read returns -1 at the end of the
            // stream.
            for (int n; left > 0 && (n = in.read(chunk, 0, (int) Math.min(chunk.length, left))) > 0; left -= n) {
                text.append(chunk, 0, n);
            }
            return text.toString();
        } catch (IOException e) {
            throw streamError(e);
        }
    }

    private static UnsupportedException unsupported(String what) {
        String key = HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name();
        // The message takes the unsupported type's name as its argument, for example "Ref".
        return new UnsupportedException(key, HiveJDBCCommonDriver.s_HiveMessages.getMessage(key, what));
    }

    private static IncorrectTypeException incorrectType(Object value) {
        String key = HiveJDBCMessageKey.PARAM_VALUE_TYPE_ERR.name();
        return new IncorrectTypeException(key,
                HiveJDBCCommonDriver.s_HiveMessages.getMessage(key, value.getClass().getName()));
    }

    @Override
    public void setNull(int sqlType) {
        // The SQL type is ignored because the literal NULL carries no type.
        put("NULL");
    }

    @Override
    public void setNull(int sqlType, String typeName) {
        put("NULL");
    }

    @Override
    public void setBoolean(boolean value) {
        put(value ? "TRUE" : "FALSE");
    }

    @Override
    public void setByte(byte value) {
        putNumber(String.valueOf(value));
    }

    @Override
    public void setShort(short value) {
        putNumber(String.valueOf(value));
    }

    @Override
    public void setInt(int value) {
        putNumber(String.valueOf(value));
    }

    @Override
    public void setLong(long value) {
        putNumber(String.valueOf(value));
    }

    @Override
    public void setFloat(float value) {
        // Float.toString keeps the float's short form: 0.1f is written as 0.1, even though the
        // finiteness check uses the widened double.
        putDouble(value, Float.toString(value));
    }

    @Override
    public void setDouble(double value) {
        putDouble(value, Double.toString(value));
    }

    @Override
    public void setBigDecimal(BigDecimal value) {
        if (null == value) {
            put("NULL");
        } else {
            // toPlainString writes no exponent, so 1E+3 becomes 1000 and 1.5E-2 becomes 0.015.
            putNumber(value.toPlainString());
        }
    }

    @Override
    public void setString(String value) {
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again: it's becomes 'it\'s', and a\b becomes 'a\\b'.
        put(null == value ? "NULL" : "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
    }

    @Override
    public void setNString(String value) {
        setString(value);
    }

    @Override
    public void setBytes(byte[] value) {
        // HexFormat.of() writes lowercase pairs, so the bytes {1, -1} become unhex('01ff'), and an
        // empty array gives unhex('').
        put(null == value ? "NULL" : "unhex('" + HexFormat.of().formatHex(value) + "')");
    }

    @Override
    public void setDate(Date value) {
        // Date.toString gives yyyy-mm-dd in the JVM's default time zone.
        put(null == value ? "NULL" : "DATE '" + value + "'");
    }

    @Override
    public void setDate(Date value, Calendar calendar) {
        // The same instant is read in the calendar's zone instead, so the resulting day can differ
        // from the one-argument form.
        put(null == value ? "NULL"
                : "DATE '" + Instant.ofEpochMilli(value.getTime()).atZone(zone(calendar)).toLocalDate() + "'");
    }

    @Override
    public void setTime(Time value) {
        // Hive has no time type; the time of day is a string.
        setString(null == value ? null : value.toString());
    }

    @Override
    public void setTime(Time value, Calendar calendar) {
        // After shifting to the calendar's zone, Time.valueOf drops fractions of a second, so the
        // text is hh:mm:ss like the one-argument form.
        setString(null == value ? null
                : Time.valueOf(Instant.ofEpochMilli(value.getTime()).atZone(zone(calendar)).toLocalTime()).toString());
    }

    @Override
    public void setTimestamp(Timestamp value) {
        // Timestamp.toString keeps the nanoseconds, with trailing zeros trimmed to at least one
        // fraction digit.
        put(null == value ? "NULL" : "TIMESTAMP '" + value + "'");
    }

    @Override
    public void setTimestamp(Timestamp value, Calendar calendar) {
        // This renders the instant's wall-clock time in the calendar's zone and then formats it
        // like the plain setter; the nanoseconds survive Timestamp.valueOf.
        setTimestamp(null == value ? null
                : Timestamp.valueOf(LocalDateTime.ofInstant(value.toInstant(), zone(calendar))));
    }

    @Override
    public void setAsciiStream(InputStream value) throws ErrorException {
        setString(read(value, -1, StandardCharsets.US_ASCII));
    }

    @Override
    public void setAsciiStream(InputStream value, int length) throws ErrorException {
        setString(read(value, length, StandardCharsets.US_ASCII));
    }

    @Override
    public void setAsciiStream(InputStream value, long length) throws ErrorException {
        setString(read(value, length, StandardCharsets.US_ASCII));
    }

    @Override
    public void setBinaryStream(InputStream value) throws ErrorException {
        setBytes(read(value, -1));
    }

    @Override
    public void setBinaryStream(InputStream value, int length) throws ErrorException {
        setBytes(read(value, length));
    }

    @Override
    public void setBinaryStream(InputStream value, long length) throws ErrorException {
        setBytes(read(value, length));
    }

    @Override
    public void setUnicodeStream(InputStream value, int length) throws ErrorException {
        // The bytes of the unicode stream are decoded here as UTF-8.
        setString(read(value, length, StandardCharsets.UTF_8));
    }

    @Override
    public void setCharacterStream(Reader value) throws ErrorException {
        setString(read(value, -1));
    }

    @Override
    public void setCharacterStream(Reader value, int length) throws ErrorException {
        setString(read(value, length));
    }

    @Override
    public void setCharacterStream(Reader value, long length) throws ErrorException {
        setString(read(value, length));
    }

    @Override
    public void setNCharacterStream(Reader value) throws ErrorException {
        setString(read(value, -1));
    }

    @Override
    public void setNCharacterStream(Reader value, long length) throws ErrorException {
        setString(read(value, length));
    }

    @Override
    public void setRef(Ref value) throws UnsupportedException {
        throw unsupported("Ref");
    }

    @Override
    public void setRowId(RowId value) throws UnsupportedException {
        throw unsupported("RowId");
    }

    @Override
    public void setURL(URL value) {
        setString(null == value ? null : value.toString());
    }

    @Override
    public void setSQLXML(SQLXML value) throws UnsupportedException {
        throw unsupported("SQLXML");
    }

    @Override
    public void setArray(IJDBCArray value) throws UnsupportedException {
        throw unsupported("Array");
    }

    @Override
    public void setBlob(Blob value) throws SQLException {
        // Blob positions are 1-based, and the whole length, narrowed to int, is read in a single
        // call.
        setBytes(null == value ? null : value.getBytes(1, (int) value.length()));
    }

    @Override
    public void setBlob(InputStream value) throws ErrorException {
        setBytes(read(value, -1));
    }

    @Override
    public void setBlob(InputStream value, long length) throws ErrorException {
        setBytes(read(value, length));
    }

    @Override
    public void setClob(Clob value) throws SQLException {
        setString(null == value ? null : value.getSubString(1, (int) value.length()));
    }

    @Override
    public void setClob(Reader value) throws ErrorException {
        setString(read(value, -1));
    }

    @Override
    public void setClob(Reader value, long length) throws ErrorException {
        setString(read(value, length));
    }

    @Override
    public void setNClob(NClob value) throws SQLException {
        setClob(value);
    }

    @Override
    public void setNClob(Reader value) throws ErrorException {
        setString(read(value, -1));
    }

    @Override
    public void setNClob(Reader value, long length) throws ErrorException {
        setString(read(value, length));
    }

    @Override
    public void setObject(Object value) throws ErrorException {
        if (null == value) {
            put("NULL");
        } else if (value instanceof String || value instanceof Character) {
            setString(value.toString());
        } else if (value instanceof BigDecimal) {
            setBigDecimal((BigDecimal) value);
        } else if (value instanceof Float) {
            setFloat((Float) value);
        } else if (value instanceof Double) {
            setDouble((Double) value);
        } else if (value instanceof Number) {
            putNumber(value.toString());
        } else if (value instanceof Boolean) {
            setBoolean((Boolean) value);
        } else if (value instanceof Timestamp) {
            setTimestamp((Timestamp) value);
        } else if (value instanceof Date) {
            setDate((Date) value);
        } else if (value instanceof Time) {
            setTime((Time) value);
        } else if (value instanceof java.util.Date) {
            setTimestamp(new Timestamp(((java.util.Date) value).getTime()));
        } else if (value instanceof LocalDate) {
            setDate(Date.valueOf((LocalDate) value));
        } else if (value instanceof LocalDateTime) {
            setTimestamp(Timestamp.valueOf((LocalDateTime) value));
        } else if (value instanceof byte[]) {
            setBytes((byte[]) value);
        } else {
            throw incorrectType(value);
        }
    }

    @Override
    public void setObject(Object value, int sqlType) throws ErrorException {
        // A scale of -1 means a DECIMAL or NUMERIC target is not rounded.
        setObject(value, sqlType, -1);
    }

    /**
     * Converts the value to the target SQL type first: any value to text for character types, text
     * to a number, boolean, date or timestamp for those types; a DECIMAL or NUMERIC target with a
     * non-negative scale rounds to it.
     */
    @Override
    public void setObject(Object value, int sqlType, int scaleOrLength) throws ErrorException {
        // Null becomes NULL whatever the target type is.
        if (null == value) {
            put("NULL");
            return;
        }
        // Any RuntimeException from parsing or converting, such as NumberFormatException,
        // ArithmeticException or IllegalArgumentException, is reported as the wrong type for the
        // value.
        try {
            switch (sqlType) {
                case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR,
                     Types.LONGNVARCHAR -> setString(value.toString());
                // Parsing through BigDecimal accepts " 7 " and "12.0", while toBigIntegerExact
                // rejects "12.5". The result is not checked against the range of TINYINT, SMALLINT
                // or INTEGER.
                case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> putNumber(
                        new BigDecimal(value.toString().trim()).toBigIntegerExact().toString());
                case Types.DECIMAL, Types.NUMERIC -> {
                    BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value
                            : new BigDecimal(value.toString().trim());
                    // At scale 2, 1.005 becomes 1.01 under HALF_UP, and at scale 0, 2.5 becomes 3.
                    setBigDecimal(scaleOrLength < 0 ? number : number.setScale(scaleOrLength, RoundingMode.HALF_UP));
                }
                case Types.REAL, Types.FLOAT, Types.DOUBLE -> setDouble(value instanceof Number
                        ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim()));
                // Text counts as true only for "true" in any case or for exactly "1"; any other
                // text, such as "yes", is false rather than an error. Numbers are true when
                // nonzero, so 0.5 is true.
                case Types.BOOLEAN, Types.BIT -> setBoolean(value instanceof Boolean ? (Boolean) value
                        : value instanceof Number ? 0 != ((Number) value).doubleValue()
                        : "true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
                // A string must match yyyy-[m]m-[d]d for Date.valueOf. A non-string goes to the
                // general setObject, so a Timestamp passed here still becomes a TIMESTAMP literal.
                case Types.DATE -> setObject(value instanceof String ? Date.valueOf(((String) value).trim()) : value);
                // Timestamp.valueOf needs a time part, so a date-only string fails here and is
                // reported as the wrong type.
                case Types.TIMESTAMP -> setObject(value instanceof String
                        ? Timestamp.valueOf(((String) value).trim()) : value);
                // Every other target, including the binary types, is formatted by the value's own
                // Java type.
                default -> setObject(value);
            }
        } catch (RuntimeException e) {
            throw incorrectType(value);
        }
    }

    @Override
    public void setObject(Object value, SqlTypeWrapper sqlType) throws ErrorException {
        setObject(value, sqlType.getType().getVendorTypeNumber());
    }

    @Override
    public void setObject(Object value, SqlTypeWrapper sqlType, int scale) throws ErrorException {
        setObject(value, sqlType.getType().getVendorTypeNumber(), scale);
    }
}
