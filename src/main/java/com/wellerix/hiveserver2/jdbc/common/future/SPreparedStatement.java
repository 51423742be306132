/*
 * Implements a JDBC prepared statement on top of a DSI query executor. The constructor prepares
 * the SQL once, reads the parameter metadata and builds one data sink per input parameter from a
 * lazily created execution. Each setXxx call may first put a primitive into a shared scratch long,
 * then goes through a static Setter that checks the statement is open, validates the index and
 * nullability, writes into the sink and records whether the value was a stream. execute,
 * executeQuery and executeUpdate run one parameter set, while addBatch and executeBatch collect
 * sets on the execution and run them together. After each run the used execution is parked as the
 * previous one and a fresh execution is created, and single-use streams are tracked so they cannot
 * be sent twice.
 */
package com.wellerix.hiveserver2.jdbc.common.future;

import com.wellerix.hiveserver2.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.hiveserver2.dsi.core.interfaces.IStatement;
import com.wellerix.hiveserver2.dsi.core.utilities.impl.future.ConvertingJDBCDataSink;
import com.wellerix.hiveserver2.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IErrorResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IRowCountResult;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IExecution;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IJDBCArray;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IResultSet;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResult;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ExecutionResultType;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.Nullable;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterGeneratedValues;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterType;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.SqlTypeWrapper;
import com.wellerix.hiveserver2.dsi.exceptions.IncorrectTypeException;
import com.wellerix.hiveserver2.dsi.exceptions.InputOutputException;
import com.wellerix.hiveserver2.dsi.exceptions.future.UnsupportedException;
import com.wellerix.hiveserver2.exceptions.ExceptionConverter;
import com.wellerix.hiveserver2.exceptions.JDBCMessageKey;
import com.wellerix.hiveserver2.jdbc.common.BaseStatement;
import com.wellerix.hiveserver2.jdbc.common.SConnection;
import com.wellerix.hiveserver2.jdbc.common.SParameterMetaData;
import com.wellerix.hiveserver2.jdbc.common.SResultSetMetaData;
import com.wellerix.hiveserver2.jdbc.interfaces.IJDBCPreparedStatement;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;
import com.wellerix.hiveserver2.support.exceptions.ExceptionType;
import com.wellerix.hiveserver2.utilities.FunctionID;

import java.io.Closeable;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Public setters and execute methods are synchronized on the statement. This matters because the
 * shared static setters read the per-instance scratch m_tempPrimitiveStorage that the calling
 * method wrote just before.
 */
