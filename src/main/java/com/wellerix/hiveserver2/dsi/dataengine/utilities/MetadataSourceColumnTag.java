package com.wellerix.hiveserver2.dsi.dataengine.utilities;

/**
 * The columns of a metadata source that a search pattern can restrict.
 */
public enum MetadataSourceColumnTag {
    CATALOG_NAME,
    SCHEMA_NAME,
    TABLE_NAME,
    COLUMN_NAME
}
