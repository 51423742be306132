package com.wellerix.hiveserver2.support;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * Helpers that write function entry traces and warnings to an ILogger.
 */
public final class LogUtilities {
    private LogUtilities() {
    }

    /**
     * Logs the entry into the calling function with its argument values.
     *
     * @param log  the log, may be null.
     * @param args the argument values.
     */
    public static void logFunctionEntrance(ILogger log, Object... args) {
        if (null != log) {
            log.log(Level.FINEST, () -> StackWalker.getInstance().walk(frames -> frames
                    .filter(frame -> !frame.getClassName().startsWith(LogUtilities.class.getPackageName())
                            && !frame.getClassName().startsWith("java.util.logging."))
                    .findFirst()
                    .map(frame -> frame.getClassName() + "." + frame.getMethodName())
                    .orElse("")) + Arrays.deepToString(args));
        }
    }

    /**
     * Logs the entry into the calling function with one long argument.
     */
    public static void logFunctionEntranceOneLong(ILogger log, long arg) {
        logFunctionEntrance(log, arg);
    }

    /**
     * Logs the entry into the calling function with two long arguments.
     */
    public static void logFunctionEntranceTwoLong(ILogger log, long arg1, long arg2) {
        logFunctionEntrance(log, arg1, arg2);
    }

    /**
     * Logs the entry into the calling function with two long arguments and an object.
     */
    public static void logFunctionEntranceTwoLongOneObj(ILogger log, long arg1, long arg2, Object arg3) {
        logFunctionEntrance(log, arg1, arg2, arg3);
    }

    /**
     * Logs an exception as a warning.
     *
     * @param ex  the exception.
     * @param log the log, may be null.
     */
    public static void logWarning(Exception ex, ILogger log) {
        if (null != log) {
            log.log(Level.WARNING, ex::getMessage);
        }
    }
}
