package com.wellerix.hiveserver2.jdbc.utils;

/**
 * Constants for posting warnings.
 */
public final class WarningsUtils {
    /**
     * Posts a warning to the warning listener rather than only logging it at debug level.
     */
    public static final boolean DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG = false;

    private WarningsUtils() {
    }
}
