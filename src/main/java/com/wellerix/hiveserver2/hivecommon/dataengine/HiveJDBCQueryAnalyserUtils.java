package com.wellerix.hiveserver2.hivecommon.dataengine;

/**
 * Tells what kind of statement a query is.
 */
public final class HiveJDBCQueryAnalyserUtils {
    private HiveJDBCQueryAnalyserUtils() {
    }

    /**
     * @param stmt the statement text, may be null.
     * @return the statement's leading keyword in upper case (e.g. "DESCRIBE" for DESCRIBE EXTENDED
     * t), or "" when there is none.
     */
    public static String queryAnalysis(String stmt) {
        if (null == stmt) {
            return "";
        }
        String[] words = stmt.trim().split("[\\s(]+", 2);
        return words[0].toUpperCase();
    }
}