public abstract class SPreparedStatement extends SStatement implements
    IJDBCPreparedStatement {
  // Parameter Metadata:
  private final ParameterType[] m_parameterTypes;
  /**
   * Indexed by parameter number minus one and sized once in the constructor. clearParameters
   * resets it to UNSET, and ensureAllInputParamsSet checks it before every execute and addBatch.
   */
  private final InputParamStatus[] m_inputParamStatus;

  // The streams which have been set in the latest (not-yet-executed-or-batched) batch.
  private final Object[] m_currentlySetStreams;

  // Data sinks for the input parameters of the current execution.
  private final IJDBCDataSink[] m_dataSinks;

  // used for parameter validation at setting time:
  private final boolean[] m_inputParamNullability;

  // All of the stream objects used in the current (not yet executed or batched)
  // parameter list.
  private final Set<Object> m_streamsUsedInCurrentExecution = Collections
      .newSetFromMap(new IdentityHashMap<Object, Boolean>());

  // long running state:
  private int m_numParameterBatches = 0;
  /**
   * The SQL actually prepared, after the optional native-SQL rewrite in the constructor; it is
   * also passed to the condition checks before and after execution.
   */
  private final String m_preparedSql;
  /**
   * Cached result-set metadata. getMetaData fills it lazily from the prepare metadata, a query
   * replaces it with its real select columns, and each parameterised execution resets it to null
   * so it is rebuilt.
   */
  private SResultSetMetaData m_metadata = null;
  /**
   * Built on the first getParameterMetaData call and then returned unchanged on later calls.
   */
  private SParameterMetaData m_openParamMetaData = null;

  // The previous execution which as been started and is still open, if needed
  // and the executions haven't yet been consumed by an output consumer.
  private IExecution m_previousExecution = null;

  // scratch variables:
  /**
   * Note: index 1 is the first parameter here. Also, this is still a valid
   * index even if there are no parameter batches. No parameter batches means
   * that the index that will be written on the first call is index 1,
   * significantly simplifying these things.
   */
  private int m_nextParamSetForOutputConsumer = 1;

  /**
   * A public setter fills this slot right before calling a static Setter, so the setter can read a
   * primitive without it being carried in the typed value. Its layout depends on the caller: the
   * value itself for integers, 1 or 0 for booleans, raw IEEE bits for float and double, a SQL type
   * code for setNull and setObject, or the type in the high 32 bits and the scale in the low 32
   * bits for setObject with a scale.
   */
  protected long m_tempPrimitiveStorage;

  // setters:
  private static Setter<BigDecimal, Object> s_bigDecimalSetter = new Setter<BigDecimal, Object>() {
    // Non-stream setters override only doSetNonStream, so Setter.doSet returns null and the
    // parameter is recorded as SET rather than as a stream.
    @Override
    protected void doSetNonStream(SPreparedStatement stmt,
        IJDBCDataSink dataSink, BigDecimal val, Object extra)
        throws SQLException, IncorrectTypeException, ErrorException {
      dataSink.setBigDecimal(val);
    }
  };

  private static Setter<String, Object> s_stringSetter = new Setter<String, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt,
        IJDBCDataSink dataSink, String val, Object extra) throws SQLException,
        IncorrectTypeException, ErrorException {
      // The String goes to the sink unchanged; a null string only gets here after
      // getDataSinkForSet has accepted the parameter as nullable.
      dataSink.setString(val);
    }
  };

  private static Setter<String, Object> s_nStringSetter = new Setter<String, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt,
        IJDBCDataSink dataSink, String val, Object extra) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      // Works like the string setter but uses the sink's national-character path; an
      // UnsupportedException from the sink becomes DRIVER_NOT_CAPABLE in Setter.set.
      dataSink.setNString(val);
    }
  };

  private static Setter<byte[], Object> s_bytesSetter = new Setter<byte[], Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        byte[] val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException {
      // A null array counts as setting to null, so a parameter marked NO_NULLS rejects it before
      // the sink is reached.
      sink.setBytes(val);
    }
  };

  private static Setter<Date, Calendar> s_dateSetter = new Setter<Date, Calendar>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Date val, Calendar extra) throws SQLException, IncorrectTypeException,
        ErrorException {
      // The Calendar arrives as the extra argument. The one-argument setDate passes null and so
      // uses the sink's calendar-free variant, while setDate with a Calendar passes it through.
      if (null == extra) {
        sink.setDate(val);
      } else {
        sink.setDate(val, extra);
      }
    }
  };

  private static Setter<Time, Calendar> s_timeSetter = new Setter<Time, Calendar>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Time val, Calendar extra) throws SQLException, IncorrectTypeException,
        ErrorException {
      // Mirrors the date setter: a null Calendar, which setTime without a calendar supplies,
      // selects the sink's plain setTime.
      if (null == extra) {
        sink.setTime(val);
      } else {
        sink.setTime(val, extra);
      }
    }
  };

  private static Setter<Timestamp, Calendar> s_timestampSetter = new Setter<Timestamp, Calendar>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Timestamp val, Calendar extra) throws SQLException,
        IncorrectTypeException, ErrorException {
      // Same calendar choice as the date and time setters, for timestamps.
      if (null == extra) {
        sink.setTimestamp(val);
      } else {
        sink.setTimestamp(val, extra);
      }
    }
  };

  /**
   * Overrides doSet instead of doSetNonStream so the stream is returned and recorded in
   * m_currentlySetStreams for the single-use checks.
   */
  private static Setter<InputStream, Number> s_asciiStreamSetter = new Setter<InputStream, Number>() {
    @Override
    protected InputStream doSet(SPreparedStatement stmt, IJDBCDataSink sink,
        InputStream val, Number length) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      // The boxed type of the length picks the sink overload. The overload without a length passes
      // null, the int overload boxes an Integer and the long overload boxes a Long; only these
      // three shapes are expected here.
      if (length == null) {
        sink.setAsciiStream(val);
      } else if (length instanceof Integer) {
        sink.setAsciiStream(val, ((Integer) length).intValue());
      } else {
        sink.setAsciiStream(val, ((Long) length).longValue());
      }
      return val;
    }
  };

  private static Setter<InputStream, Number> s_binaryStreamSetter = new Setter<InputStream, Number>() {
    @Override
    protected InputStream doSet(SPreparedStatement stmt, IJDBCDataSink sink,
        InputStream val, Number length) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      // Same length dispatch as the ASCII setter. For example, setBinaryStream(i, s, 10) boxes
      // Integer 10 and calls the int overload, and setBinaryStream(i, s, 10L) boxes Long 10 and
      // calls the long overload.
      if (length == null) {
        sink.setBinaryStream(val);
      } else if (length instanceof Integer) {
        sink.setBinaryStream(val, ((Integer) length).intValue());
      } else {
        sink.setBinaryStream(val, ((Long) length).longValue());
      }
      return val;
    }
  };

  private static Setter<InputStream, Integer> s_unicodeStreamSetter = new Setter<InputStream, Integer>() {
    @Override
    protected InputStream doSet(SPreparedStatement stmt, IJDBCDataSink sink,
        InputStream val, Integer length) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      // Only setUnicodeStream reaches this setter, and it always supplies an int length, so the
      // Integer is unboxed without a null check.
      sink.setUnicodeStream(val, length);
      return val;
    }
  };

  private static Setter<Reader, Number> s_charStreamSetter = new Setter<Reader, Number>() {
    @Override
    protected Reader doSet(SPreparedStatement stmt, IJDBCDataSink sink,
        Reader val, Number length) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      // Same null, Integer or Long dispatch as the byte-stream setters; the returned Reader
      // becomes the tracked stream for this parameter.
      if (length == null) {
        sink.setCharacterStream(val);
      } else if (length instanceof Integer) {
        sink.setCharacterStream(val, ((Integer) length).intValue());
      } else {
        sink.setCharacterStream(val, ((Long) length).longValue());
      }
      return val;
    }
  };

  private static Setter<Reader, Long> s_nCharStreamSetter = new Setter<Reader, Long>() {
    @Override
    protected Reader doSet(SPreparedStatement stmt, IJDBCDataSink sink,
        Reader val, Long length) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // The length is a Long because setNCharacterStream has only a long-length overload; the
      // overload without a length leaves it null.
      if (length == null) {
        sink.setNCharacterStream(val);
      } else {
        sink.setNCharacterStream(val, length);
      }
      return val;
    }
  };

  // Explicitly accept the Ref object type, not just the initial negotiated
  // type passed as the template parameter.
  private static Setter<Ref, Object> s_refSetter = new Setter<Ref, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt,
        IJDBCDataSink dataSink, Ref val, Object extra) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      dataSink.setRef(val);
    }
  };

  // Explicitly accept the RowId object type, not just the initial negotiated
  // type passed as the template parameter.
  private static Setter<RowId, Object> s_rowIdSetter = new Setter<RowId, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt,
        IJDBCDataSink dataSink, RowId val, Object extra) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      dataSink.setRowId(val);
    }
  };

  // Explicitly accept the URL object type, not just the initial negotiated type
  // passed as the template parameter.
  private static Setter<URL, Object> s_urlSetter = new Setter<URL, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt,
        IJDBCDataSink dataSink, URL val, Object extra) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      dataSink.setURL(val);
    }
  };

  // Explicitly accept the SQLXML object type, not just the initial negotiated
  // type passed as the template parameter.
  private static Setter<SQLXML, Object> s_sqlXmlSetter = new Setter<SQLXML, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt,
        IJDBCDataSink dataSink, SQLXML val, Object extra) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      dataSink.setSQLXML(val);
    }
  };

  // Explicitly accept the Array object type, not just the initial negotiated
  // type passed as the template parameter.
  private static Setter<IJDBCArray, Object> s_arraySetter = new Setter<IJDBCArray, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt,
        IJDBCDataSink dataSink, IJDBCArray val, Object extra)
        throws SQLException, IncorrectTypeException, ErrorException,
        UnsupportedException {
      dataSink.setArray(val);
    }
  };

  private static Setter<Object, Long> s_blobSetter = new Setter<Object, Long>() {
    @Override
    protected InputStream doSet(SPreparedStatement stmt, IJDBCDataSink dataSink,
        Object val, Long length) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // Both setBlob overloads share this setter, so it accepts either a Blob or an InputStream. A
      // Blob, or null from either overload, is passed as a Blob and returns null, so it is not
      // tracked as a stream. An InputStream is returned so it is tracked as single-use.
      if (val == null || val instanceof Blob) {
        dataSink.setBlob((Blob) val);
        return null;
      }
      InputStream is = (InputStream) val;
      if (length == null) {
        dataSink.setBlob(is);
      } else {
        dataSink.setBlob(is, length);
      }
      return is;
    }
  };

  private static Setter<Object, Long> s_clobSetter = new Setter<Object, Long>() {
    @Override
    protected Reader doSet(SPreparedStatement stmt, IJDBCDataSink dataSink,
        Object val, Long length) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // A Clob or null goes through setClob(Clob) and is not tracked. A Reader from setClob(int,
      // Reader) or setClob(int, Reader, long) is returned for single-use tracking, and a null
      // length picks the variant without a length.
      if (val == null || val instanceof Clob) {
        dataSink.setClob((Clob) val);
        return null;
      }
      Reader reader = (Reader) val;
      if (length == null) {
        dataSink.setClob(reader);
        return reader;
      } else {
        dataSink.setClob(reader, length);
        return reader;
      }
    }
  };

  private static Setter<Object, Long> s_nClobSetter = new Setter<Object, Long>() {
    @Override
    protected Reader doSet(SPreparedStatement stmt, IJDBCDataSink dataSink,
        Object val, Long length) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // Same split as the CLOB setter: an NClob or null is set directly and not tracked, while a
      // Reader is passed with or without its length and returned as a tracked stream.
      if (val == null || val instanceof NClob) {
        dataSink.setNClob((NClob) val);
        return null;
      }

      Reader reader = (Reader) val;
      if (length == null) {
        dataSink.setNClob(reader);
      } else {
        dataSink.setNClob(reader, length);
      }
      return reader;
    }
  };

  private static Setter<Object, Object> s_nullSetter = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object value, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // setNull stored the SQL type code in the scratch long. The value argument is null, so
      // Setter.set has already checked that the parameter is nullable before this runs.
      sink.setNull((int) stmt.m_tempPrimitiveStorage);
    }
  };

  private static Setter<String, Object> s_nullSetterWithTypename = new Setter<String, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        String val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // The type name travels as the value, and the SQL type code comes from the scratch long set
      // by setNull(int, int, String).
      sink.setNull((int) stmt.m_tempPrimitiveStorage, val);
    }
  };

  private static Setter<Object, Object> s_booleanSetter = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // setBoolean stored 1 for true and 0 for false, so any nonzero value reads back as true.
      sink.setBoolean(0 != stmt.m_tempPrimitiveStorage);
    }
  };

  private static Setter<Object, Object> s_byteSetter = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // setByte widened the byte into the long, so the narrowing cast restores the same value; for
      // example -5 is stored as -5L and comes back as -5.
      sink.setByte((byte) stmt.m_tempPrimitiveStorage);
    }
  };

  private static Setter<Object, Object> s_shortSetter = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // Same round trip as the byte setter, narrowing the stored long back to a short.
      sink.setShort((short) stmt.m_tempPrimitiveStorage);
    }
  };

  private static Setter<Object, Object> s_intSetter = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // The int was sign-extended into the long by setInt, so the cast returns it exactly.
      sink.setInt((int) stmt.m_tempPrimitiveStorage);
    }
  };

  private static Setter<Object, Object> s_longSetter = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // The whole 64-bit slot is the value, so no conversion is needed.
      sink.setLong(stmt.m_tempPrimitiveStorage);
    }
  };

  private static Setter<Object, Object> s_floatSetter = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // setFloat stored Float.floatToRawIntBits(x), sign-extended into the long. Casting back to
      // int recovers the exact 32 bits (-1.0f is 0xBF800000 both ways), and intBitsToFloat
      // rebuilds the float.
      sink.setFloat(Float.intBitsToFloat((int) stmt.m_tempPrimitiveStorage));
    }
  };

  private static Setter<Object, Object> s_doubleSetter = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // setDouble stored the raw 64-bit pattern from doubleToRawLongBits, and longBitsToDouble
      // reverses it exactly.
      sink.setDouble(Double.longBitsToDouble(stmt.m_tempPrimitiveStorage));
    }
  };

  private static Setter<Object, Object> s_objectSetter = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // The sink decides how to map the object's runtime class; a null object is only allowed on a
      // nullable parameter.
      sink.setObject(val);
    }
  };

  private static Setter<Object, Object> s_objectSetterWithType = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // The target SQL type code was put in the scratch long by setObject(int, Object, int).
      sink.setObject(val, (int) stmt.m_tempPrimitiveStorage);
    }
  };

  private static Setter<Object, Object> s_objectSetterWithTypeAndScale = new Setter<Object, Object>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, Object extra) throws SQLException, IncorrectTypeException,
        ErrorException, UnsupportedException {
      // Unpacks the value packed by setObject with a scale. Shifting right by 32 yields the SQL
      // type, and the int cast keeps the low 32 bits as the scale. For type 3 and scale 2 the slot
      // holds 0x0000000300000002, which gives back 3 and 2.
      sink.setObject(val, (int) (stmt.m_tempPrimitiveStorage >> 32),
          (int) stmt.m_tempPrimitiveStorage);
    }
  };

  protected static Setter<Object, SqlTypeWrapper> s_objectSetterWithSQLType = new Setter<Object, SqlTypeWrapper>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, SqlTypeWrapper extra) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      // Unlike most setters, the SQL type travels as a SqlTypeWrapper extra argument rather than
      // through the scratch long. It is protected so subclasses and classes in this package can
      // pass it to Setter.set.
      sink.setObject(val, extra);
    }
  };

  protected static Setter<Object, SqlTypeWrapper> s_objectSetterWithSQLTypeAndScale = new Setter<Object, SqlTypeWrapper>() {
    @Override
    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        Object val, SqlTypeWrapper extra) throws SQLException,
        IncorrectTypeException, ErrorException, UnsupportedException {
      // Takes the type from the extra argument and the scale from the scratch long, so the caller
      // must store the scale there before calling set.
      sink.setObject(val, extra, (int) stmt.m_tempPrimitiveStorage);
    }
  };

  /**
   * Prepares the statement at once and sizes every per-parameter array from the executor's
   * parameter metadata, so the parameter count is fixed for the statement's lifetime. Any failure
   * inside, including a rejected parameter type, closes the DSI objects and is rethrown as a
   * SQLException.
   */
  public SPreparedStatement(String preparedSql, IStatement statement,
      SConnection parentConnection, int resultSetType) throws SQLException {
    super(statement, parentConnection, resultSetType);
    try {
      LogUtilities.logFunctionEntrance(m_logger, preparedSql, statement,
          parentConnection);

      // Rejects a null SQL string before any rewrite or prepare work.
      checkIfNullSQL(preparedSql);

      // The SQL is rewritten through the connection's nativeSQL only when escape processing is on
      // and driver property 10 reads 1; otherwise it is prepared as given.
      if (m_escapeProcessingEnabled
          && 1 == DSIDriverSingleton.getInstance()
              .getProperty(10)
              .getInt()) {
        preparedSql = parentConnection.nativeSQL(preparedSql);
      }
      m_preparedSql = preparedSql;

      // The parameter metadata is read here once after prepare; onNewlyCreatedExecution reads it
      // again for each new execution.
      doPrepare(m_preparedSql, false, false, true);
      List<ParameterMetadata> paramMetas = m_queryExecutor
          .getMetadataForParameters();

      // Interpret the metadata
      m_parameterTypes = new ParameterType[paramMetas.size()];
      m_dataSinks = new IJDBCDataSink[paramMetas.size()];
      m_inputParamStatus = new InputParamStatus[paramMetas.size()];
      m_currentlySetStreams = new Object[paramMetas.size()];
      m_inputParamNullability = new boolean[paramMetas.size()];
      // Every parameter starts UNSET, so executing before all inputs are set fails in
      // ensureAllInputParamsSet.
      Arrays.fill(m_inputParamStatus, InputParamStatus.UNSET);
      // we need to do this before getOrCreateExecution, as it will call back to
      // us to wrap data sinks.
      getOrCreateExecution();

      // Metadata entries are placed by their 1-based parameter number, not their list position;
      // for example, parameter number 3 fills slot 2.
      final boolean isCallableStatement = isCallableStatement();
      for (int paramIdx = 0; paramIdx < paramMetas.size(); ++paramIdx) {
        final ParameterMetadata metadata = paramMetas.get(paramIdx);
        final ParameterType paramType = metadata.getParameterType();
        final int index = metadata.getParameterNumber() - 1;
        m_parameterTypes[index] = paramType;

        // A plain prepared statement accepts only INPUT parameters. Any other type fails
        // construction unless isCallableStatement returns true.
        if (!isCallableStatement && ParameterType.INPUT != paramType) {
          throw ExceptionConverter.getInstance().toSQLException(
              JDBCMessageKey.INVALID_PARAM_INPUT_ONLY, m_warningListener,
              ExceptionType.DATA, String.valueOf(metadata.getParameterNumber()));
        }

        switch (paramType) {
        case INPUT:
        case INPUT_OUTPUT:
          // Any nullability other than NO_NULLS counts as nullable. Output-only slots keep false,
          // but getDataSinkForSet refuses them before nullability is checked.
          m_inputParamNullability[index] = (Nullable.NO_NULLS != metadata
              .getNullable());
          break;
        case UNKNOWN:
          // Thrown inside the try, so the catch below closes the DSI objects and turns it into a
          // SQLException.
          throw new RuntimeException(
              "com.wellerix.dsi.dataengine.utilities.ParameterType.UNKNOWN "
                  + "not supported as a parameter type.");
        default:
          break;
        }
      }
    } catch (Exception e) {
      // A throwing constructor returns no object for the caller to close, so cleanup must happen
      // here before the exception is rethrown.
      closeDSIIObjects(true);
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  /**
   * Returns the live array, indexed by parameter number minus one.
   */
  protected final ParameterType[] getParameterTypes() {
    return m_parameterTypes;
  }

  @Override
  protected void doClose() {
    super.doClose();

    // m_previousExecution is private to this class, so closing it is added after the parent's own
    // cleanup.
    closePreviousExecutionIfNeeded();
  }

  private IJDBCDataSink wrapDataSinkIfNecessary(ISqlDataSink sink,
      ParameterMetadata metadata) throws SQLException {
    try {
      // ConvertingJDBCDataSink decides from the parameter's type metadata whether the raw sink
      // needs a converting wrapper; a type it cannot handle becomes DRIVER_NOT_CAPABLE.
      return ConvertingJDBCDataSink.wrapDataSinkIfNecessary(sink,
          metadata.getTypeMetadata(), getWarningListener());
    } catch (UnsupportedException e) {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.DRIVER_NOT_CAPABLE, getWarningListener(),
          ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }
  }

  @Override
  protected void clearResultsFromPreviousExecution() {
    // Order matters: results are cleared and the open results closed before the execution that
    // produced them is closed. Resetting the consumer index to 1 lets OutputConsumer count the
    // next run's parameter sets from the start.
    clearResults();
    if (m_results != null) {
      m_results.close();
      m_results = null;
    }

    closePreviousExecutionIfNeeded();
    m_nextParamSetForOutputConsumer = 1;
  }

  /**
   * Lazily ensures that an execution has actually been created.
   */
  protected IExecution getOrCreateExecution() throws ErrorException,
      SQLException {
    // Holding m_cancelLock, the same lock used around the cancel flag in executeWithParams, keeps
    // the creation of m_execution from interleaving with code that reads it under that lock. Each
    // newly created execution goes through onNewlyCreatedExecution, which points m_dataSinks at
    // that execution's sinks.
    synchronized (m_cancelLock) {
      if (null == m_execution) {
        m_execution = m_queryExecutor.startNewExecution(null, null);
        assert null != m_execution;
        onNewlyCreatedExecution(m_execution);
      }
      return m_execution;
    }
  }

  @Override
  protected IOutputConsumer getOutputConsumer() {
    // A fresh consumer for each run. Its progress lives in m_nextParamSetForOutputConsumer on the
    // statement, which clearResultsFromPreviousExecution resets.
    return new OutputConsumer();
  }

  protected void onNewlyCreatedExecution(IExecution execution)
      throws SQLException, ErrorException {
    // setup the metadata - in this case, the only things we need from it are
    // the data sinks.
    final List<ParameterMetadata> paramMetas = m_queryExecutor
        .getMetadataForParameters();

    // Rebuilds the sink slot for every input and in/out parameter from the new execution. It
    // indexes by list position, so it expects the metadata list to be ordered by parameter number;
    // output-only slots are left as they are.
    for (int paramIdx = 0; paramIdx < paramMetas.size(); ++paramIdx) {
      final ParameterMetadata metadata = paramMetas.get(paramIdx);
      final ParameterType paramType = metadata.getParameterType();

      switch (paramType) {
      case INPUT:
      case INPUT_OUTPUT:
        m_dataSinks[paramIdx] = wrapDataSinkIfNecessary(
            execution.getSqlDataSink(paramIdx), metadata);
        break;
      default:
        break;
      }
    }
  }

  protected final boolean hasParameterBatch() {
    // True once addBatch has succeeded at least once since the last batch clear. OutputConsumer
    // uses it to tell a single run from a run of several parameter sets.
    return m_numParameterBatches > 0;
  }

  protected final int numBatchesCurrentlyAdded() {
    return m_numParameterBatches;
  }

  protected final String getPreparedSql() {
    return m_preparedSql;
  }

  protected boolean isCallableStatement() {
    // Returning true lets the constructor accept parameters other than INPUT; this class returns
    // false.
    return false;
  }

  protected void closePreviousExecutionIfNeeded() {
    // The field is nulled after closing, so the later calls from close and from the next execution
    // do not close it twice.
    if (m_previousExecution != null) {
      m_previousExecution.close();
      m_previousExecution = null;
    }
  }

  /**
   * Produces the result set metadata object for the given list of columns to
   * return.
   */
  protected SResultSetMetaData createResultSetMetaData(
      List<? extends IColumn> metadata) throws SQLException {
    // Used both for prepare-time metadata in getMetaData and for the select columns of an executed
    // query.
    LogUtilities.logFunctionEntrance(getLogger(), metadata);
    assert null != metadata;
    return new SResultSetMetaData(metadata, getLogger(), getWarningListener());
  }

  /**
   * Creates and returns the parameter metadata for this prepared statement.
   * 
   * It is only valid to call if we're still open.
   */
  protected SParameterMetaData createParameterMetadata() throws SQLException {
    LogUtilities.logFunctionEntrance(getLogger());
    checkIfOpen();
    try {
      // The executor's list is copied into a new ArrayList before it is wrapped, so the metadata
      // object does not share the executor's list.
      return new SParameterMetaData(new ArrayList<ParameterMetadata>(
          m_queryExecutor.getMetadataForParameters()), getLogger(),
          getWarningListener());
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          getWarningListener(), getLogger());
    }
  }

  @Override
  public synchronized ResultSet executeQuery() throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger);
    try {
      // The finally marks stream parameters as consumed and clears the used-stream set even when
      // execution throws.
      doExecuteQueryOrUpdate(true);
    } finally {
      onExecutionComplete(false);
    }

    try {
      // The result is recorded with addResultPair before the error check, so even an error result
      // becomes part of the statement's result list. A successful result's select columns replace
      // the cached metadata, which executeWithParams had reset to null.
      ExecutionResult result = checkAndMoveToNextResult(m_preparedSql,
          GetThrowConditionForAfterExecute(getStateMachineMode(), true));
      addResultPair(result);

      if (ExecutionResultType.ERROR_RESULT_SET == result.getType()) {
        throw ((IErrorResult) result.getResult()).getError();
      }

      setResultSetMetadata(createResultSetMetaData(((IResultSet) result
          .getResult()).getSelectColumns()));
      ResultSet resultSet = createResultSet(result);
      addResultSet(resultSet);
      return resultSet;
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener);
    }
  }

  @Override
  public ResultSet executeQuery(String sql) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, sql);
    try {
      // Every SQL-taking overload of execute, executeQuery, executeUpdate and addBatch fails the
      // same way. The open check runs first, so a closed statement reports that failure instead of
      // INVALID_STMT_ACTION.
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized int executeUpdate() throws SQLException {
    long result;

    try {
      // executeAnyUpdate does not call onExecutionComplete itself, so this finally consumes the
      // streams exactly as executeQuery does.
      result = executeAnyUpdate();
    } finally {
      // No internal batch for self-managed batches.
      onExecutionComplete(false);
    }

    // Negative counts and counts that do not fit an int become SUCCESS_NO_INFO; for example
    // 3,000,000,000 rows returns SUCCESS_NO_INFO instead of a wrapped negative number.
    if (result < 0 || result > Integer.MAX_VALUE) {
      // out of bounds
      return Statement.SUCCESS_NO_INFO;
    }

    return (int) result;
  }

  protected final long getStateMachineMode() {
    try {
      // Reads driver property 36 as a long; it feeds the throw conditions used before and after
      // execution. A failure to read it escapes as an unchecked RuntimeException.
      return DSIDriverSingleton
          .getInstance()
          .getProperty(36)
          .getLong();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected final void doExecute(BaseStatement.BaseThrowCondition throwCond)
      throws SQLException {
    // Runs inside a CancelableFunction that first checks the statement is open; it handles only
    // single-parameter-set runs.
    new CancelableFunction() {
      @Override
      protected void doExecute() throws ErrorException, SQLException {
        // executeWithParams calls addBatch on the same execution, so any pending batch entries
        // would run along with the current parameters; executeBatch must empty the batch first.
        if (m_numParameterBatches > 0) {
          throw ExceptionConverter.getInstance().toSQLException(
              JDBCMessageKey.BATCH_NOT_EMPTY, m_warningListener,
              ExceptionType.NON_TRANSIENT);
        }

        // batched execution is handled through executePreparedAnyBatch. At this
        // point, we know that we have just one parameter set to process.
        ensureAllInputParamsSet();
        try {
          // The duplicate check adds the streams to the used-stream set, which onExecutionComplete
          // clears after the run.
          ensureNoDuplicateStreamsInCurrParams();
        } catch (InputOutputException e) {
          throw ExceptionConverter.getInstance().toSQLException(e,
              m_warningListener);
        }
        // this is now a new batch - the previous one has been consumed.
        clearResultsFromPreviousExecution();
        getParentConnection().beginTransaction();
        // m_generatedParams comes from the parent class and goes unchanged to execute.
        executeWithParams(m_generatedParams, throwCond);
      }

      @Override
      protected boolean shouldCheckIfOpen() {
        return true;
      }
    }.execute();
  }

  protected final void doExecuteQueryOrUpdate(boolean queryOnly)
      throws SQLException {
    // queryOnly picks the throw condition checked before execution, derived from the state-machine
    // mode.
    doExecute(GetThrowConditionForAfterPrepare(getStateMachineMode(), queryOnly));
  }

  protected long executeAnyUpdate() throws SQLException {
    // Shared by executeUpdate and subclasses. It does not call onExecutionComplete, so callers
    // must do so, as executeUpdate does in its finally.
    LogUtilities.logFunctionEntrance(m_logger);
    long result = 0;

    doExecuteQueryOrUpdate(false);

    try {
      ExecutionResult executionResult = checkAndMoveToNextResult(
          m_preparedSql,
          GetThrowConditionForAfterExecute(getStateMachineMode(), false));
      addResultPair(executionResult);

      // An error row count is recorded first and then rethrown as its stored error.
      if (ExecutionResultType.ERROR_ROW_COUNT == executionResult.getType()) {
        throw ((IErrorResult) executionResult.getResult()).getError();
      }

      // A result without a row count is reported as 0.
      IRowCountResult rowCount = (IRowCountResult) executionResult.getResult();
      if (rowCount.hasRowCount()) {
        result = rowCount.getRowCount();
      }
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener);
    }

    return result;
  }

  /**
   * Starts execution, with parameters.
   */
  protected void executeWithParams(ParameterGeneratedValues params,
      BaseStatement.BaseThrowCondition check) throws SQLException {
    try {
      // The precondition check runs before the cancel check, and both run before anything is sent.
      checkCondition(m_preparedSql, check);
      m_warningListener.setCurrentFunction(FunctionID.STATEMENT_EXECUTE);

      // The cancel flag is read under m_cancelLock, so a cancellation that finished before this
      // point stops the run.
      synchronized (m_cancelLock) {
        if (m_isCanceled) {
          throw ExceptionConverter.getInstance().toSQLException(
              JDBCMessageKey.OPERATION_CANCELED, m_warningListener,
              ExceptionType.TRANSIENT);
        }
      }

      // The current parameter set is added as the only batch entry, so execute sees exactly one
      // set; this is why doExecute rejects a non-empty batch.
      m_execution.addBatch();
      m_results = m_execution.execute(params, getOutputConsumer());

      // The used execution is parked in m_previousExecution instead of being closed;
      // closePreviousExecutionIfNeeded closes it at the next execution or when the statement
      // closes. The fresh execution created next supplies new sinks for later setter calls.
      m_previousExecution = m_execution;
      m_execution = null;
      getOrCreateExecution(); // We have to make a new execution.
      // The cached metadata is dropped so it is rebuilt from the new results or from the prepare
      // metadata.
      setResultSetMetadata(null);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener);
    }
  }

  protected final boolean isValidParameterIndex(int parameterIndex) {
    // Parameter indexes are 1-based: with three parameters, 1 to 3 are valid and 0 or 4 are not.
    return parameterIndex >= 1 && parameterIndex <= m_parameterTypes.length;
  }

  protected final void throwInvalidParameterIndexException(int parameterIndex)
      throws SQLException {
    throw ExceptionConverter.getInstance().toSQLException(
        JDBCMessageKey.INVALID_PARAM_INDEX, m_warningListener,
        ExceptionType.DEFAULT, String.valueOf(parameterIndex));
  }

  protected final boolean isInputParameter(int parameterIndex)
      throws SQLException {
    if (!isValidParameterIndex(parameterIndex)) {
      throwInvalidParameterIndexException(parameterIndex);
    }

    // INPUT_OUTPUT counts as input, so the in/out parameters that callable statements allow can be
    // set.
    return m_parameterTypes[parameterIndex - 1] == ParameterType.INPUT
        || m_parameterTypes[parameterIndex - 1] == ParameterType.INPUT_OUTPUT;
  }

  protected final boolean isOutputParameter(int parameterIndex)
      throws SQLException {
    if (!isValidParameterIndex(parameterIndex)) {
      throwInvalidParameterIndexException(parameterIndex);
    }

    // Anything but INPUT counts as output, so an INPUT_OUTPUT parameter is both input and output.
    return m_parameterTypes[parameterIndex - 1] != ParameterType.INPUT;
  }

  protected IJDBCDataSink getDataSinkForSet(int parameterIndex,
      boolean isSettingToNull) throws SQLException {
    // A valid index that is not an input gets the same INVALID_PARAM_INDEX error as an
    // out-of-range one. Setting null on a parameter marked NO_NULLS fails here, before the sink is
    // touched.
    if (!isInputParameter(parameterIndex)) {
      throwInvalidParameterIndexException(parameterIndex);
    } else if (isSettingToNull && !m_inputParamNullability[parameterIndex - 1]) {
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.PARAM_NOT_NULLABLE, m_warningListener,
          ExceptionType.NON_TRANSIENT, String.valueOf(parameterIndex));
    }

    assert null != m_dataSinks[parameterIndex - 1];
    return m_dataSinks[parameterIndex - 1];
  }

  protected final SQLException getInvalidTypeForSetException(int parameterIndex) {
    // Built but not thrown, so Setter.set can throw it from its catch block;
    // getUnsupportedException below works the same way.
    return ExceptionConverter.getInstance().toSQLException(
        JDBCMessageKey.INVALID_PARAM_SET_TYPE, m_warningListener,
        ExceptionType.DATA, String.valueOf(parameterIndex));
  }

  protected final SQLException getUnsupportedException() {
    return ExceptionConverter.getInstance().toSQLException(
        JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener,
        ExceptionType.FEATURE_NOT_IMPLEMENTED);
  }

  @Override
  public synchronized void setNull(int parameterIndex, int sqlType)
      throws SQLException {
    LogUtilities.logFunctionEntranceTwoLong(m_logger, parameterIndex, sqlType);
    // The SQL type code goes in the scratch long because the value argument must stay null for the
    // nullability check to run.
    m_tempPrimitiveStorage = sqlType;
    s_nullSetter.set(this, parameterIndex, null);
  }

  @Override
  public synchronized void setBoolean(int parameterIndex, boolean x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // Stores the boolean as 1 or 0. The boxed x passed as the value is never null, so no
    // nullability check happens.
    m_tempPrimitiveStorage = x ? 1 : 0;
    s_booleanSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setByte(int parameterIndex, byte x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    m_tempPrimitiveStorage = x;
    s_byteSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setShort(int parameterIndex, short x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    m_tempPrimitiveStorage = x;
    s_shortSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setInt(int parameterIndex, int x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    m_tempPrimitiveStorage = x;
    s_intSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setLong(int parameterIndex, long x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    m_tempPrimitiveStorage = x;
    s_longSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setFloat(int parameterIndex, float x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // Stores the raw float bits rather than a converted number, so the setter gets the float back
    // bit for bit.
    m_tempPrimitiveStorage = Float.floatToRawIntBits(x);
    s_floatSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setDouble(int parameterIndex, double x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // Stores the raw 64-bit pattern, which the double setter turns back into the same double.
    m_tempPrimitiveStorage = Double.doubleToRawLongBits(x);
    s_doubleSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setBigDecimal(int parameterIndex, BigDecimal x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_bigDecimalSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setString(int parameterIndex, String x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_stringSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setBytes(int parameterIndex, byte[] x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_bytesSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setDate(int parameterIndex, Date x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_dateSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setTime(int parameterIndex, Time x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_timeSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setTimestamp(int parameterIndex, Timestamp x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_timestampSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setAsciiStream(int parameterIndex, InputStream x,
      int length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_asciiStreamSetter.set(this, parameterIndex, x, length);
  }

  @Override
  public synchronized void setUnicodeStream(int parameterIndex, InputStream x,
      int length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_unicodeStreamSetter.set(this, parameterIndex, x, length);
  }

  @Override
  public synchronized void setBinaryStream(int parameterIndex, InputStream x,
      int length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_binaryStreamSetter.set(this, parameterIndex, x, length);
  }

  @Override
  public synchronized void clearParameters() throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger);
    try {
      checkIfOpen();
      // only needs to clear the currently set ones; we don't touch the batch!
      m_execution.clearParameters();
      // With every status back to UNSET, the next execute or addBatch needs every input set again.
      // Batch entries already added and the batch count are not affected.
      Arrays.fill(m_inputParamStatus, InputParamStatus.UNSET);

      // Clearing the current streams keeps them out of the next duplicate check.
      Arrays.fill(m_currentlySetStreams, null);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized void setObject(int parameterIndex, Object x,
      int targetSqlType) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // The target type reaches the sink through the scratch long.
    m_tempPrimitiveStorage = targetSqlType;
    s_objectSetterWithType.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setObject(int parameterIndex, Object x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_objectSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized boolean execute() throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger);
    ExecutionResult firstResult;

    try {
      // Passes BaseThrowCondition.None, unlike executeQuery and executeUpdate, which derive a
      // condition from the state-machine mode.
      doExecute(BaseStatement.BaseThrowCondition.None);
    } finally {
      onExecutionComplete(false);
    }

    // A null first result means the run produced nothing, which is reported as false.
    firstResult = getNextResult();
    if (null == firstResult) {
      // no results, so there's no result set to return.
      return false;
    }

    addResultPair(firstResult);

    // The earlier results were cleared before execution, so the pair just added is at index 0.
    BaseStatement.BaseResultContext firstResultContext = getResultsets().get(0);

    // Error results of either kind are rethrown as their stored error.
    if (ExecutionResultType.ERROR_RESULT_SET == firstResultContext
        .getResultType()
        || ExecutionResultType.ERROR_ROW_COUNT == firstResultContext
            .getResultType()) {
      throw ExceptionConverter.getInstance().toSQLException(
          ((IErrorResult) firstResultContext.getResult()).getError(),
          m_warningListener, m_logger);
    }

    // Only a RESULT_SET gives true, and its select columns also become the cached metadata.
    final boolean firstResultIsResultSet = ExecutionResultType.RESULT_SET == firstResultContext
        .getResultType();

    if (firstResultIsResultSet) {
      try {
        setResultSetMetadata(createResultSetMetaData(((IResultSet) firstResult
            .getResult()).getSelectColumns()));
      } catch (Exception e) {
        throw ExceptionConverter.getInstance().toSQLException(e,
            m_warningListener, m_logger);
      }
    }

    return firstResultIsResultSet;
  }

  protected void setResultSetMetadata(SResultSetMetaData metadata) {
    m_metadata = metadata;
  }

  @Override
  public synchronized boolean execute(String sql) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, sql);
    try {
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized boolean execute(String sql, int autoGeneratedKeys)
      throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, sql, autoGeneratedKeys);
    try {
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized boolean execute(String sql, int[] columnIndexes)
      throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, sql, columnIndexes);
    try {
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized boolean execute(String sql, String[] columnNames)
      throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, sql, columnNames);
    try {
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized int[] executeBatch() throws SQLException,
      BatchUpdateException {
    int[] result = null;

    try {
      // executePreparedAnyBatch clears the batch and the used-stream set in its finally, so a
      // failed executeBatch leaves no batch entries behind.
      BatchExecResult execResult = executePreparedAnyBatch();

      switch (execResult) {
      // With no batch entries on a statement that has parameters, nothing runs and an empty count
      // array is returned.
      case BATCH_EXEC_NO_BATCHES:
        result = new int[0];
        break;
      case BATCH_EXEC_SUCCEEDED:
        // processBatchResults turns each batch entry's outcome into one count, treating the run as
        // a multi-parameter-set batch with no extra result contexts.
        result = processBatchResults(
            getResultsIterator(),
            Collections.<BaseStatement.BaseResultContext> emptyList(),
            BaseStatement.BaseBatchType.MULTI_PARAM_SET);
        break;
      default:
        throw new RuntimeException("Invalid enum value: " + execResult.name());
      }
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }

    return result;
  }

  protected void ensureAllInputParamsSet() throws SQLException {
    try {
      // Only input and in/out parameters are checked; output-only slots are skipped whatever their
      // status. The first unset input stops the check with INVALID_NUMBER_PARAMS.
      for (int i = 0; i < m_parameterTypes.length; i++) {
        switch (m_parameterTypes[i]) {
        case INPUT:
        case INPUT_OUTPUT:
          switch (m_inputParamStatus[i]) {
          case UNSET:
            // Missing parameters throw an error immediately
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_NUMBER_PARAMS, m_warningListener,
                ExceptionType.NON_TRANSIENT);
          case SET_AS_STREAM_AND_EXECUTED:
            // Streams are single-use; if we were done with it, we error out.
            throw new InputOutputException(1, JDBCMessageKey.STREAM_REUSED
                .name());
          default:
            break;
          }
          break;
        default:
          continue;
        }
      }
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  protected void ensureNoDuplicateStreamsInCurrParams()
      throws InputOutputException {
    // The set is backed by an IdentityHashMap, so two distinct stream objects count as different
    // even when equal. It lasts across addBatch calls until onExecutionComplete, so a stream used
    // in one batch entry cannot appear in another entry of the same run.
    for (int i = 0; i < m_currentlySetStreams.length; ++i) {
      if (null != m_currentlySetStreams[i]) {
        // Note: Set.add returns false if the object is not added because of
        // a duplicate key.
        if (!m_streamsUsedInCurrentExecution.add(m_currentlySetStreams[i])) {
          // Only entries before i were added by this call, so removing slots 0 to i-1 restores the
          // set. For example, with one stream at slots 0 and 2 and another at slot 1, adding slot
          // 2 fails and slots 0 and 1 are removed.
          backOutStreamsWhichWereNotActuallyConsumed(i - 1);
          throw new InputOutputException(1, JDBCMessageKey.STREAM_REUSED.name());
        }
      }
    }
  }

  /**
   * Removes the streams of the parameters up to and including endIndexInclusive
   * (0-based) from the streams considered used.
   */
  private void backOutStreamsWhichWereNotActuallyConsumed(int endIndexInclusive) {
    for (int i = 0; i <= endIndexInclusive; ++i) {
      // Null slots are skipped because non-stream parameters leave them null.
      if (null != m_currentlySetStreams[i]) {
        m_streamsUsedInCurrentExecution.remove(m_currentlySetStreams[i]);
      }
    }
  }

  private void backOutStreamsWhichWereNotActuallyConsumed() {
    // Backs out every current stream, for when the whole set was added but the batch entry was
    // then rejected.
    backOutStreamsWhichWereNotActuallyConsumed(m_currentlySetStreams.length - 1);
  }

  protected void onExecutionComplete(boolean isBatch) {
    // we only call onParametersConsumed for non-batched executions - for
    // batches, addBatch has already marked the parameters as consumed.
    if (!isBatch) {
      onParametersConsumed();
    }
    // The used-stream set is cleared after every run, batched or not. Streams already sent stay
    // blocked through their SET_AS_STREAM_AND_EXECUTED status instead.
    m_streamsUsedInCurrentExecution.clear();
  }

  protected void onParameterSet(int index1Based, Object newStreamValue) {
    // A null stream argument means a plain value, giving SET; otherwise the status is
    // SET_AS_STREAM and the stream is recorded. Setting a parameter again overwrites both, which
    // is how a consumed stream parameter becomes usable again.
    m_inputParamStatus[index1Based - 1] = (null == newStreamValue) ? InputParamStatus.SET
        : InputParamStatus.SET_AS_STREAM;
    m_currentlySetStreams[index1Based - 1] = newStreamValue;
  }

  /**
   * Called when parameters are consumed.
   */
  protected void onParametersConsumed() {
    // Non-stream values stay SET, so they carry over to the next execution or batch entry without
    // being set again.
    for (int i = 0; i < m_parameterTypes.length; i++) {
      switch (m_parameterTypes[i]) {
      case INPUT:
      case INPUT_OUTPUT:
        // If this is a stream parameter and we have submitted the request,
        // it is no longer valid to attempt to use it again.
        if (m_inputParamStatus[i] == InputParamStatus.SET_AS_STREAM) {
          m_inputParamStatus[i] = InputParamStatus.SET_AS_STREAM_AND_EXECUTED;
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Executes the current SQL using the current set of parameter batches.
   */
  protected BatchExecResult executePreparedAnyBatch() throws SQLException,
      BatchUpdateException {
    try {
      // A one-element array lets the anonymous CancelableFunction hand its result back, because it
      // cannot assign a local variable of the enclosing method.
      final BatchExecResult[] results = new BatchExecResult[1];

      new CancelableFunction() {
        @Override
        protected void doExecute() throws ErrorException, SQLException {
          // The previous results and the previous execution are released before starting, and the
          // consumer index returns to 1.
          clearResultsFromPreviousExecution();
          m_warningListener.clearAndSetFunction(FunctionID.STATEMENT_EXECUTE);

          getParentConnection().beginTransaction();

          // This shortcut applies only when the statement has parameters. A statement without
          // parameters and with no batch entries still runs once below.
          if (m_numParameterBatches == 0
              && 0 < m_queryExecutor.getNumParams()) {
            // No batches were added: report a single empty row count.
            addResultPair(new ExecutionResult(new DSISimpleRowCountResult(0)));
            results[0] = BatchExecResult.BATCH_EXEC_NO_BATCHES;
          } else {
            // checking here allows us to, while canceled, kill the batch before
            // it executes.
            if (isCanceled()) {
              throw ExceptionConverter.getInstance().toSQLException(
                  JDBCMessageKey.OPERATION_CANCELED, m_warningListener,
                  ExceptionType.TRANSIENT);
            }

            // Runs every batch entry collected by addBatch; the parameters come from those
            // entries, so none are passed here.
            m_results = m_execution.execute(null, getOutputConsumer());

            // Same hand-over as in executeWithParams: the used execution is parked and a fresh one
            // supplies new sinks.
            m_previousExecution = m_execution;
            m_execution = null;
            getOrCreateExecution(); // We have to make a new execution.

            results[0] = BatchExecResult.BATCH_EXEC_SUCCEEDED;
          }
        }
      }.execute();

      assert null != results[0];
      return results[0];
    } finally {
      // Runs on success and failure alike, so the used-stream set and the batch count are reset
      // after every executeBatch attempt.
      onExecutionComplete(true);
      doClearBatch();
    }
  }

  @Override
  public synchronized void addBatch() throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger);
    try {
      // Checks run before anything is queued: every input must be set, and no stream may repeat
      // within this entry or in earlier entries of the pending batch.
      checkIfOpen();
      ensureAllInputParamsSet();
      ensureNoDuplicateStreamsInCurrParams();
      try {
        m_execution.addBatch();
      } catch (Exception e) {
        // The duplicate check had added these streams to the used set, so they are removed when
        // the execution refuses the entry.
        backOutStreamsWhichWereNotActuallyConsumed();
        // Don't increment m_numParameterBatches; we'll try again if the
        // exception is recoverable!
        throw e;
      }
      // Consuming marks stream parameters as sent, so the next addBatch fails with STREAM_REUSED
      // unless those streams are set again; plain values carry over to the next entry.
      onParametersConsumed();
      ++m_numParameterBatches;
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  private void doClearBatch() throws SQLException {
    try {
      // The counter is reset only after the execution's clearBatch succeeds, so on failure it
      // keeps its previous value.
      m_execution.clearBatch();
      m_numParameterBatches = 0;
    } catch (ErrorException e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized void clearBatch() throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger);
    // On a closed statement, clearBatch fails before touching the execution.
    checkIfOpen();
    doClearBatch();
  }

  @Override
  public synchronized void setCharacterStream(int parameterIndex,
      Reader reader, int length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_charStreamSetter.set(this, parameterIndex, reader, length);
  }

  @Override
  public synchronized void setRef(int parameterIndex, Ref x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_refSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setBlob(int parameterIndex, Blob x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_blobSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setClob(int parameterIndex, Clob x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_clobSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setArray(int parameterIndex, Array x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // The Array must be an IJDBCArray, because it is cast before the setter runs.
    s_arraySetter.set(this, parameterIndex, (IJDBCArray) x);
  }

  @Override
  public synchronized int executeUpdate(String sql) throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, sql);
    try {
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized int executeUpdate(String sql, int autoGeneratedKeys)
      throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, sql, autoGeneratedKeys);
    try {
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized int executeUpdate(String sql, int[] columnIndexes)
      throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, sql, columnIndexes);
    try {
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized int executeUpdate(String sql, String[] columnNames)
      throws SQLException {
    LogUtilities.logFunctionEntrance(m_logger, sql, columnNames);
    try {
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  @Override
  public synchronized ResultSetMetaData getMetaData() throws SQLException {
    // Metadata is computed lazily from the prepare-time columns. When the executor has none, null
    // is returned and nothing is cached, so later calls ask again; after a query runs, the cached
    // value comes from its actual select columns instead.
    if (m_metadata == null) {
      try {
        List<? extends IColumn> metadataList = m_queryExecutor.getPrepareMetadata();
        if (metadataList == null) {
          return null;
        }
        m_metadata = createResultSetMetaData(metadataList);
      } catch (ErrorException e) {
        throw ExceptionConverter.getInstance().toSQLException(e,
            m_warningListener, m_logger);
      }
    }
    return m_metadata;
  }

  @Override
  public synchronized void setDate(int parameterIndex, Date x, Calendar cal)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_dateSetter.set(this, parameterIndex, x, cal);
  }

  @Override
  public synchronized void setTime(int parameterIndex, Time x, Calendar cal)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_timeSetter.set(this, parameterIndex, x, cal);
  }

  @Override
  public synchronized void setTimestamp(int parameterIndex, Timestamp x,
      Calendar cal) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_timestampSetter.set(this, parameterIndex, x, cal);
  }

  @Override
  public synchronized void setNull(int parameterIndex, int sqlType,
      String typeName) throws SQLException {
    LogUtilities.logFunctionEntranceTwoLongOneObj(m_logger, parameterIndex,
        sqlType, typeName);
    // The SQL type goes in the scratch long and the type name is passed as the value, both read by
    // s_nullSetterWithTypename.
    m_tempPrimitiveStorage = sqlType;
    s_nullSetterWithTypename.set(this, parameterIndex, typeName);
  }

  @Override
  public synchronized void setURL(int parameterIndex, URL x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_urlSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized ParameterMetaData getParameterMetaData()
      throws SQLException {
    // Created once per statement; createParameterMetadata throws if the statement is closed.
    if (null == m_openParamMetaData) {
      m_openParamMetaData = createParameterMetadata();
      assert null != m_openParamMetaData;
    }
    return m_openParamMetaData;
  }

  @Override
  public synchronized void setRowId(int parameterIndex, RowId x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_rowIdSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setNString(int parameterIndex, String value)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_nStringSetter.set(this, parameterIndex, value);
  }

  @Override
  public synchronized void setNCharacterStream(int parameterIndex,
      Reader value, long length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // The length is boxed to a Long, which matches the setter's Long type; the overload without a
    // length passes null instead.
    s_nCharStreamSetter.set(this, parameterIndex, value, length);
  }

  @Override
  public synchronized void setNClob(int parameterIndex, NClob value)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_nClobSetter.set(this, parameterIndex, value);
  }

  @Override
  public synchronized void setClob(int parameterIndex, Reader reader,
      long length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // Passing a Reader sends the CLOB setter down its stream branch, so the reader is tracked as
    // single-use.
    s_clobSetter.set(this, parameterIndex, reader, length);
  }

  @Override
  public synchronized void setBlob(int parameterIndex, InputStream inputStream,
      long length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // An InputStream takes the BLOB setter's stream branch; a null stream is handled as a null
    // Blob and is not tracked.
    s_blobSetter.set(this, parameterIndex, inputStream, length);
  }

  @Override
  public synchronized void setNClob(int parameterIndex, Reader reader,
      long length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_nClobSetter.set(this, parameterIndex, reader, length);
  }

  @Override
  public synchronized void setSQLXML(int parameterIndex, SQLXML xmlObject)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_sqlXmlSetter.set(this, parameterIndex, xmlObject);
  }

  @Override
  public synchronized void setObject(int parameterIndex, Object x,
      int targetSqlType, int scaleOrLength) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // Packs two ints into one long, with the type in the high 32 bits and the scale in the low 32.
    // The mask stops a negative scale from sign-extending over the type: type 3 with scale -1
    // becomes 0x00000003FFFFFFFF rather than all ones, and unpacks back to 3 and -1.
    m_tempPrimitiveStorage = (long) targetSqlType << 32
        | ((long) scaleOrLength & 0xFFFFFFFFL);
    s_objectSetterWithTypeAndScale.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setAsciiStream(int parameterIndex, InputStream x,
      long length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // The long length boxes to a Long and reaches the sink's long overload.
    s_asciiStreamSetter.set(this, parameterIndex, x, length);
  }

  @Override
  public synchronized void setBinaryStream(int parameterIndex, InputStream x,
      long length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_binaryStreamSetter.set(this, parameterIndex, x, length);
  }

  @Override
  public synchronized void setCharacterStream(int parameterIndex, Reader reader,
      long length) throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_charStreamSetter.set(this, parameterIndex, reader, length);
  }

  @Override
  public synchronized void setAsciiStream(int parameterIndex, InputStream x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    // No length is given, so the setter receives null and uses the sink call without a length.
    s_asciiStreamSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setBinaryStream(int parameterIndex, InputStream x)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_binaryStreamSetter.set(this, parameterIndex, x);
  }

  @Override
  public synchronized void setCharacterStream(int parameterIndex, Reader reader)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_charStreamSetter.set(this, parameterIndex, reader);
  }

  @Override
  public synchronized void setNCharacterStream(int parameterIndex, Reader value)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_nCharStreamSetter.set(this, parameterIndex, value);
  }

  @Override
  public synchronized void setClob(int parameterIndex, Reader reader)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_clobSetter.set(this, parameterIndex, reader);
  }

  @Override
  public synchronized void setBlob(int parameterIndex, InputStream inputStream)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_blobSetter.set(this, parameterIndex, inputStream);
  }

  @Override
  public synchronized void setNClob(int parameterIndex, Reader reader)
      throws SQLException {
    LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
    s_nClobSetter.set(this, parameterIndex, reader);
  }

  @Override
  public synchronized void addBatch(String query) throws SQLException {
    try {
      // Here the log call is inside the try, so its failure is converted like the
      // INVALID_STMT_ACTION error.
      LogUtilities.logFunctionEntrance(m_logger, query);
      checkIfOpen();
      // Not a valid action on a prepared statement.
      throw ExceptionConverter.getInstance().toSQLException(
          JDBCMessageKey.INVALID_STMT_ACTION, m_warningListener,
          ExceptionType.NON_TRANSIENT);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e,
          m_warningListener, m_logger);
    }
  }

  /**
   * Result of executePreparedAnyBatch: SUCCEEDED when the execution ran, NO_BATCHES when a
   * statement with parameters had no batch entries and only a zero row count was recorded.
   */
  public static enum BatchExecResult {
    BATCH_EXEC_SUCCEEDED,
    BATCH_EXEC_NO_BATCHES,
  }

  /**
   * UNSET until set; SET for a plain value; SET_AS_STREAM for a stream not yet sent;
   * SET_AS_STREAM_AND_EXECUTED once it has been sent, which blocks reuse.
   */
  protected enum InputParamStatus {
    UNSET, SET, SET_AS_STREAM, SET_AS_STREAM_AND_EXECUTED
  }

  /**
   * Encapsulates the minimal amount of code needed to correctly set a
   * parameter. Rather than performing logic inside the functions above, we pass
   * everything into this class so that the boilerplate can go into one place.
   */
  public static abstract class Setter<T, S> {
    protected Setter() {
    }

    /**
     * Form for calls without an extra value. The extra is null, which selects the path without a
     * length or calendar.
     */
    public final void set(SPreparedStatement stmt, int index, T val)
        throws SQLException {
      set(stmt, index, val, null);
    }

    public final void set(SPreparedStatement stmt, int index, T val, S extra)
        throws SQLException {
      // The open check comes first, so a closed statement fails before the index and nullability
      // checks.
      stmt.checkIfOpen();
      // Nullness comes from val alone. Setters that carry their value in m_tempPrimitiveStorage
      // pass it boxed here, so they are never taken for a null.
      final boolean isOfNullType = (null == val);
      // Java evaluates doSet before calling onParameterSet, so a setter that throws leaves the
      // parameter's previous status and stream untouched.
      try {
        // Records the parameter as set, remembering the stream doSet returns.
        stmt.onParameterSet(index,
            doSet(stmt, stmt.getDataSinkForSet(index, isOfNullType), val, extra));
      } catch (IncorrectTypeException e) {
        // A type mismatch reported by the sink becomes INVALID_PARAM_SET_TYPE naming the parameter
        // index.
        throw stmt.getInvalidTypeForSetException(index);
      } catch (UnsupportedException e) {
        // An unsupported sink operation becomes DRIVER_NOT_CAPABLE.
        throw stmt.getUnsupportedException();
      } catch (Exception e) {
        throw ExceptionConverter.getInstance().toSQLException(e,
            stmt.m_warningListener, stmt.m_logger);
      }
    }

    /**
     * Returns the object if value is a stream, null otherwise.
     */
    protected Closeable doSet(SPreparedStatement stmt, IJDBCDataSink sink,
        T value, S extra) throws SQLException, IncorrectTypeException,
        UnsupportedException, ErrorException {
      // Default path for non-stream setters: the null return tells onParameterSet the value is not
      // a stream.
      doSetNonStream(stmt, sink, value, extra);
      return null;
    }

    protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
        T value, S extra) throws SQLException, IncorrectTypeException,
        UnsupportedException, ErrorException {
      // Each concrete setter overrides either this or doSet; reaching this line means neither was
      // overridden.
      throw new RuntimeException("Not overriden!");
    }
  }

  /**
   * Tracks how far the engine has reported through the parameter sets by advancing the statement's
   * m_nextParamSetForOutputConsumer; success, failure and not-executed are all handled alike.
   */
  protected class OutputConsumer implements IOutputConsumer {
    /**
     * There are requests which can cause this to throw an ErrorException at
     * this point; this is generally considered acceptable - it will cause an
     * exception to be thrown to user code, so as long as its actually returned
     * as a SQLException, we're fine.
     */
    @Override
    public void notifyParameterSetSucceeded() throws ErrorException {
      LogUtilities.logFunctionEntrance(m_logger);
      checkNotDone();
      onParameterSetReported();
    }

    @Override
    public void notifyParameterSetFailed() throws ErrorException {
      LogUtilities.logFunctionEntrance(m_logger);
      checkNotDone();
      // We currently handle this exactly like parameterSucceeded, as we simply
      // don't update neither row counts nor result sets with errors.
      onParameterSetReported();
    }

    @Override
    public void notifyParameterSetNotExecuted() throws ErrorException {
      LogUtilities.logFunctionEntrance(m_logger);
      checkNotDone();
      onParameterSetReported();
    }

    @Override
    public int getNextParameterSet() throws ErrorException {
      // Returns the 1-based set the next notification refers to, or 0 once every set has been
      // reported.
      return m_nextParamSetForOutputConsumer;
    }

    /**
     * Advances to the next parameter set, or to 0 once all have been reported.
     */
    private void onParameterSetReported() throws ErrorException {
      assert m_nextParamSetForOutputConsumer != 0;
      // Counts 1 to N for N batch entries and then drops to 0; with three entries the index goes
      // 1, 2, 3, 0. With no batch entries, a single run, the first report moves 1 straight to 0.
      if (hasParameterBatch()
          && m_nextParamSetForOutputConsumer != numBatchesCurrentlyAdded()) {
        ++m_nextParamSetForOutputConsumer;
      } else {
        m_nextParamSetForOutputConsumer = 0;
      }
    }

    private void checkNotDone() {
      // A notification after the index reached 0 means more reports than parameter sets, and it
      // fails with a RuntimeException.
      if (0 == m_nextParamSetForOutputConsumer) {
        throw new RuntimeException(
            "All parameter set statuses have already been reported!");
      }
    }
  }
}
