package com.wellerix.hiveserver2.dsi.dataengine.utilities;

/**
 * The kind of one execution result.
 */
public enum ExecutionResultType {
    /**
     * Rows, held as an IResultSet.
     */
    RESULT_SET,
    /**
     * A row count, held as an IRowCountResult.
     */
    ROW_COUNT,
    /**
     * A failure where rows were expected, held as an IErrorResult.
     */
    ERROR_RESULT_SET,
    /**
     * A failure where a row count was expected, held as an IErrorResult.
     */
    ERROR_ROW_COUNT
}
