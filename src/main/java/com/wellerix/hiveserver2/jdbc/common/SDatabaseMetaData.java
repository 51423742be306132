/*
 * Answers JDBC metadata calls for one connection by mixing fixed answers with lists fetched
 * through the connection's Hive client. Listings are built in layers: schemaRows asks the client
 * for schemas, tableRows asks for each kept schema's tables, and getColumns asks for each kept
 * table's columns. Each layer checks names again locally with the JDBC pattern matcher. Rows are
 * held in memory as Object arrays, and result wraps them in a result set typed by the static name
 * and type arrays. Version numbers are parsed out of the server and driver version strings, and
 * many remaining methods return a fixed false, zero or string.
 */
package com.wellerix.hiveserver2.jdbc.common;

import com.wellerix.hiveserver2.dsi.dataengine.impl.DSIMetadataResultSet;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.Nullable;
import com.wellerix.hiveserver2.exceptions.ExceptionConverter;
import com.wellerix.hiveserver2.exceptions.JDBCMessageKey;
import com.wellerix.hiveserver2.hivecommon.HiveJDBCSettings;
import com.wellerix.hiveserver2.hivecommon.api.IHiveClient;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.wellerix.hiveserver2.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.wellerix.hiveserver2.support.ILogger;
import com.wellerix.hiveserver2.support.LogUtilities;
import com.wellerix.hiveserver2.support.exceptions.ErrorException;
import com.wellerix.hiveserver2.support.exceptions.ExceptionType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The java.sql.DatabaseMetaData of a connection: the product and driver it reports and the schemas,
 * tables and columns its server lists.
 */
public class SDatabaseMetaData implements DatabaseMetaData {
    /**
     * The columns of getTables, all VARCHAR.
     */
    private static final String[] s_tablesColumns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE",
        "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};

