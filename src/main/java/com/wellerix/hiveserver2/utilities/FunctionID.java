package com.wellerix.hiveserver2.utilities;

/**
 * The JDBC functions that a warning listener is told about.
 */
public enum FunctionID {
    STATEMENT_EXECUTE
}
