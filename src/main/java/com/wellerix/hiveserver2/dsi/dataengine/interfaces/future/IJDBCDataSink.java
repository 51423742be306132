/*
 * Declares how a caller gives one parameter's value to an execution in JDBC form, with one setter
 * for each java.sql.PreparedStatement setter. The interface widens ISqlDataSink, the empty type
 * that IExecution.getSqlDataSink returns for each 0-based parameter index, so a caller working in
 * JDBC terms uses the returned sink as this type. Overloads of a setter differ only in the extra
 * length, calendar, type or scale that the JDBC method takes. Each setter can throw either
 * ErrorException or SQLException.
 */
package com.wellerix.hiveserver2.dsi.dataengine.interfaces.future;

import com.wellerix.hiveserver2.dsi.dataengine.utilities.SqlTypeWrapper;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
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
import java.util.Calendar;

/**
 * A data sink that takes the JDBC value types, one setter per PreparedStatement setter. A null
 * object sets SQL NULL; a stream length of -1 reads the whole stream. Setters throw
 * IncorrectTypeException for a value they cannot take and UnsupportedException for a type they
 * do not support.
 */
public interface IJDBCDataSink extends ISqlDataSink {
    void setNull(int sqlType) throws ErrorException, SQLException;

    /**
     * The type name is for the types JDBC identifies by name rather than by code, such as
     * user-defined, REF and structured types; sqlType is still a java.sql.Types code.
     */
    void setNull(int sqlType, String typeName) throws ErrorException, SQLException;

    void setBoolean(boolean value) throws ErrorException, SQLException;

    void setByte(byte value) throws ErrorException, SQLException;

    void setShort(short value) throws ErrorException, SQLException;

    void setInt(int value) throws ErrorException, SQLException;

    void setLong(long value) throws ErrorException, SQLException;

    void setFloat(float value) throws ErrorException, SQLException;

    void setDouble(double value) throws ErrorException, SQLException;

    void setBigDecimal(BigDecimal value) throws ErrorException, SQLException;

    void setString(String value) throws ErrorException, SQLException;

    void setNString(String value) throws ErrorException, SQLException;

    void setBytes(byte[] value) throws ErrorException, SQLException;

    void setDate(Date value) throws ErrorException, SQLException;

    void setDate(Date value, Calendar calendar) throws ErrorException, SQLException;

    void setTime(Time value) throws ErrorException, SQLException;

    void setTime(Time value, Calendar calendar) throws ErrorException, SQLException;

    void setTimestamp(Timestamp value) throws ErrorException, SQLException;

    void setTimestamp(Timestamp value, Calendar calendar) throws ErrorException, SQLException;

    void setAsciiStream(InputStream value) throws ErrorException, SQLException;

    /**
     * The int and long length overloads of each stream setter match the two JDBC forms; the form
     * without a length reads to the end of the stream.
     */
    void setAsciiStream(InputStream value, int length) throws ErrorException, SQLException;

    void setAsciiStream(InputStream value, long length) throws ErrorException, SQLException;

    void setBinaryStream(InputStream value) throws ErrorException, SQLException;

    void setBinaryStream(InputStream value, int length) throws ErrorException, SQLException;

    void setBinaryStream(InputStream value, long length) throws ErrorException, SQLException;

    /**
     * Mirrors the JDBC setter that reads the stream as Unicode bytes, which JDBC itself marks
     * deprecated.
     */
    void setUnicodeStream(InputStream value, int length) throws ErrorException, SQLException;

    void setCharacterStream(Reader value) throws ErrorException, SQLException;

    void setCharacterStream(Reader value, int length) throws ErrorException, SQLException;

    void setCharacterStream(Reader value, long length) throws ErrorException, SQLException;

    void setNCharacterStream(Reader value) throws ErrorException, SQLException;

    /**
     * Unlike setCharacterStream there is no int length form, matching
     * PreparedStatement.setNCharacterStream.
     */
    void setNCharacterStream(Reader value, long length) throws ErrorException, SQLException;

    void setRef(Ref value) throws ErrorException, SQLException;

    void setRowId(RowId value) throws ErrorException, SQLException;

    void setURL(URL value) throws ErrorException, SQLException;

    void setSQLXML(SQLXML value) throws ErrorException, SQLException;

    /**
     * Takes IJDBCArray rather than java.sql.Array, so a plain java.sql.Array must implement
     * IJDBCArray to be passed here.
     */
    void setArray(IJDBCArray value) throws ErrorException, SQLException;

    void setBlob(Blob value) throws ErrorException, SQLException;

    void setBlob(InputStream value) throws ErrorException, SQLException;

    void setBlob(InputStream value, long length) throws ErrorException, SQLException;

    void setClob(Clob value) throws ErrorException, SQLException;

    void setClob(Reader value) throws ErrorException, SQLException;

    void setClob(Reader value, long length) throws ErrorException, SQLException;

    void setNClob(NClob value) throws ErrorException, SQLException;

    void setNClob(Reader value) throws ErrorException, SQLException;

    void setNClob(Reader value, long length) throws ErrorException, SQLException;

    void setObject(Object value) throws ErrorException, SQLException;

    void setObject(Object value, int sqlType) throws ErrorException, SQLException;

    /**
     * As in PreparedStatement.setObject, scaleOrLength is the scale for DECIMAL and NUMERIC values
     * and the length for stream and reader values, and is ignored for other types.
     */
    void setObject(Object value, int sqlType, int scaleOrLength) throws ErrorException, SQLException;

    /**
     * The SqlTypeWrapper forms carry a JDBC 4.2 SQLType in place of an int code; the scale then
     * has the same meaning as above.
     */
    void setObject(Object value, SqlTypeWrapper sqlType) throws ErrorException, SQLException;

    void setObject(Object value, SqlTypeWrapper sqlType, int scale) throws ErrorException, SQLException;
}