    /**
     * The columns of getColumns.
     */
    private static final String[] s_columnsColumns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
        "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE",
        "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
        "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
        "IS_GENERATEDCOLUMN"};

    /**
     * The types of the columns of getColumns.
     */
    private static final int[] s_columnsTypes = {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
        Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
        Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR};

    /**
     * The owning connection; every call reaches the DSI connection and its client through it, so
     * server lookups use whatever client it holds at call time.
     */
    private final SConnection m_connection;
    /**
     * Read once at construction; supplies the product name, the user id and the size given to
     * VARCHAR result columns.
     */
    private final HiveJDBCSettings m_settings;
    /**
     * Taken from the connection and passed on to each result set and to the exception converter.
     */
    private final ILogger m_logger;

    /**
     * @param connection the connection.
     */
    public SDatabaseMetaData(SConnection connection) {
        // The connection must already have a DSI connection with settings and a logger, since both
        // are read here and not again.
        m_connection = connection;
        m_settings = connection.getDSIConnection().getSettings();
        m_logger = connection.getLogger();
    }

    /**
     * Looked up anew on each call rather than cached, unlike the settings and logger.
     */
    private IHiveClient<?> client() {
        return m_connection.getDSIConnection().getClient();
    }

    /**
     * Whether a name matches a JDBC search pattern (% any run, _ any one character; case-insensitive
     * as Hive names are); a null pattern matches all.
     */
    private static boolean matches(String pattern, String name) {
        // A null pattern means no filter, so it matches every name, a null name included.
        if (null == pattern) {
            return true;
        }
        // Builds a regex one character at a time; for example 'ord_%' becomes quoted o, r, d, then
        // '.' and '.*', so it matches 'orders' and 'ORD_X' but not 'ord'.
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            // Each ordinary character is quoted alone so regex metacharacters such as '.' or '('
            // stay literal; there is no escape character, so '%' and '_' are always wildcards and
            // 'my_tab' also matches 'myxtab'.
            regex.append('%' == c ? ".*" : '_' == c ? "." : Pattern.quote(String.valueOf(c)));
        }
        // A null name fails any non-null pattern; DOTALL lets '%' and '_' match line breaks too,
        // and matches() needs the whole name to fit, so an empty pattern matches only an empty
        // name.
        return null != name && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(name).matches();
    }

    /**
     * Whether a catalog argument selects the connection's catalog: null, "" or its name.
     */
    private boolean isOwnCatalog(String catalog) {
        // Any other catalog name selects nothing, which leaves schemaRows, and so tableRows and
        // getColumns, empty; the server is asked for its current catalog only when the argument is
        // non-empty.
        return null == catalog || catalog.isEmpty() || catalog.equalsIgnoreCase(client().getCurrentCatalog());
    }

    /**
     * A result over rows in memory.
     *
     * @param names the column names.
     * @param types the column types (java.sql.Types), null for all VARCHAR.
     * @param rows  the rows.
     */
    private ResultSet result(String[] names, int[] types, List<Object[]> rows) {
        // One ColumnMetadata per name; types, when given, must be at least as long as names, as
        // s_columnsColumns and s_columnsTypes are with 24 entries each.
        List<ColumnMetadata> columns = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            int type = null == types ? Types.VARCHAR : types[i];
            // The type name comes from JDBCType, so Types.INTEGER gives 'INTEGER', and
            // JDBCType.valueOf throws IllegalArgumentException for a code that is no
            // java.sql.Types constant; VARCHAR columns get the configured string column size and
            // all others 10.
            columns.add(new ColumnMetadata(null, null, null, names[i], null, type,
                    JDBCType.valueOf(type).getName(), Types.VARCHAR == type ? m_settings.m_stringColumnSize : 10, 0,
                    Nullable.NULLABLE.getIntValue()));
        }
        return new SResultSet(null, new DSIMetadataResultSet(columns, rows), 0, 0, m_logger);
    }

    /**
     * The rows of getSchemas (TABLE_SCHEM, TABLE_CATALOG), sorted by schema.
     */
    private List<Object[]> schemaRows(String catalog, String schemaPattern) throws ErrorException {
        List<Object[]> rows = new ArrayList<>();
        if (isOwnCatalog(catalog)) {
            // The schema pattern also goes to the server as a SCHEMA_NAME filter, and null means
            // no filter; the second getSchemas argument is left null.
            Map<MetadataSourceColumnTag, String> pattern =
                    null == schemaPattern ? null : Map.of(MetadataSourceColumnTag.SCHEMA_NAME, schemaPattern);
            for (HiveCommonSchemasMetadataSourceRow schema : client().getSchemas(pattern, null)) {
                // Rows are filtered again locally, so only names that fit the JDBC pattern rules
                // of matches are kept, whatever the server filtered.
                if (matches(schemaPattern, schema.m_schema)) {
                    // Each row is TABLE_SCHEM then TABLE_CATALOG, the getSchemas column order;
                    // tableRows reads index 0 as the schema and index 1 as the catalog.
                    rows.add(new Object[] {schema.m_schema, schema.m_catalog});
                }
            }
        }
        // Sorts by schema name with String.compareTo, which is case-sensitive, so 'Sales' comes
        // before 'archive'.
        rows.sort(Comparator.comparing(row -> (String) row[0]));
        return rows;
    }

    /**
     * The rows of getTables, sorted by schema and name.
     */
    private List<Object[]> tableRows(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws ErrorException {
        List<Object[]> rows = new ArrayList<>();
        // One server getTables call is made for each matching schema, so the cost grows with the
        // number of schemas the pattern selects.
        for (Object[] schema : schemaRows(catalog, schemaPattern)) {
            String name = (String) schema[0];
            // The catalog comes from the schema row. A null types array keeps every table type; an
            // empty array keeps none, since anyMatch over nothing is false. Types compare
            // case-insensitively, so 'table' matches a server type of 'TABLE'.
            for (HiveCommonTablesMetadataSourceRow table : client().getTables((String) schema[1], name)) {
                // The server may read the schema name as a pattern too: keep this schema's tables only.
                if (name.equalsIgnoreCase(table.m_schema) && matches(tableNamePattern, table.m_table)
                        && (null == types || Arrays.stream(types).anyMatch(table.m_tableType::equalsIgnoreCase))) {
                    // Ten entries in s_tablesColumns order; the five type and reference columns
                    // are always null.
                    rows.add(new Object[] {table.m_catalog, table.m_schema, table.m_table, table.m_tableType,
                        table.m_remarks, null, null, null, null, null});
                }
            }
        }
        // Sorted by schema, then table name; getTables sorts again by type afterwards, while
        // getColumns keeps this order.
        rows.sort(Comparator.comparing((Object[] row) -> (String) row[1]).thenComparing(row -> (String) row[2]));
        return rows;
    }

    /**
     * One row of getColumns.
     *
     * @param table    the row of getTables of the column's table.
     * @param column   the column.
     * @param position its 1-based position in the table.
     */
    private static Object[] columnRow(Object[] table, HiveCommonColumnMetadata column, int position) {
        // Values follow the getColumns column order, and the int type is boxed to fit the INTEGER
        // DATA_TYPE column.
        int type = column.getSqlType();
        // These seven types get NUM_PREC_RADIX 10 and, like TIMESTAMP, report the scale as
        // DECIMAL_DIGITS; any other type, FLOAT and NUMERIC included, gets null there. For
        // example, DECIMAL(10,2) gives DECIMAL_DIGITS 2 and radix 10.
        boolean isNumber = Arrays.asList(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL,
                Types.DOUBLE, Types.DECIMAL).contains(type);
        // CHAR_OCTET_LENGTH reuses getColumnSize for CHAR and VARCHAR only, and is null for every
        // other type.
        Integer textLength = Types.CHAR == type || Types.VARCHAR == type ? column.getColumnSize() : null;
        // IS_NULLABLE is derived from NULLABLE through the DatabaseMetaData constants:
        // columnNullable gives 'YES', columnNoNulls gives 'NO', and any other value, such as
        // columnNullableUnknown, gives an empty string.
        int nullable = column.getNullable();
        // BUFFER_LENGTH, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB, the scope columns and
        // SOURCE_DATA_TYPE are null, and IS_AUTOINCREMENT and IS_GENERATEDCOLUMN are both 'NO'.
        return new Object[] {table[0], table[1], table[2], column.getName(), type, column.getTypeName(),
            column.getColumnSize(), null, isNumber || Types.TIMESTAMP == type ? column.getScale() : null,
            isNumber ? 10 : null, nullable, column.getRemarks(), null, null, null, textLength, position,
            columnNullable == nullable ? "YES" : columnNoNulls == nullable ? "NO" : "", null, null, null, null,
            "NO", "NO"};
    }

    /**
     * Builds the not-capable SQLException but does not throw it; each caller throws its own fresh
     * instance.
     */
    private SQLException unsupported() {
        return ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.DRIVER_NOT_CAPABLE, null, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * Splits on runs of non-digits after padding with '.0.0', so '3.1.3000' gives 3, 1, 3000, 0,
     * 0, and a bare '4' gives 4, 0, 0, which keeps index 1 present; index 0 parses only if the
     * version starts with a digit.
     */
    private String[] serverVersion() {
        return (m_connection.getDSIConnection().getClient().getDatabaseMetadataInfo().getServerVersion() + ".0.0")
                .split("\\D+");
    }

    /**
     * Applies the same padding and split to the product info's driver version, so '2.6' gives 2,
     * 6, 0, 0.
     */
    private String[] driverVersion() {
        return (m_connection.getDSIConnection().getProductInfo().getDriverVersion() + ".0.0").split("\\D+");
    }

    @Override
    public String getDatabaseProductName() {
        return m_settings.m_dbmsName;
    }

    @Override
    public String getDatabaseProductVersion() {
        // The raw server version string; the major and minor getters parse it again on each call.
        return m_connection.getDSIConnection().getClient().getDatabaseMetadataInfo().getServerVersion();
    }

    @Override
    public int getDatabaseMajorVersion() {
        // The first numeric run; Integer.parseInt throws NumberFormatException if the run is empty
        // or too large for an int.
        return Integer.parseInt(serverVersion()[0]);
    }

    @Override
    public int getDatabaseMinorVersion() {
        // The second numeric run, which is 0 for a one-part version thanks to the padding.
        return Integer.parseInt(serverVersion()[1]);
    }

    @Override
    public String getDriverName() {
        // The driver name and version come from the DSI connection's product info, not from the
        // settings.
        return m_connection.getDSIConnection().getProductInfo().getProductName();
    }

    @Override
    public String getDriverVersion() {
        return m_connection.getDSIConnection().getProductInfo().getDriverVersion();
    }

    @Override
    public int getDriverMajorVersion() {
        return Integer.parseInt(driverVersion()[0]);
    }

    @Override
    public int getDriverMinorVersion() {
        return Integer.parseInt(driverVersion()[1]);
    }

    @Override
    public int getJDBCMajorVersion() {
        // Reports a fixed JDBC level of 4.2, together with getJDBCMinorVersion.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() {
        return 2;
    }

    @Override
    public Connection getConnection() {
        return m_connection;
    }

    @Override
    public String getURL() {
        return null;
    }

    @Override
    public String getUserName() {
        // The user id from the connection settings.
        return m_settings.m_uid;
    }

    @Override
    public String getIdentifierQuoteString() {
        // Backtick, as Hive quotes identifiers.
        return "`";
    }

    @Override
    public String getCatalogTerm() {
        return "catalog";
    }

    @Override
    public String getSchemaTerm() {
        // Schemas are reported as Hive databases, so tools label the schema level 'database'.
        return "database";
    }

    @Override
    public String getCatalogSeparator() {
        return ".";
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // Always a single row holding the client's current catalog, since isOwnCatalog accepts no
        // other.
        LogUtilities.logFunctionEntrance(m_logger);
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] {client().getCurrentCatalog()});
        return result(new String[] {"TABLE_CAT"}, null, rows);
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger);
        // A null catalog and a null pattern select every schema of the current catalog.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern);
        try {
            // An ErrorException from the client is turned into an SQLException by the shared
            // converter, which is also given the logger.
            return result(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, null, schemaRows(catalog, schemaPattern));
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, null, m_logger);
        }
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern, types);
        try {
            List<Object[]> rows = tableRows(catalog, schemaPattern, tableNamePattern, types);
            // List.sort is stable, so sorting by TABLE_TYPE after the schema-then-name sort gives
            // type, schema, name order: TABLE b.t comes before VIEW a.v.
            rows.sort(Comparator.comparing(row -> (String) row[3]));
            return result(s_tablesColumns, null, rows);
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, null, m_logger);
        }
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
                                String columnNamePattern) throws SQLException {
        LogUtilities.logFunctionEntrance(m_logger, catalog, schemaPattern, tableNamePattern, columnNamePattern);
        try {
            List<Object[]> rows = new ArrayList<>();
            // With null types, tables of every type are searched for columns.
            for (Object[] table : tableRows(catalog, schemaPattern, tableNamePattern, null)) {
                // Reset for each table so ORDINAL_POSITION restarts at 1.
                int position = 0;
                for (HiveCommonColumnMetadata column
                        : client().getColumns((String) table[0], (String) table[1], (String) table[2])) {
                    // The server may read the names as patterns too: count this table's columns only.
                    if (((String) table[1]).equalsIgnoreCase(column.getSchemaName())
                            && ((String) table[2]).equalsIgnoreCase(column.getTableName())) {
                        // Counted before the column pattern test, so a position is the column's
                        // place among all of its table's columns; with columns a, b, c and pattern
                        // 'c', the single row has position 3.
                        position++;
                        if (matches(columnNamePattern, column.getName())) {
                            rows.add(columnRow(table, column, position));
                        }
                    }
                }
            }
            // Rows stay in schema-then-table order and in the server's column order within a
            // table; no further sort is applied.
            return result(s_columnsColumns, s_columnsTypes, rows);
        } catch (ErrorException e) {
            throw ExceptionConverter.getInstance().toSQLException(e, null, m_logger);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this class and its supertypes, such as DatabaseMetaData or Wrapper, can be
        // unwrapped; any other interface gets the not-capable exception.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw unsupported();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // True exactly when unwrap would succeed.
        return iface.isInstance(this);
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        return false;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return false;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        // Every ResultSet method except getCatalogs, getSchemas, getTables and getColumns throws
        // the not-capable exception instead of returning an empty result.
        throw unsupported();
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw unsupported();
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        // TRANSACTION_NONE, which fits supportsTransactions returning false.
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        throw unsupported();
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        // Empty strings here and in the function and keyword lists report no extra characters or
        // names.
        return "";
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        throw unsupported();
    }

    /**
     * Under the JDBC contract, zero from the getMax methods means no limit or not known.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxConnections() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw unsupported();
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw unsupported();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return 0;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        // Throws instead of returning a RowIdLifetime, so callers can't learn ROWID support here.
        throw unsupported();
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        return "";
    }

    @Override
    public int getSQLStateType() throws SQLException {
        return 0;
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        // No escape character is reported, which fits matches, as it treats every '%' and '_' as a
        // wildcard.
        return "";
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw unsupported();
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // Table types aren't listed, yet getTables still filters by type names, comparing them
        // case-insensitively with the server's table types.
        throw unsupported();
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw unsupported();
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return false;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return false;
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return false;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        // The four null-sort methods all return false, so no null ordering is reported.
        return false;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        // None of the six stores-identifier methods reports a case, while matches compares names
        // case-insensitively.
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    /**
     * Every supports method from here on returns false, whatever its arguments.
     */
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Returns false for every type and concurrency pair, TYPE_FORWARD_ONLY with
        // CONCUR_READ_ONLY included.
        return false;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return false;
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Returns false for every level, TRANSACTION_NONE included.
        return false;
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        // Both local-file methods return false.
        return false;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return false;
    }
}
