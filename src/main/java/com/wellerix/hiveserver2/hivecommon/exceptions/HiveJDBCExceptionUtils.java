package com.wellerix.hiveserver2.hivecommon.exceptions;

import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.LogUtilities;

/**
 * Helpers for exceptions of the Hive component.
 */
public final class HiveJDBCExceptionUtils {
    private HiveJDBCExceptionUtils() {
    }

    /**
     * Logs an exception that the caller handles.
     *
     * @param ex  the exception.
     * @param log the log, may be null.
     */
    public static void logException(Exception ex, ILogger log) {
        LogUtilities.logWarning(ex, log);
    }
}
