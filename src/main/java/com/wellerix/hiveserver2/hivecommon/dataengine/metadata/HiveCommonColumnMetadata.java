/*
 * Carries a Hive column's metadata by handing each constructor argument straight to
 * ColumnMetadata, adding no fields or behaviour of its own.
 */
package com.wellerix.hiveserver2.hivecommon.dataengine.metadata;

import com.wellerix.hiveserver2.dsi.dataengine.utilities.ColumnMetadata;

/**
 * The metadata of a Hive column.
 */
public class HiveCommonColumnMetadata extends ColumnMetadata {
    /**
     * See {@link ColumnMetadata#ColumnMetadata}.
     */
    public HiveCommonColumnMetadata(String catalogName, String schemaName, String tableName, String name,
                                    String remarks, int sqlType, String typeName, int columnSize, int scale,
                                    int nullable) {
        // The ten arguments go on in the order received, so callers must match the superclass
        // constructor's parameter positions exactly.
        super(catalogName, schemaName, tableName, name, remarks, sqlType, typeName, columnSize, scale, nullable);
    }
}
