package com.wellerix.hiveserver1.jdbc.common.future;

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
import com.wellerix.hiveserver2.jdbc.common.future.SStatement;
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

public abstract class SPreparedStatement extends SStatement implements IJDBCPreparedStatement {

    private final ParameterType[] m_parameterTypes;
    /**
     * Per parameter (0-based): UNSET until a setter succeeds. Stream parameters move from
     * SET_AS_STREAM to SET_AS_STREAM_AND_EXECUTED once their values are consumed.
     */
    private final InputParamStatus[] m_inputParamStatus;
    /**
     * Per parameter (0-based): the stream currently bound, or null for a non-stream value or an
     * unset parameter.
     */
    private final Object[] m_currentlySetStreams;
    private final IJDBCDataSink[] m_dataSinks;
    /**
     * Per parameter (0-based): whether a null value is accepted. It is filled only for INPUT and
     * INPUT_OUTPUT slots.
     */
    private final boolean[] m_inputParamNullability;
    /**
     * Identity-based set of streams bound so far in the current execution, across parameters and
     * batches. onExecutionComplete clears it.
     */
    private final Set<Object> m_streamsUsedInCurrentExecution = Collections.newSetFromMap(
            new IdentityHashMap<Object, Boolean>());

    private final String m_preparedSql;
    /**
     * Number of parameter sets accepted by addBatch since the last clear. execute() refuses to run
     * while this is above zero.
     */
    private int m_numParameterBatches = 0;
    private SResultSetMetaData m_metadata = null;
    private SParameterMetaData m_openParamMetaData = null;

    /**
     * Execution whose results are still open. It is kept alive until those results are cleared or
     * the statement closes.
     */
    private IExecution m_previousExecution = null;
    /**
     * 1-based index of the next parameter set the engine will report on. 0 means every set has
     * been reported.
     */
    private int m_nextParamSetForOutputConsumer = 1;

    /**
     * Carries a primitive argument from a public setter to its static Setter, so the Setter's
     * Object-typed value slot is not needed for it. Each writer is a synchronized method that
     * reads the field back inside the same call, so two setters cannot interleave between the
     * store and the read.
     */
    protected long m_tempPrimitiveStorage; // used for primitive type setters

