package com.wellerix.hiveserver2.hivecommon.dataengine.metadata;

/**
 * One row of a function listing; no client lists functions.
 */
public class HiveCommonFunctionsMetadataSourceRow {
}
