package com.wellerix.hiveserver2.hivecommon;

/**
 * How column alias case is reported.
 */
public enum HiveJDBCCasePreservingAlias {
    PRESERVE_CASE,
}