    private static Setter<BigDecimal, Object> s_bigDecimalSetter =
        new Setter<BigDecimal, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink, BigDecimal value,
                    Object nothing) throws SQLException, IncorrectTypeException, ErrorException {
                sink.setBigDecimal(value);
            }
        };

    private static Setter<String, Object> s_stringSetter =
        new Setter<String, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink, String value,
                    Object nothing) throws SQLException, IncorrectTypeException, ErrorException {
                sink.setString(value);
            }
        };

    private static Setter<String, Object> s_nStringSetter =
        new Setter<String, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink, String value,
                    Object nothing) throws SQLException, IncorrectTypeException, ErrorException,
                    UnsupportedException {
                sink.setNString(value);
            }
        };

    private static Setter<byte[], Object> s_bytesSetter =
        new Setter<byte[], Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink, byte[] value,
                    Object nothing) throws SQLException, IncorrectTypeException, ErrorException {
                sink.setBytes(value);
            }
        };

    private static Setter<Date, Calendar> s_dateSetter =
        new Setter<Date, Calendar>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink, Date value,
                    Calendar cal) throws SQLException, IncorrectTypeException, ErrorException {
                // A null calendar selects the sink's no-calendar overload.
                if (cal == null) {
                    sink.setDate(value);
                } else {
                    sink.setDate(value, cal);
                }
            }
        };

    private static Setter<Time, Calendar> s_timeSetter =
        new Setter<Time, Calendar>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink, Time value,
                    Calendar cal) throws SQLException, IncorrectTypeException, ErrorException {
                if (cal == null) {
                    sink.setTime(value);
                } else {
                    sink.setTime(value, cal);
                }
            }
        };

    private static Setter<Timestamp, Calendar> s_timestampSetter =
        new Setter<Timestamp, Calendar>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Timestamp value, Calendar cal) throws SQLException, IncorrectTypeException,
                    ErrorException {
                if (cal == null) {
                    sink.setTimestamp(value);
                } else {
                    sink.setTimestamp(value, cal);
                }
            }
        };

    private static Setter<InputStream, Number> s_asciiStreamSetter =
        new Setter<InputStream, Number>() {
            @Override
            protected InputStream doSet(SPreparedStatement stmt, IJDBCDataSink sink,
                    InputStream value, Number length) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                // A null length selects the no-length overload. Otherwise the boxed type chosen by
                // the public overload (Integer for int, Long for long) picks the matching sink
                // call.
                if (length == null) {
                    sink.setAsciiStream(value);
                } else if (length instanceof Integer) {
                    sink.setAsciiStream(value, (Integer) length);
                } else {
                    sink.setAsciiStream(value, (Long) length);
                }
                // Returned so the statement tracks the stream for reuse and duplicate checks.
                return value;
            }
        };

    private static Setter<InputStream, Number> s_binaryStreamSetter =
        new Setter<InputStream, Number>() {
            @Override
            protected InputStream doSet(SPreparedStatement stmt, IJDBCDataSink sink,
                    InputStream value, Number length) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                if (length == null) {
                    sink.setBinaryStream(value);
                } else if (length instanceof Integer) {
                    sink.setBinaryStream(value, (Integer) length);
                } else {
                    sink.setBinaryStream(value, (Long) length);
                }
                return value;
            }
        };

    private static Setter<InputStream, Integer> s_unicodeStreamSetter =
        new Setter<InputStream, Integer>() {
            @Override
            protected InputStream doSet(SPreparedStatement stmt, IJDBCDataSink sink,
                    InputStream value, Integer length) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                // setUnicodeStream always supplies a boxed int length, so there is no null branch.
                sink.setUnicodeStream(value, length);
                return value;
            }
        };

    private static Setter<Reader, Number> s_charStreamSetter =
        new Setter<Reader, Number>() {
            @Override
            protected Reader doSet(SPreparedStatement stmt, IJDBCDataSink sink,
                    Reader value, Number length) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                if (length == null) {
                    sink.setCharacterStream(value);
                } else if (length instanceof Integer) {
                    sink.setCharacterStream(value, (Integer) length);
                } else {
                    sink.setCharacterStream(value, (Long) length);
                }
                return value;
            }
        };

    private static Setter<Reader, Long> s_nCharStreamSetter =
        new Setter<Reader, Long>() {
            @Override
            protected Reader doSet(SPreparedStatement stmt, IJDBCDataSink sink,
                    Reader value, Long length) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                // Only the long-length and no-length public overloads reach this setter, so length
                // is a Long or null.
                if (length == null) {
                    sink.setNCharacterStream(value);
                } else {
                    sink.setNCharacterStream(value, length);
                }
                return value;
            }
        };

    private static Setter<Ref, Object> s_refSetter =
        new Setter<Ref, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Ref value, Object bogus) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setRef(value);
            }
        };

    private static Setter<RowId, Object> s_rowIdSetter =
        new Setter<RowId, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    RowId value, Object bogus) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setRowId(value);
            }
        };

    private static Setter<URL, Object> s_urlSetter =
        new Setter<URL, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    URL value, Object bogus) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setURL(value);
            }
        };

    private static Setter<SQLXML, Object> s_sqlXmlSetter =
        new Setter<SQLXML, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    SQLXML value, Object bogus) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setSQLXML(value);
            }
        };

    private static Setter<IJDBCArray, Object> s_arraySetter =
        new Setter<IJDBCArray, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    IJDBCArray value, Object bogus) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setArray(value);
            }
        };

    @SuppressWarnings("resource") // Resource is not owned by us.
    private static Setter<Object, Long> s_blobSetter =
        new Setter<Object, Long>() {
            @Override
            protected InputStream doSet(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Long length) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                if (value != null && !(value instanceof Blob)) {
                    // A non-null value that is not a Blob is taken as an InputStream. It is
                    // returned so the statement tracks it as a stream.
                    InputStream blobValue = (InputStream) value;
                    if (length == null) {
                        sink.setBlob(blobValue);
                    } else {
                        sink.setBlob(blobValue, length);
                    }
                    return blobValue;
                } else {
                    sink.setBlob((Blob) value);
                    return null;
                }
            }
        };

    private static Setter<Object, Long> s_clobSetter =
        new Setter<Object, Long>() {
            @Override
            protected Reader doSet(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Long length) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                if (value != null && !(value instanceof Clob)) {
                    Reader clobValue = (Reader) value;
                    if (length == null) {
                        sink.setClob(clobValue);
                    } else {
                        sink.setClob(clobValue, length);
                    }
                    return clobValue;
                } else {
                    sink.setClob((Clob) value);
                    return null;
                }
            }
        };

    private static Setter<Object, Long> s_nClobSetter =
        new Setter<Object, Long>() {
            @Override
            protected Reader doSet(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Long length) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                if (value != null && !(value instanceof NClob)) {
                    Reader nclobValue = (Reader) value;
                    if (length == null) {
                        sink.setNClob(nclobValue);
                    } else {
                        sink.setNClob(nclobValue, length);
                    }
                    return nclobValue;
                } else {
                    sink.setNClob((NClob) value);
                    return null;
                }
            }
        };

    private static Setter<Object, Object> s_nullSetter =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                // The SQL type arrives through m_tempPrimitiveStorage. The value is null, so the
                // nullability check applies.
                sink.setNull((int) stmt.m_tempPrimitiveStorage);
            }
        };

    private static Setter<String, Object> s_nullSetterWithTypename =
        new Setter<String, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    String value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                // The value slot carries the type name; the SQL type arrives through
                // m_tempPrimitiveStorage.
                sink.setNull((int) stmt.m_tempPrimitiveStorage, value);
            }
        };

    private static Setter<Object, Object> s_booleanSetter =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                // setBoolean stores 1 or 0, so any nonzero value reads as true.
                sink.setBoolean(stmt.m_tempPrimitiveStorage != 0);
            }
        };

    private static Setter<Object, Object> s_byteSetter =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setByte((byte) stmt.m_tempPrimitiveStorage);
            }
        };

    private static Setter<Object, Object> s_shortSetter =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setShort((short) stmt.m_tempPrimitiveStorage);
            }
        };

    private static Setter<Object, Object> s_intSetter =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setInt((int) stmt.m_tempPrimitiveStorage);
            }
        };

    private static Setter<Object, Object> s_longSetter =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setLong(stmt.m_tempPrimitiveStorage);
            }
        };

    private static Setter<Object, Object> s_floatSetter =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setFloat(Float.intBitsToFloat((int) stmt.m_tempPrimitiveStorage));
            }
        };

    private static Setter<Object, Object> s_doubleSetter =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setDouble(Double.longBitsToDouble(stmt.m_tempPrimitiveStorage));
            }
        };

    private static Setter<Object, Object> s_objectSetter =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object bogus) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setObject(value);
            }
        };

    private static Setter<Object, Object> s_objectSetterWithType =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                // The target SQL type arrives through m_tempPrimitiveStorage.
                sink.setObject(value, (int) stmt.m_tempPrimitiveStorage);
            }
        };

    private static Setter<Object, Object> s_objectSetterWithTypeAndScale =
        new Setter<Object, Object>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, Object nothing) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                // Upper 32 bits hold the SQL type, lower 32 bits hold the scale.
                sink.setObject(value,
                        (int) (stmt.m_tempPrimitiveStorage >> 32),
                        (int) stmt.m_tempPrimitiveStorage);
            }
        };

    protected static Setter<Object, SqlTypeWrapper> s_objectSetterWithSQLType =
        new Setter<Object, SqlTypeWrapper>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, SqlTypeWrapper sqlType) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                sink.setObject(value, sqlType);
            }
        };

    protected static Setter<Object, SqlTypeWrapper> s_objectSetterWithSQLTypeAndScale =
        new Setter<Object, SqlTypeWrapper>() {
            @Override
            protected void doSetNonStream(SPreparedStatement stmt, IJDBCDataSink sink,
                    Object value, SqlTypeWrapper sqlType) throws SQLException, IncorrectTypeException,
                    ErrorException, UnsupportedException {
                // The scale arrives through m_tempPrimitiveStorage, and the SQL type arrives as
                // the extra argument.
                sink.setObject(value, sqlType, (int) stmt.m_tempPrimitiveStorage);
            }
        };

    /**
     * Create a new prepared statement, along with an associated native query, a future execution
     * statement, and the details of its scroll type and direction.
     *
     * @param sql
     *            SQL string for this statement.
     * @param dsiStmt
     *            The underlying DSI statement.
     * @param sConnection
     *            SPI representation for the parent application connection.
     * @param resultSetType
     *            The type of result set being returned.
     */
    public SPreparedStatement(String sql,
                              IStatement dsiStmt,
                              SConnection sConnection,
                              int resultSetType) throws SQLException {
        super(dsiStmt, sConnection, resultSetType);
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql, dsiStmt, sConnection);

            checkIfNullSQL(sql);

            // Driver property 10 set to 1 enables native SQL conversion.
            if (m_escapeProcessingEnabled) {
                if (DSIDriverSingleton.getInstance().getProperty(10).getInt() == 1) {
                    sql = sConnection.nativeSQL(sql);
                }
            }

            m_preparedSql = sql;
            this.doPrepare(m_preparedSql, false, false, true);

            List<ParameterMetadata> metas = m_queryExecutor.getMetadataForParameters();
            m_parameterTypes = new ParameterType[metas.size()];
            m_dataSinks = new IJDBCDataSink[metas.size()];
            m_inputParamStatus = new InputParamStatus[metas.size()];
            m_currentlySetStreams = new Object[metas.size()];
            m_inputParamNullability = new boolean[metas.size()];

            Arrays.fill(m_inputParamStatus, InputParamStatus.UNSET);

            // Must follow allocation of m_dataSinks, because creating the first execution fills
            // that array through onNewlyCreatedExecution.
            this.getOrCreateExecution();

            // Let the subclass implement semantic validation of parameter counts and type
            // if necessary.
            boolean expectOutputParams = this.isCallableStatement();

            // Cache some additional information about paramters, and validate them if required.
            for (int i = 0; i < metas.size(); ++i) {
                ParameterMetadata meta = metas.get(i);
                final ParameterType type = meta.getParameterType();
                // Parameter numbers from metadata are 1-based. The arrays are sized by the
                // metadata count, so numbers are expected to run from 1 to that count.
                final int index = meta.getParameterNumber() - 1;
                m_parameterTypes[index] = type;

                // If we shouldn't be writing output parameters, then fail if we have any.
                // If we should be writing output parameters, then defer validation to the
                // subclass to give it more controls for Callable-specific validation.
                if (!expectOutputParams && ParameterType.INPUT != type) {
                    throw ExceptionConverter.getInstance().toSQLException(
                            JDBCMessageKey.INVALID_PARAM_INPUT_ONLY,
                            m_warningListener,
                            ExceptionType.DATA,
                            String.valueOf(meta.getParameterNumber()));
                }

                switch (type) {
                    case INPUT:
                    case INPUT_OUTPUT:
                        // Only input-capable slots get a flag. Other slots keep false, but they
                        // are never checked because they are not input parameters.
                        m_inputParamNullability[index] = meta.getNullable() != Nullable.NO_NULLS;
                        break;
                    case UNKNOWN:
                        // This unchecked exception is caught by the catch below, which closes the
                        // DSI objects and converts it to a SQLException.
                        throw new RuntimeException("com.wellerix.dsi.dataengine.utilities."
                                        + "ParameterType.UNKNOWN not supported as a parameter "
                                        + "type.");
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // A failed constructor leaves no usable statement, so the DSI objects created by
            // super() and doPrepare are released here.
            closeDSIIObjects(true);
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    protected final ParameterType[] getParameterTypes() {
        return m_parameterTypes;
    }

    @Override
    protected void doClose() {
        // The previous execution is closed after the base class has closed its own objects.
        super.doClose();

        // Clean up any unclosed previous execution
        this.closePreviousExecutionIfNeeded();
    }

    private IJDBCDataSink wrapDataSinkIfNecessary(ISqlDataSink dataSink, ParameterMetadata metadata)
            throws SQLException {
        IJDBCDataSink wrappedSink;

        // DSI->JDBC sink wrapping to set expected JDBC types.
        try {
            wrappedSink = ConvertingJDBCDataSink.wrapDataSinkIfNecessary(
                    dataSink,
                    metadata.getTypeMetadata(),
                    getWarningListener());
        } catch (UnsupportedException e) {
            // A sink the wrapper cannot convert is reported as a feature the driver does not
            // support.
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.DRIVER_NOT_CAPABLE,
                    this.getWarningListener(),
                    ExceptionType.FEATURE_NOT_IMPLEMENTED);
        }

        return wrappedSink;
    }

    @Override
    protected void clearResultsFromPreviousExecution() {
        // Results are closed before the execution that produced them.
        clearResults();
        if (m_results != null) {
            m_results.close();
            m_results = null;
        }
        this.closePreviousExecutionIfNeeded();
        // The next execution's output reports start again from parameter set 1.
        m_nextParamSetForOutputConsumer = 1;
    }

    protected IExecution getOrCreateExecution() throws ErrorException, SQLException {
        // Create a new execution if one doesn't exist. Since an execution is only used for
        // one command, the execution is normally created during resource initialization and
        // is re-created and reinitialized after statement execution.
        IExecution execution;
        // Creation and read happen under m_cancelLock so a concurrent cancel never sees a
        // half-replaced m_execution.
        synchronized (m_cancelLock) {
            if (m_execution == null) {
                m_execution = this.m_queryExecutor.startNewExecution(null, null);
                assert m_execution != null;
                // Rebinds the parameter sinks to the new execution. Sinks from the old execution
                // must not be reused after the swap in executeWithParams.
                this.onNewlyCreatedExecution(m_execution);
            }
            execution = m_execution;
        }

        return execution;
    }

    @Override
    protected IOutputConsumer getOutputConsumer() {
        return new OutputConsumer();
    }

    /**
     * Only INPUT and INPUT_OUTPUT slots get a sink. Output-only slots stay null in m_dataSinks,
     * and getDataSinkForSet never returns them because it rejects non-input indices first.
     */
    protected void onNewlyCreatedExecution(final IExecution exec) throws SQLException, ErrorException {
        final List<ParameterMetadata> metas = m_queryExecutor.getMetadataForParameters();
        // Grab the data sinks for each of the statements
        for (int i = 0; i < metas.size(); ++i) {
            final ParameterMetadata meta = metas.get(i);
            final ParameterType type = meta.getParameterType();
            switch (type) {
                case INPUT:
                case INPUT_OUTPUT: {
                    final ISqlDataSink dataSink = exec.getSqlDataSink(i);
                    m_dataSinks[i] = this.wrapDataSinkIfNecessary(dataSink, meta);
                    break;
                }

                default:
                    break;
            }
        }
    }

    protected final boolean hasParameterBatch() {
        return m_numParameterBatches > 0;
    }

    protected final int numBatchesCurrentlyAdded() {
        return m_numParameterBatches;
    }

    protected final String getPreparedSql() {
        return m_preparedSql;
    }

    // Intentional virtual method used as a mode flag.
    protected boolean isCallableStatement() { return false; }

    protected void closePreviousExecutionIfNeeded() {
        if (m_previousExecution != null) {
            m_previousExecution.close();
            m_previousExecution = null;
        }
    }

    protected SResultSetMetaData createResultSetMetaData(List<? extends IColumn> columnMetadata)
            throws SQLException {
        LogUtilities.logFunctionEntrance(this.getLogger(), columnMetadata);

        assert columnMetadata != null;

        return new SResultSetMetaData(
                columnMetadata,
                this.getLogger(),
                this.getWarningListener());
    }

    protected SParameterMetaData createParameterMetadata() throws SQLException {
        LogUtilities.logFunctionEntrance(this.getLogger());

        checkIfOpen();

        try {
            // The list is copied so the metadata object does not share the executor's list.
            return new SParameterMetaData(
                    new ArrayList<ParameterMetadata>(m_queryExecutor.getMetadataForParameters()),
                    this.getLogger(),
                    this.getWarningListener());
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(
                    e, this.getWarningListener(), this.getLogger());
        }
    }

    // Interface method implementation.
    @Override
    public synchronized ResultSet executeQuery() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            doExecuteQueryOrUpdate(true);
        } finally {
            // Runs even when execution throws. Stream parameters are marked consumed and the
            // identity set is cleared either way.
            onExecutionComplete(false);
        }

        try {
            ExecutionResult nextResult = checkAndMoveToNextResult(m_preparedSql,
                    GetThrowConditionForAfterExecute(this.getStateMachineMode(), true));

            // Add result pair and cache it in a result set.
            this.addResultPair(nextResult);
            if (ExecutionResultType.ERROR_RESULT_SET == nextResult.getType()) {
                // An error result is recorded by addResultPair before it is thrown.
                throw ((IErrorResult) nextResult.getResult()).getError();
            }

            this.setResultSetMetadata(
                    createResultSetMetaData(((IResultSet) nextResult.getResult()).getSelectColumns()));

            ResultSet resultSet = createResultSet(nextResult);

            // Keep our books in order.
            this.addResultSet(resultSet);
            return resultSet;
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
        }
    }

    // Interface method implementation.
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        try {
            checkIfOpen();
            // SQL text cannot be passed to a prepared statement. The open check runs first, so a
            // closed statement reports closed, not invalid action.
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    // Interface method implementation.
    @Override
    public synchronized int executeUpdate() throws SQLException {
        try {
            long value = this.executeAnyUpdate();
            // A negative count or one above Integer.MAX_VALUE cannot be returned as int, so it is
            // reported as SUCCESS_NO_INFO. For example, 3,000,000,000 rows becomes
            // SUCCESS_NO_INFO.
            if (value < 0 || value > Integer.MAX_VALUE) {
                return Statement.SUCCESS_NO_INFO;
            } else {
                return (int) value;
            }
        } finally {
            onExecutionComplete(false);
        }
    }

    protected final long getStateMachineMode() {
        try {
            // Driver property 36 holds the statement state machine mode.
            return DSIDriverSingleton.getInstance().getProperty(36).getLong();
        } catch (Exception e) {
            // Property lookup failures surface unchecked, so callers need no checked exception for
            // them.
            throw new RuntimeException(e);
        }
    }

    protected final void doExecute(final BaseStatement.BaseThrowCondition throwCond) throws SQLException {
        new CancelableFunction() {
            @Override
            protected void doExecute() throws ErrorException, SQLException {
                // Only if there are no active batches preent. We'll keep track internally.
                if (m_numParameterBatches > 0) {
                    // A pending batch must be run with executeBatch or cleared before a single
                    // execute.
                    throw ExceptionConverter.getInstance().toSQLException(
                            JDBCMessageKey.BATCH_NOT_EMPTY,
                            m_warningListener,
                            ExceptionType.NON_TRANSIENT);
                }
                // Checked before any results are cleared. A missing or reused parameter fails
                // without discarding the previous execution's results.
                ensureAllInputParamsSet();
                try {
                    ensureNoDuplicateStreamsInCurrParams();
                } catch (InputOutputException ex) {
                    throw ExceptionConverter.getInstance().toSQLException(
                            ex, m_warningListener);
                }

                // Previous results and execution are closed before the transaction begins and the
                // new execution starts.
                SPreparedStatement.this.clearResultsFromPreviousExecution();
                SPreparedStatement.this.getParentConnection().beginTransaction();
                SPreparedStatement.this.executeWithParams(m_generatedParams, throwCond);
            }

            @Override
            protected boolean shouldCheckIfOpen() {
                return true;
            }
        }.execute();
    }

    protected final void doExecuteQueryOrUpdate(boolean queryOnly) throws SQLException {
        this.doExecute(GetThrowConditionForAfterPrepare(
                this.getStateMachineMode(),
                queryOnly));
    }

    /**
     * Executes the SQL command contained in the PreparedStatement and returns a long value
     * representing the affected row count.
     * Should only be called by executeUpdate methods (long and int) and overriding subclasses. The
     * JDBC spec states that executeUpdate() shall only work on statements such as DDL, etc., and
     * shall not be used for statements resulting in a result set.
     */
    protected long executeAnyUpdate() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);

        doExecuteQueryOrUpdate(false);

        // Assume a non-SELECT query. Check that the result set contains an int and no result set.
        try {
            ExecutionResult nextResult = checkAndMoveToNextResult(m_preparedSql,
                    GetThrowConditionForAfterExecute(this.getStateMachineMode(), false));

            this.addResultPair(nextResult);

            if (ExecutionResultType.ERROR_ROW_COUNT == nextResult.getType()) {
                throw ((IErrorResult) nextResult.getResult()).getError();
            }

            IRowCountResult rowCount = (IRowCountResult) nextResult.getResult();
            if (!rowCount.hasRowCount()) {
                // A result that carries no row count is reported as 0 rows.
                return 0;
            } else {
                return rowCount.getRowCount();
            }
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
        }
    }

    protected void executeWithParams(ParameterGeneratedValues generatedParams,
            BaseStatement.BaseThrowCondition throwCond) throws SQLException {
        try {
            checkCondition(m_preparedSql, throwCond);
            m_warningListener.setCurrentFunction(FunctionID.STATEMENT_EXECUTE);
            synchronized (m_cancelLock) {
                // Checked under m_cancelLock, the lock cancellation uses, just before the engine
                // call. A cancel that lands before this point stops the execution; one after it is
                // left to the engine.
                if (m_isCanceled) {
                    throw ExceptionConverter.getInstance().toSQLException(
                            JDBCMessageKey.OPERATION_CANCELED,
                            m_warningListener, ExceptionType.TRANSIENT);
                }
            }

            // The current parameter values are first pushed as a single batch entry before
            // executing.
            m_execution.addBatch();
            // m_results comes from this execution, so the execution is kept as m_previousExecution
            // and not closed. It is closed by the next clearResultsFromPreviousExecution or by
            // doClose.
            m_results = m_execution.execute(generatedParams, getOutputConsumer());
            m_previousExecution = m_execution;
            // A fresh execution is created at once. Setters after execute() then write to the new
            // execution's sinks, and clearParameters and addBatch always have a non-null
            // m_execution.
            m_execution = null;
            this.getOrCreateExecution();

            // Drops metadata from the previous run. executeQuery and execute set it again from the
            // new result, and getMetaData falls back to prepare metadata.
            this.setResultSetMetadata(null);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener);
        }
    }

    protected final boolean isValidParameterIndex(int parameterIndex) {
        // Valid indices run from 1 to the parameter count. For example, with 3 parameters, 0 and 4
        // are invalid.
        return parameterIndex >= 1 && parameterIndex <= this.m_parameterTypes.length;
    }

    protected final void throwInvalidParameterIndexException(int parameterIndex)
            throws SQLException {
        throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_PARAM_INDEX,
                m_warningListener, ExceptionType.DEFAULT,
                String.valueOf(parameterIndex));
    }

    protected final boolean isInputParameter(int parameterIndex) throws SQLException {
        if (!this.isValidParameterIndex(parameterIndex)) {
            this.throwInvalidParameterIndexException(parameterIndex);
        }

        // INPUT and INPUT_OUTPUT both accept values. An invalid index throws here instead of
        // returning false.
        return (m_parameterTypes[parameterIndex-1] == ParameterType.INPUT
                || m_parameterTypes[parameterIndex-1] == ParameterType.INPUT_OUTPUT);
    }

    protected final boolean isOutputParameter(int parameterIndex) throws SQLException {
        if (!this.isValidParameterIndex(parameterIndex)) {
            this.throwInvalidParameterIndexException(parameterIndex);
        }

        // Every type but INPUT counts as output, INPUT_OUTPUT included.
        return m_parameterTypes[parameterIndex-1] != ParameterType.INPUT;
    }

    protected IJDBCDataSink getDataSinkForSet(int parameterIndex, boolean checkNullability)
            throws SQLException {
        // Output-only indices get the same invalid-index error as out-of-range ones.
        if (!this.isInputParameter(parameterIndex)) {
            this.throwInvalidParameterIndexException(parameterIndex);
        } else if (checkNullability && !m_inputParamNullability[parameterIndex-1]) {
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.PARAM_NOT_NULLABLE,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT,
                    String.valueOf(parameterIndex));
        }

        assert m_dataSinks[parameterIndex-1] != null;
        return m_dataSinks[parameterIndex-1];
    }


    protected final SQLException getInvalidTypeForSetException(int parameterIndex) {
        return ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_PARAM_SET_TYPE,
                m_warningListener, ExceptionType.DATA,
                String.valueOf(parameterIndex));
    }


    protected final SQLException getUnsupportedException() {
        return ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.DRIVER_NOT_CAPABLE,
                m_warningListener,
                ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * Convert the parameter at parameterIndex to a SQL NULL and set the parameter's type to
     * sqlType. Parameters are one-indexed.
     *
     * @param parameterIndex index of the parameter to set.
     * @param sqlType Must be a type from Types (java.sql.Types).
     * @throws SQLException if operating on a closed statement, or if an invalid parameter index is
     * passed in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setNull(int parameterIndex, int sqlType) throws SQLException {
        LogUtilities.logFunctionEntranceTwoLong(m_logger, parameterIndex, sqlType);
        m_tempPrimitiveStorage = sqlType;
        s_nullSetter.set(this, parameterIndex, null);
    }

    /**
     * Set boolean parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setBoolean(int parameterIndex, boolean x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        m_tempPrimitiveStorage = x ? 1 : 0;
        s_booleanSetter.set(this, parameterIndex, x);
    }

    /**
     * Set byte parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setByte(int parameterIndex, byte x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        m_tempPrimitiveStorage = x;
        s_byteSetter.set(this, parameterIndex, x);
    }

    /**
     * Set short parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setShort(int parameterIndex, short x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        m_tempPrimitiveStorage = x;
        s_shortSetter.set(this, parameterIndex, x);
    }

    /**
     * Set int parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setInt(int parameterIndex, int x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        m_tempPrimitiveStorage = x;
        s_intSetter.set(this, parameterIndex, x);
    }

    /**
     * Set long parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setLong(int parameterIndex, long x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        m_tempPrimitiveStorage = x;
        s_longSetter.set(this, parameterIndex, x);
    }

    /**
     * Set float parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setFloat(int parameterIndex, float x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        // Stores the raw bit pattern and not a numeric conversion, so every float value survives
        // the trip, NaN payloads included. Negative bit patterns are sign-extended into the long.
        // The (int) cast in s_floatSetter drops those upper bits again. For example, -1.0f is
        // stored as 0xFFFFFFFFBF800000 and read back as 0xBF800000.
        m_tempPrimitiveStorage = Float.floatToRawIntBits(x);
        s_floatSetter.set(this, parameterIndex, x);
    }

    /**
     * Set double parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setDouble(int parameterIndex, double x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        // Raw bits fill the whole long, and s_doubleSetter reverses them with longBitsToDouble, so
        // no precision is lost.
        m_tempPrimitiveStorage = Double.doubleToRawLongBits(x);
        s_doubleSetter.set(this, parameterIndex, x);
    }

    /**
     * Add a BigDecimal parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_bigDecimalSetter.set(this, parameterIndex, x);
    }

    /**
     * Set String parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setString(int parameterIndex, String x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_stringSetter.set(this, parameterIndex, x);
    }

    /**
     * Set byte array paramter.
     *
     * This is to be a raw byte array.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value--this is assumed to be encoded in whatever form the underlying
     * engine expects.
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setBytes(int parameterIndex, byte[] x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_bytesSetter.set(this, parameterIndex, x);
    }

    /**
     * Set date parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setDate(int parameterIndex, Date x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_dateSetter.set(this, parameterIndex, x);
    }

    /**
     * Set time parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setTime(int parameterIndex, Time x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_timeSetter.set(this, parameterIndex, x);
    }

    /**
     * Set timestamp parameter.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_timestampSetter.set(this, parameterIndex, x);
    }

    /**
     * Set parameter as ascii stream (InputStream). "length" instructs the implementation how many
     * bytes to read from the beginning of the "x" stream.
     *
     * This method cannot take a character stream in, because of length semantics. If working with a
     * Reader, use setCharacterStream instead.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @param length number of bytes to read.
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setAsciiStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_asciiStreamSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set parameter as unicode stream. Note: This is deprecated in JDBC.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @param length number of bytes to read.
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setUnicodeStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_unicodeStreamSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set parameter stream (InputStream). "length" instructs the implementation how many bytes to
     * read from the beginning of the "x" stream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @param length number of bytes to read.
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setBinaryStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_binaryStreamSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Clear the currently set parameters from the internal cache.
     *
     * @throws SQLException if called on a closed statement.
     */
    // Interface method implementation.
    @Override
    public synchronized void clearParameters() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            checkIfOpen();

            // Parameter values are cleared in the engine first. If that throws, status and stream
            // tracking stay unchanged. Batches and the identity set of used streams are not
            // touched here.
            m_execution.clearParameters();
            Arrays.fill(m_inputParamStatus, InputParamStatus.UNSET);
            Arrays.fill(m_currentlySetStreams, null);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Set parameter, converting value to the given SQL type.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @param targetSqlType The type defined in java.sql.Types
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setObject(int parameterIndex, Object x, int targetSqlType)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        m_tempPrimitiveStorage = targetSqlType;
        s_objectSetterWithType.set(this, parameterIndex, x);
    }

    /**
     * Set parameter as an object.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setObject(int parameterIndex, Object x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_objectSetter.set(this, parameterIndex, x);
    }

    /**
     * Execute the SQL command contained in the PreparedStatement.
     *
     * @return True if there is a result set, false otherwise (i.e. update count, so call
     * getUpdateCount to retrieve it).
     * @throws SQLException if called on a closed statement.
     */
    // Interface method implementation.
    @Override
    public synchronized boolean execute() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            doExecute(BaseStatement.BaseThrowCondition.None);
        } finally {
            onExecutionComplete(false);
        }

        // The first result has to be fetched to report the result type correctly.
        ExecutionResult next = getNextResult();
        // No result at all is reported as no result set.
        if (next == null) {
            return false;
        }
        this.addResultPair(next);

        // Before constructing the result set, check the result type.
        BaseStatement.BaseResultContext currentResultContext = getResultsets().get(0);
        if (ExecutionResultType.ERROR_RESULT_SET == currentResultContext.getResultType()
                || ExecutionResultType.ERROR_ROW_COUNT == currentResultContext.getResultType()) {
            throw ExceptionConverter.getInstance().toSQLException(
                    ((IErrorResult) currentResultContext.getResult()).getError(),
                    m_warningListener, m_logger);
        }

        // Metadata is built only for a real result set. A row count leaves it null.
        boolean created = ExecutionResultType.RESULT_SET == currentResultContext.getResultType();
        if (created) {
            try {
                setResultSetMetadata(createResultSetMetaData(
                        ((IResultSet) next.getResult()).getSelectColumns()));
            } catch (Exception e) {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
        }
        return created;
    }

    protected void setResultSetMetadata(SResultSetMetaData metaData) {
        m_metadata = metaData;
    }

    /**
     * Execute the statement and return a boolean indicating whether or not it contains a result
     * set.
     *
     * It is illegal to pass a string to a prepared statement!
     *
     * @param sql The SQL to execute.
     * @return A boolean indicating the presence of a result set.
     * @throws SQLException if called on a closed statement.
     */
    // Interface method implementation.
    @Override
    public synchronized boolean execute(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        try {
            checkIfOpen();
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Execute the statement and return a boolean indicating whether or not it contains a result
     * set.
     *
     * It is illegal to pass a string to a prepared statement!
     *
     * @param sql the SQL to execute
     * @param autoGeneratedKeys a value that indicates whether generated keys are returned. The
     * value may be any one of the following values: Statement.RETURN_GENERATED_KEYS,
     * Statement.NO_GENERATED_KEYS
     * @return A boolean indicating the presence of a result set.
     * @throws SQLException if called on a closed statement.
     */
    // Interface method implementation.
    @Override
    public synchronized boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql, autoGeneratedKeys);
        try {
            checkIfOpen();
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Execute the statement and return a boolean indicating whether or not it contains a result
     * set.
     *
     * It is illegal to pass a string to a prepared statement!
     *
     * @param sql The SQL to execute.
     * @param columnIndexes an array of column indexes indicating the columns that should be
     * returned from the inserted row or rows
     * @return A boolean indicating the presence of a result set.
     * @throws SQLException if called on a closed statement.
     */
    // Interface method implementation.
    @Override
    public synchronized boolean execute(String sql, int[] columnIndexes) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql, columnIndexes);
        try {
            checkIfOpen();
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Execute the statement and return a boolean indicating whether or not it contains a result
     * set.
     *
     * It is illegal to pass a string to a prepared statement!
     *
     * @param sql The SQL to execute.
     * @param columnNames An array of the names of the columns that should be
     * returned from the inserted row or rows
     * @return A boolean indicating the presence of a result set.
     * @throws SQLException if called on a closed statement.
     */
    // Interface method implementation.
    @Override
    public synchronized boolean execute(String sql, String[] columnNames) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql, columnNames);
        try {
            checkIfOpen();
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Executes the batched parameter sets.
     *
     * @return An array of integers of all the update counts, per each executed statement.
     * @throws SQLException if called on a closed statement.
     * @throws BatchUpdateException If any of the statements in the batch fail to execute.
     */
    // Interface method implementation.
    @Override
    public synchronized int[] executeBatch() throws SQLException, BatchUpdateException {
        try {
            BatchExecResult batchResult = executePreparedAnyBatch();
            switch (batchResult) {
                case BATCH_EXEC_NO_BATCHES:
                    // No batches on a parameterized statement yields an empty update-count array.
                    return new int[0];
                case BATCH_EXEC_SUCCEEDED:
                    return processBatchResults(
                            getResultsIterator(),
                            Collections.<String>emptyList(),
                            BaseStatement.BaseBatchType.MULTI_PARAM_SET);
                default:
                    // Unreachable with the two current enum values. It guards against a value
                    // added later.
                    throw new RuntimeException("Invalid enum value: " + batchResult.name());
            }
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Check if all the parameters in this prepared statement are set. Throws if a parameter isn't
     * set.
     *
     * @throws SQLException if any parameter is not set.
     */
    protected void ensureAllInputParamsSet() throws SQLException {
        try {
            for (int i = 0; i < m_parameterTypes.length; ++i) {
                final ParameterType type = m_parameterTypes[i];
                switch (type) {
                    case INPUT:
                    case INPUT_OUTPUT: {
                        final InputParamStatus status = m_inputParamStatus[i];
                        switch (status) {
                            // Every input parameter must be set. Output-only parameters are
                            // skipped.
                            case UNSET:
                                throw ExceptionConverter.getInstance().toSQLException(
                                        JDBCMessageKey.INVALID_NUMBER_PARAMS,
                                        m_warningListener,
                                        ExceptionType.NON_TRANSIENT);
                            // A stream parameter whose stream was already read by an earlier
                            // execution or batch must be set again before reuse.
                            case SET_AS_STREAM_AND_EXECUTED:
                                throw new InputOutputException(1, JDBCMessageKey.STREAM_REUSED.name());
                            default:
                                break;
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    protected void ensureNoDuplicateStreamsInCurrParams() throws InputOutputException {
        for (int i = 0; i < m_currentlySetStreams.length; ++i) {
            if (m_currentlySetStreams[i] != null) {
                // Membership is by identity, not equals(). This catches one stream object bound to
                // two parameters, and also a stream already used by an earlier addBatch in the
                // same execution.
                if (!m_streamsUsedInCurrentExecution.add(m_currentlySetStreams[i])) {
                    // Only the streams at indices before i were added by this call, and the stream
                    // at i was not added because add() returned false. Removing 0..i-1 returns the
                    // set to its state before the call. For example, with A at 0, B at 1 and A
                    // again at 2: A and B are added, A fails at i=2, then A and B are removed.
                    backOutStreamsWhichWereNotActuallyConsumed(i - 1); // We haven't reached this stream, so its not actually read
                    throw new InputOutputException(
                            1, JDBCMessageKey.STREAM_REUSED.name());
                }
            }
        }
    }

    private void backOutStreamsWhichWereNotActuallyConsumed(final int endIndexInclusive) {
        for (int i = 0; i <= endIndexInclusive; ++i) {
            if (m_currentlySetStreams[i] != null) {
                m_streamsUsedInCurrentExecution.remove(m_currentlySetStreams[i]);
            }
        }
    }

    private void backOutStreamsWhichWereNotActuallyConsumed() {
        backOutStreamsWhichWereNotActuallyConsumed(m_currentlySetStreams.length - 1);
    }

    protected void onExecutionComplete(final boolean keepParameters) {
        if (!keepParameters) {
            onParametersConsumed();
        }
        // Streams are tracked per execution, so the next execution starts with an empty set.
        m_streamsUsedInCurrentExecution.clear();
    }

    /**
     * parameterIndex is 1-based. A null stream records the parameter as a plain SET.
     */
    protected void onParameterSet(final int parameterIndex, Object streamIfAny) {
        m_inputParamStatus[parameterIndex - 1] = (streamIfAny == null) ? InputParamStatus.SET
                : InputParamStatus.SET_AS_STREAM;
        m_currentlySetStreams[parameterIndex - 1] = streamIfAny;
    }

    /**
     * Only SET_AS_STREAM advances. Plain values stay SET and can be executed again without being
     * rebound.
     */
    protected void onParametersConsumed() {
        for (int i = 0; i < m_parameterTypes.length; ++i) {
            final ParameterType type = m_parameterTypes[i];
            switch (type) {
                case INPUT:
                case INPUT_OUTPUT: {
                    final InputParamStatus status = m_inputParamStatus[i];
                    if (status == InputParamStatus.SET_AS_STREAM) {
                        m_inputParamStatus[i] = InputParamStatus.SET_AS_STREAM_AND_EXECUTED;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Outcome of executePreparedAnyBatch; executeBatch maps each value to its return.
     */
    public static enum BatchExecResult {
        BATCH_EXEC_SUCCEEDED,
        BATCH_EXEC_NO_BATCHES
    }

    /**
     * Automatically executes the batched parameter sets.
     *
     * @return BATCH_EXEC_NO_BATCHES if called with no batches on a statement with parameters,
     * BATCH_EXEC_SUCCEEDED otherwise.
     * @throws SQLException If anything goes wrong.
     */
    protected BatchExecResult executePreparedAnyBatch() throws SQLException, BatchUpdateException {
        try {
            // One-element array so the anonymous CancelableFunction can hand its outcome back.
            final BatchExecResult[] result = new BatchExecResult[1];
            new CancelableFunction() {
                @Override
                protected void doExecute() throws ErrorException, SQLException {
                    SPreparedStatement.this.clearResultsFromPreviousExecution();
                    m_warningListener.clearAndSetFunction(FunctionID.STATEMENT_EXECUTE);
                    SPreparedStatement.this.getParentConnection().beginTransaction();

                    // With no batches on a parameterized statement there is nothing to execute.
                    if (m_numParameterBatches == 0 && 0 < m_queryExecutor.getNumParams()) {
                        SPreparedStatement.this.addResultPair(new ExecutionResult(new DSISimpleRowCountResult(0)));
                        result[0] = BatchExecResult.BATCH_EXEC_NO_BATCHES;
                    } else {
                        // Handle user-initiated cancellation by terminating execution before we 'block'.
                        if (isCanceled()) {
                            throw ExceptionConverter.getInstance().toSQLException(
                                    JDBCMessageKey.OPERATION_CANCELED,
                                    m_warningListener, ExceptionType.TRANSIENT);
                        }

                        // The batched parameter sets already live in the execution, so no
                        // generated parameters are passed.
                        m_results = m_execution.execute(null, getOutputConsumer());
                        m_previousExecution = m_execution;
                        m_execution = null;
                        SPreparedStatement.this.getOrCreateExecution();
                        result[0] = BatchExecResult.BATCH_EXEC_SUCCEEDED;
                    }
                }
            }.execute();
            assert result[0] != null;
            return result[0];
        } finally {
            // Passes true because addBatch already marked the batched streams as executed. This
            // call only clears the identity set.
            onExecutionComplete(true);
            // Runs on success and failure alike, leaving the batch count at 0 on whichever
            // execution is current.
            doClearBatch();
        }
    }

    /**
     * Add the current argument settings (since the creation of the statement or the last
     * clearParameter call) to the internal cache of the statement.
     *
     * @throws SQLException if this prepared statement is closed.
     */
    @Override
    public synchronized void addBatch() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            checkIfOpen();
            ensureAllInputParamsSet();
            ensureNoDuplicateStreamsInCurrParams();
            try {
                m_execution.addBatch();
            } catch (Exception e) {
                // Every current stream was added by the duplicate check above. If the engine
                // rejects the batch, remove them all so a retry of addBatch is not reported as
                // stream reuse.
                backOutStreamsWhichWereNotActuallyConsumed();
                throw e;
            }
            // Marks stream parameters as executed. The next batch must bind fresh streams for
            // them, because a stream that has been read cannot be read again.
            onParametersConsumed();
            // Counted last so a failed addBatch never leaves a batch the engine does not hold.
            ++m_numParameterBatches; // Increment only when no exceptions are thrown.
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }

    }

    private void doClearBatch() throws SQLException {
        try {
            // Clears batches in the current execution. After executePreparedAnyBatch that is the
            // freshly created one.
            m_execution.clearBatch();
            // Reset only after the engine clear succeeds, so the count never drops while batches
            // remain.
            m_numParameterBatches = 0;
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Clear any previously batched parameter sets.
     *
     * @throws SQLException if this prepared statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void clearBatch() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        doClearBatch();
    }

    /**
     * Set parameter stream (Reader). "length" instructs the implementation how many chars to read
     * from the beginning of the "x" stream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @param length number of characters to read.
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setCharacterStream(int parameterIndex, Reader x, int length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_charStreamSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set parameter as ref.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setRef(int parameterIndex, Ref x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_refSetter.set(this, parameterIndex, x);
    }

    // Interface method implementation.
    @Override
    public synchronized void setBlob(int parameterIndex, Blob x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_blobSetter.set(this, parameterIndex, x);
    }

    // Interface method implementation.
    @Override
    public synchronized void setClob(int parameterIndex, Clob x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_clobSetter.set(this, parameterIndex, x);
    }

    // Interface method implementation.
    @Override
    public synchronized void setArray(int index, Array x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, index);
        // The cast runs before Setter.set, so an Array that is not an IJDBCArray fails with
        // ClassCastException before the open check.
        s_arraySetter.set(this, index, (IJDBCArray) x);
    }

    // Interface method implementation.
    @Override
    public synchronized int executeUpdate(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        try {
            checkIfOpen();
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    // Interface method implementation.
    @Override
    public synchronized int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql, autoGeneratedKeys);
        try {
            checkIfOpen();
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    // Interface method implementation.
    @Override
    public synchronized int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql, columnIndexes);
        try {
            checkIfOpen();
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    // Interface method implementation.
    @Override
    public synchronized int executeUpdate(String sql, String[] columnNames) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, sql, columnNames);
        try {
            checkIfOpen();
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * Get the metadata for this resultset.
     * Could potentially provide information even before the resultset is initalized.
     *
     * @return the saved result set metadata if there is a result set, otherwise null.
     * @throws SQLException if the prepare metadata cannot be retrieved.
     */
    // Interface method implementation.
    @Override
    public synchronized ResultSetMetaData getMetaData() throws SQLException {
        // A null from getPrepareMetadata is not cached, so a later call asks again.
        if (null == m_metadata) {
            try {
                List<? extends IColumn> result = m_queryExecutor.getPrepareMetadata();
                if (result == null) {
                    return null;
                }
                m_metadata = createResultSetMetaData(result);
            } catch (ErrorException e) {
                throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
            }
        }
        return m_metadata;
    }

    /**
     * Set parameter, with an auxiliary Calendar for the TimeZone information.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @param cal the Calendar used to construct the date
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_dateSetter.set(this, parameterIndex, x, cal);
    }

    /**
     * Set parameter, with an auxiliary Calendar for the TimeZone information.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @param cal the Calendar used to construct the date
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_timeSetter.set(this, parameterIndex, x, cal);
    }

    /**
     * Set parameter, with an auxiliary Calendar for the TimeZone information.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @param cal the Calendar used to construct the date
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_timestampSetter.set(this, parameterIndex, x, cal);
    }

    /**
     * Set the parameter to SQL NULL with the given type and type name.
     *
     * @param parameterIndex parameter index (1-based)
     * @param sqlType a type from java.sql.Types.
     * @param typeName the fully-qualified, single-value data type name to be set to NULL.
     * @throws SQLException if called on a closed statement or an invalid parameter index is passed
     * in.
     */
    // Interface method implementation.
    @Override
    public synchronized void setNull(int parameterIndex, int sqlType, String typeName)
            throws SQLException {
        LogUtilities.logFunctionEntranceTwoLongOneObj(m_logger,
                parameterIndex, sqlType, typeName);
        m_tempPrimitiveStorage = sqlType;
        s_nullSetterWithTypename.set(this, parameterIndex, typeName);
    }

    /**
     * Set this argument/parameter as a URL.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setURL(int parameterIndex, URL x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_urlSetter.set(this, parameterIndex, x);
    }

    // Interface method implementation.
    @Override
    public synchronized ParameterMetaData getParameterMetaData() throws SQLException {
        // Built once and kept for the life of the statement. Later calls return the same object.
        if (null == m_openParamMetaData) {
            // SQLWarnings possible.
            m_openParamMetaData = createParameterMetadata();
            assert null != m_openParamMetaData;
        }

        return m_openParamMetaData;
    }

    /**
     * Set this argument/parameter as a RowId.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setRowId(int parameterIndex, RowId x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_rowIdSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as a NString.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setNString(int parameterIndex, String x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_nStringSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as a NCharacterStream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @param length long to indicate how long the input stream is.
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setNCharacterStream(int parameterIndex, Reader x, long length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_nCharStreamSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set this argument/parameter as a NClob.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setNClob(int parameterIndex, NClob x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_nClobSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as a clob.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @param length long to indicate how long the input stream is.
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setClob(int parameterIndex, Reader x, long length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_clobSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set this argument/parameter as a blob.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @param length long to indicate how long the input stream is.
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setBlob(int parameterIndex, InputStream x, long length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_blobSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set this argument/parameter as a NClob.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @param length long to indicate how long the input stream is.
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setNClob(int parameterIndex, Reader x, long length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_nClobSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set this argument/parameter as a SQLXML.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_sqlXmlSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as an object.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x parameter value
     * @param targetSqlType a Types.* value
     * @param scale the number of digits after the decimal point.
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        // Packs both ints into the one long for s_objectSetterWithTypeAndScale. The mask stops a
        // negative scale from sign-extending over the type bits. For example, type 3 with scale 2
        // gives 0x0000000300000002. Type 3 with scale -1 gives 0x00000003FFFFFFFF. Without the
        // mask, the -1 would become 0xFFFFFFFFFFFFFFFF and the type would be lost.
        m_tempPrimitiveStorage = (((long) targetSqlType) << 32) | ((long) scale & 0xffffffffL);
        s_objectSetterWithTypeAndScale.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as an ascii stream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @param length number of bytes to read.
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setAsciiStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_asciiStreamSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set this argument/parameter as a binary stream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @param length number of bytes to read.
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setBinaryStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_binaryStreamSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set this argument/parameter as a character stream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @param length number of characters to read.
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setCharacterStream(int parameterIndex, Reader x, long length)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_charStreamSetter.set(this, parameterIndex, x, length);
    }

    /**
     * Set this argument/parameter as a ascii stream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    @Override
    public synchronized void setAsciiStream(int parameterIndex, InputStream x)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_asciiStreamSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as a binary stream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setBinaryStream(int parameterIndex, InputStream x)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_binaryStreamSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as a character stream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setCharacterStream(int parameterIndex, Reader x)
            throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_charStreamSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as a NCharacterStream.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_nCharStreamSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as a clob.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setClob(int parameterIndex, Reader x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_clobSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as a blob.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setBlob(int parameterIndex, InputStream x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_blobSetter.set(this, parameterIndex, x);
    }

    /**
     * Set this argument/parameter as a NClob.
     *
     * @param parameterIndex parameter index (1-based)
     * @param x input stream
     * @throws SQLException if a database access error occurs or if the SQL statement is closed.
     */
    // Interface method implementation.
    @Override
    public synchronized void setNClob(int parameterIndex, Reader x) throws SQLException {
        LogUtilities.logFunctionEntranceOneLong(m_logger, parameterIndex);
        s_nClobSetter.set(this, parameterIndex, x);
    }

    // Interface method implementation.
    @Override
    public synchronized void addBatch(String sql) throws SQLException {
        try {
            LogUtilities.logFunctionEntrance(m_logger, sql);
            checkIfOpen();
            throw ExceptionConverter.getInstance().toSQLException(
                    JDBCMessageKey.INVALID_STMT_ACTION,
                    m_warningListener,
                    ExceptionType.NON_TRANSIENT);
        } catch (Exception e) {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
        }
    }

    /**
     * UNSET, then SET or SET_AS_STREAM on a successful setter. SET_AS_STREAM_AND_EXECUTED once the
     * stream is consumed, which must be bound again before the next use.
     */
    protected static enum InputParamStatus {
        UNSET, SET, SET_AS_STREAM, SET_AS_STREAM_AND_EXECUTED;
    }

    // Helper for all the setters. Contains the shared error checking.
    public static abstract class Setter<T, S> {

        protected Setter() {

        }

        public final void set(final SPreparedStatement stmt, final int parameterIndex, final T value) throws SQLException {
            this.set(stmt, parameterIndex, value, null);
        }

        /**
         * Shared path for every setter. It checks that the statement is open, resolves the sink
         * and rejects unknown or output-only indices. It maps IncorrectTypeException to an
         * invalid-set-type error and UnsupportedException to a not-capable error, and wraps
         * anything else as a SQLException.
         */
        public final void set(final SPreparedStatement stmt, final int parameterIndex, final T value, final S extra) throws SQLException {
            stmt.checkIfOpen();
            // Only a null value triggers the nullability check in getDataSinkForSet.
            final boolean isNull = (value == null);
            try {
                // doSet runs before onParameterSet. A setter that throws therefore leaves the
                // parameter's previous status and stream untouched. A non-null return from doSet
                // is recorded as the stream bound to the parameter; null records a plain SET. A
                // null stream argument is returned as null, so it counts as a plain value.
                stmt.onParameterSet(parameterIndex,
                        doSet(stmt, stmt.getDataSinkForSet(parameterIndex, isNull), value, extra));
            } catch (IncorrectTypeException e) {
                throw stmt.getInvalidTypeForSetException(parameterIndex);
            } catch (UnsupportedException e) {
                throw stmt.getUnsupportedException();
            } catch (Exception e) {
                throw ExceptionConverter.getInstance().toSQLException(e, stmt.m_warningListener, stmt.m_logger);
            }
        }

        /**
         * Non-stream setters override doSetNonStream and return null here, so nothing is tracked
         * as a stream for them. Stream setters override this method instead and return the stream
         * they bound.
         */
        protected Closeable doSet(final SPreparedStatement stmt, final IJDBCDataSink dataSink, final T value, S extra)
                throws SQLException, IncorrectTypeException, UnsupportedException, ErrorException {
            doSetNonStream(stmt, dataSink, value, extra);
            return null;
        }

        protected void doSetNonStream(final SPreparedStatement stmt, final IJDBCDataSink dataSink, final T value, S extra)
                throws SQLException, IncorrectTypeException, UnsupportedException, ErrorException {
            // Reached only by a Setter subclass that overrides neither doSet nor doSetNonStream.
            throw new RuntimeException("Not overriden!");
        }
    }

    /**
     * Holds no state of its own. The counter lives on the statement, so the fresh instance handed
     * out per execution continues from it. clearResultsFromPreviousExecution resets the counter to
     * 1.
     */
    protected class OutputConsumer implements IOutputConsumer {
        @Override
        public void notifyParameterSetSucceeded() throws ErrorException {
            LogUtilities.logFunctionEntrance(m_logger);
            this.checkNotDone();
            this.onParameterSetReported();
        }

        @Override
        public void notifyParameterSetFailed() throws ErrorException {
            LogUtilities.logFunctionEntrance(m_logger);
            this.checkNotDone();
            this.onParameterSetReported();
        }

        @Override
        public void notifyParameterSetNotExecuted() throws ErrorException {
            LogUtilities.logFunctionEntrance(m_logger);
            this.checkNotDone();
            this.onParameterSetReported();
        }

        @Override
        public int getNextParameterSet() throws ErrorException {
            return m_nextParamSetForOutputConsumer;
        }

        /**
         * Parameter sets are numbered from 1. With n batches each report advances the counter, and
         * after the report for set n it drops to 0, meaning all sets are done. For example, with
         * n=3 the counter moves 1, 2, 3, 0, and a fourth report fails checkNotDone. With no batch,
         * the first report ends it.
         */
        private void onParameterSetReported() throws ErrorException {
            // 0 is the done marker, so a report at 0 should already have failed checkNotDone.
            assert (m_nextParamSetForOutputConsumer != 0);
            if (hasParameterBatch() && m_nextParamSetForOutputConsumer != numBatchesCurrentlyAdded()) {
                m_nextParamSetForOutputConsumer = m_nextParamSetForOutputConsumer + 1;
            } else {
                m_nextParamSetForOutputConsumer = 0; // done!
            }
        }

        private void checkNotDone() {
            if (m_nextParamSetForOutputConsumer == 0) {
                throw new RuntimeException("All parameter set statuses have already been reported!");
            }
        }
    }
}
