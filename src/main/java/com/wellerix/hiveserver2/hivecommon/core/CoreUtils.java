package com.wellerix.hiveserver2.hivecommon.core;

import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.IWarningListener;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.WarningCode;

import java.sql.SQLWarning;
import java.util.logging.Level;

/**
 * Helpers shared by the Hive component.
 */
public final class CoreUtils {
    private CoreUtils() {
    }

    /**
     * Posts a warning with the message of a key to the listener, or logs it when there is none.
     *
     * @param ex                   the exception the warning is about.
     * @param listener             the warning listener, may be null.
     * @param code                 the warning code.
     * @param nativeCode           the vendor code.
     * @param messageKey           the message key.
     * @param log                  the log, may be null.
     * @param suppressAsDebugLog   whether to only log the warning at debug level.
     */
    public static void postWarning(Exception ex, IWarningListener listener, WarningCode code, int nativeCode,
                                   String messageKey, ILogger log, boolean suppressAsDebugLog) {
        String message = HiveJDBCCommonDriver.s_HiveMessages.getMessage(messageKey) + " " + ex.getMessage();
        if (suppressAsDebugLog || null == listener) {
            if (null != log) {
                log.log(suppressAsDebugLog ? Level.FINE : Level.WARNING, () -> message);
            }
            return;
        }
        SQLWarning warning = new SQLWarning(message, code.getSqlState(), nativeCode);
        warning.initCause(ex);
        listener.postWarning(warning);
        LogUtilities.logWarning(ex, log);
    }
}
