package com.wellerix.hiveserver2.exceptions;

import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.MessageSource;
import com.wellerix.hiveserver2.support.exceptions.ExceptionType;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientException;
import java.sql.SQLTransientException;

/**
 * Turns message keys and DSI exceptions into SQLExceptions.
 */
public class ExceptionConverter {
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    private static final MessageSource s_messages =
            new MessageSource("/com/wellerix/hiveserver2/exceptions/JDBCMessages.properties");

    /**
     * @return the converter.
     */
    public static ExceptionConverter getInstance() {
        return s_instance;
    }

    /**
     * @param key    the name of a message key.
     * @param params the message parameters.
     * @return the text of the key's message.
     */
    public String getMessage(String key, String... params) {
        return s_messages.getMessage(key, (Object[]) params);
    }

    /**
     * Creates an SQLException of the given category with the message of a key.
     *
     * @param key      the message key.
     * @param listener the warning listener of the object that fails (unused).
     * @param type     the category.
     * @param params   the message parameters.
     * @return the exception.
     */
    public SQLException toSQLException(JDBCMessageKey key, IWarningListener listener, ExceptionType type,
                                       String... params) {
        String message = s_messages.getMessage(key.name(), (Object[]) params);
        switch (type) {
            case DATA:
                return new SQLDataException(message, "22000");
            case FEATURE_NOT_IMPLEMENTED:
                return new SQLFeatureNotSupportedException(message, "HYC00");
            case NON_TRANSIENT:
                return new SQLNonTransientException(message, "HY000");
            case TRANSIENT:
                return new SQLTransientException(message, "HY008");
            default:
                return new SQLException(message, "HY000");
        }
    }

    /**
     * Returns an SQLException unchanged and wraps any other exception, logging it.
     *
     * @param ex       the exception.
     * @param listener the warning listener (unused).
     * @param log      the log, may be null.
     * @return the SQLException.
     */
    public SQLException toSQLException(Exception ex, IWarningListener listener, ILogger log) {
        LogUtilities.logWarning(ex, log);
        return toSQLException(ex, listener);
    }

    /**
     * Returns an SQLException unchanged and wraps any other exception.
     *
     * @param ex       the exception.
     * @param listener the warning listener (unused).
     * @return the SQLException.
     */
    public SQLException toSQLException(Exception ex, IWarningListener listener) {
        if (ex instanceof SQLException) {
            return (SQLException) ex;
        }
        return new SQLException(ex.getMessage(), "HY000", ex);
    }
}
