package com.wellerix.hiveserver2.hivecommon.api;

import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps Hive type names to java.sql.Types codes and builds column metadata from them.
 */
public final class DataTypeUtilities {
    private static final Pattern s_typeArgs = Pattern.compile("\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)");

    private DataTypeUtilities() {
    }

    /**
     * Maps a Hive type name to a java.sql.Types code; complex and unknown types give VARCHAR.
     *
     * @param upperHiveType the type name in upper case, with or without arguments, e.g. DECIMAL(10,2).
     * @param unused        not used.
     * @param settings      the connection settings.
     * @return the java.sql.Types code.
     */
    public static short mapHiveTypeNameToSqltype(String upperHiveType, int unused, HiveJDBCSettings settings) {
        switch (upperHiveType.replaceAll("[(<].*", "").trim()) {
            case "TINYINT":
                return Types.TINYINT;
            case "SMALLINT":
                return Types.SMALLINT;
            case "INT":
            case "INTEGER":
                return Types.INTEGER;
            case "BIGINT":
                return Types.BIGINT;
            case "FLOAT":
                return Types.REAL;
            case "DOUBLE":
                return Types.DOUBLE;
            case "DECIMAL":
                return Types.DECIMAL;
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "CHAR":
                return Types.CHAR;
            case "DATE":
                return Types.DATE;
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            case "BINARY":
                return Types.VARBINARY;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * Builds column metadata; the precision and scale come from the type name's arguments, else
     * from the SQL type.
     *
     * @param catalog  the catalog.
     * @param schema   the schema, may be null.
     * @param table    the table, may be null.
     * @param column   the column name.
     * @param remarks  the description, may be null.
     * @param sqlType  the java.sql.Types code.
     * @param typeName the Hive type name, or "" to name it after sqlType.
     * @param unused   not used.
     * @param nullable the JDBC nullable code.
     * @param settings the connection settings.
     * @return the column metadata.
     */
    public static HiveCommonColumnMetadata createColumn(String catalog, String schema, String table, String column,
                                                        String remarks, short sqlType, String typeName, int unused,
                                                        int nullable, HiveJDBCSettings settings) {
        int size;
        int scale = 0;
        String name;
        switch (sqlType) {
            case Types.TINYINT: size = 3; name = "TINYINT"; break;
            case Types.SMALLINT: size = 5; name = "SMALLINT"; break;
            case Types.INTEGER: size = 10; name = "INT"; break;
            case Types.BIGINT: size = 19; name = "BIGINT"; break;
            case Types.REAL: size = 7; name = "FLOAT"; break;
            case Types.DOUBLE: size = 15; name = "DOUBLE"; break;
            case Types.DECIMAL: size = 10; name = "DECIMAL"; break;
            case Types.BOOLEAN: size = 1; name = "BOOLEAN"; break;
            case Types.DATE: size = 10; name = "DATE"; break;
            case Types.TIMESTAMP: size = 29; scale = 9; name = "TIMESTAMP"; break;
            case Types.VARBINARY: size = settings.m_binaryColumnSize; name = "BINARY"; break;
            case Types.CHAR: size = settings.m_stringColumnSize; name = "CHAR"; break;
            default: size = settings.m_stringColumnSize; name = "STRING"; break;
        }
        if (null != typeName && !typeName.isEmpty()) {
            name = typeName;
            Matcher args = s_typeArgs.matcher(typeName);
            if (args.find()) {
                size = Integer.parseInt(args.group(1));
                scale = null == args.group(2) ? 0 : Integer.parseInt(args.group(2));
            }
        }
        return new HiveCommonColumnMetadata(catalog, schema, table, column, remarks, sqlType, name, size, scale,
                nullable);
    }
}
