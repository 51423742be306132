/*
 * Answers JDBC parameter-metadata calls from a list of ParameterMetadata entries held in parameter
 * order. Each per-parameter call first maps the 1-based JDBC index to a list entry through
 * parameter, which rejects indexes out of range. Calls about the type then read that entry's type
 * metadata. Signedness and Java class names come from SResultSetMetaData's static helpers, so a
 * parameter and a result column of the same SQL type report the same answers.
 */
package com.wellerix.hiveserver2.jdbc.common;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.hiveserver2.exceptions.ExceptionConverter;
import com.wellerix.hiveserver2.exceptions.JDBCMessageKey;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ExceptionType;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * The ParameterMetaData of a prepared statement's parameters.
 */
public class SParameterMetaData implements ParameterMetaData {
    private final List<ParameterMetadata> m_parameters;
    private final ILogger m_logger;
    private final IWarningListener m_warningListener;

    /**
     * @param parameters      the parameters in order.
     * @param logger          the log.
     * @param warningListener the warning listener of the statement.
     */
    public SParameterMetaData(List<ParameterMetadata> parameters, ILogger logger, IWarningListener warningListener) {
        // The list is stored as given, with no copy, so its size at each call sets the valid index
        // range.
        m_parameters = parameters;
        m_logger = logger;
        m_warningListener = warningListener;
    }

    private ParameterMetadata parameter(int param) throws SQLException {
        // Indexes are 1-based: with three parameters, 1 to 3 are valid, and 0 or 4 raise
        // INVALID_PARAM_INDEX with the index as the message argument.
        if (param < 1 || param > m_parameters.size()) {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_PARAM_INDEX,
                    m_warningListener, ExceptionType.DEFAULT, String.valueOf(param));
        }
        return m_parameters.get(param - 1);
    }

    private IColumn type(int param) throws SQLException {
        return parameter(param).getTypeMetadata();
    }

    @Override
    public int getParameterCount() {
        // The count needs no index check, and it is the only call in this class that logs its
        // entry.
        LogUtilities.logFunctionEntrance(m_logger);
        return m_parameters.size();
    }

    @Override
    public int isNullable(int param) throws SQLException {
        // Passes the stored nullability through as its int code, with no mapping in this class.
        return parameter(param).getNullable().getIntValue();
    }

    @Override
    public boolean isSigned(int param) throws SQLException {
        return SResultSetMetaData.isSignedType(type(param).getSqlType());
    }

    @Override
    public int getPrecision(int param) throws SQLException {
        // Precision is the column size from the type metadata.
        return type(param).getColumnSize();
    }

    @Override
    public int getScale(int param) throws SQLException {
        return type(param).getScale();
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        return type(param).getSqlType();
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException {
        return type(param).getTypeName();
    }

    @Override
    public String getParameterClassName(int param) throws SQLException {
        return SResultSetMetaData.getClassName(type(param).getSqlType());
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        // Any parameter type other than input, input-output and output reports
        // parameterModeUnknown.
        switch (parameter(param).getParameterType()) {
            case INPUT: return ParameterMetaData.parameterModeIn;
            case INPUT_OUTPUT: return ParameterMetaData.parameterModeInOut;
            case OUTPUT: return ParameterMetaData.parameterModeOut;
            default: return ParameterMetaData.parameterModeUnknown;
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Only an interface or class this object already is can be unwrapped. Any other request is
        // reported as a feature the driver does not offer.
        throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.DRIVER_NOT_CAPABLE, m_warningListener,
                ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
