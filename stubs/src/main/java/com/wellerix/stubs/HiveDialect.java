/*
 * Test stand-in, not a real server: the SQL side shared by the HiveServer2 and HiveServer1
 * stand-ins. It hands the statements a client sends to an in-memory H2 database.
 */
package com.wellerix.stubs;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One in-memory H2 database standing in for the Hive warehouse of one stand-in server, plus the
 * Hive forms H2 lacks: the mapping of Hive SQL text to H2 SQL and the Hive-only statements
 * (USE, SHOW DATABASES, SHOW TABLES, DESCRIBE, SET). All H2 identifiers are lower case, as Hive's.
 */
public class HiveDialect implements AutoCloseable {
    /** The schema every new session starts in. */
    public static final String DEFAULT_SCHEMA = "default";

    /** H2 schemas that are not Hive databases. */
    private static final String[] s_hiddenSchemas = {"information_schema", "public"};

    private static final Pattern s_use = Pattern.compile("(?is)USE\\s+(\\S+)");
    private static final Pattern s_showDatabases =
        Pattern.compile("(?is)SHOW\\s+(DATABASES|SCHEMAS)");
    private static final Pattern s_showTables =
        Pattern.compile("(?is)SHOW\\s+TABLES(?:\\s+(?:IN|FROM)\\s+(\\S+))?");
    private static final Pattern s_describe = Pattern.compile("(?is)(?:DESCRIBE|DESC)\\s+(\\S+)");
    private static final Pattern s_set = Pattern.compile("(?is)SET(\\s.*)?");
    private static final Pattern s_partitionedBy = Pattern.compile(
        "(?is)(CREATE\\s+TABLE\\s+(\\S+?)\\s*\\(.*)\\)\\s*PARTITIONED\\s+BY\\s*\\((.*)\\)");

    private static final String s_columnsQuery =
        "SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, DATA_TYPE, NUMERIC_PRECISION, NUMERIC_SCALE,"
        + " REMARKS, COLUMN_DEFAULT, IS_NULLABLE, ORDINAL_POSITION FROM INFORMATION_SCHEMA.COLUMNS";

    /** The JDBC URL of this instance's database. */
    private final String m_url;

    /** The number of partition columns of each partitioned table, by schema.table. */
    private final Map<String, Integer> m_partitionColumns = new ConcurrentHashMap<>();

    /**
     * The columns, types and rows of a statement that returns rows, or the update count of one
     * that does not.
     */
    public static final class Result {
        /** Column names, or null when the statement returns no rows. */
        public final List<String> m_names;
        /** Hive type names of the columns (lower case, e.g. {@code int}, {@code decimal(10,2)}). */
        public final List<String> m_hiveTypes;
        /**
         * java.sql.Types of the columns, one per Hive type: BOOLEAN, TINYINT, SMALLINT, INTEGER,
         * BIGINT, REAL (Hive float), DOUBLE, DECIMAL, DATE, TIMESTAMP, BINARY, NULL or VARCHAR.
         */
        public final List<Integer> m_jdbcTypes;
        /**
         * The rows; a value is null, or of the Java class of its column type: Boolean, Byte, Short,
         * Integer, Long, Float, Double, BigDecimal, LocalDate, LocalDateTime, byte[] or String.
         */
        public final List<Object[]> m_rows;
        /** The update count, or -1 when the statement returns rows. */
        public final long m_updateCount;

        /**
         * A result with rows.
         *
         * @param names     the column names.
         * @param hiveTypes the Hive type names.
         * @param jdbcTypes the JDBC types.
         * @param rows      the rows.
         */
        public Result(List<String> names, List<String> hiveTypes, List<Integer> jdbcTypes,
                      List<Object[]> rows) {
            m_names = names;
            m_hiveTypes = hiveTypes;
            m_jdbcTypes = jdbcTypes;
            m_rows = rows;
            m_updateCount = -1;
        }

        /**
         * A result without rows.
         *
         * @param updateCount the number of rows changed (0 for DDL).
         */
        public Result(long updateCount) {
            m_names = null;
            m_hiveTypes = null;
            m_jdbcTypes = null;
            m_rows = null;
            m_updateCount = updateCount;
        }

        /**
         * A result with rows whose columns have no precision or scale.
         *
         * @param names     the column names.
         * @param jdbcTypes the JDBC types, one of those listed for {@link #m_jdbcTypes}.
         * @param rows      the rows.
         * @return the result.
         */
        public static Result of(String[] names, int[] jdbcTypes, List<Object[]> rows) {
            List<String> hiveTypes = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            for (int type : jdbcTypes) {
                hiveTypes.add(hiveTypeName(type, 10, 0));
                types.add(type);
            }
            return new Result(Arrays.asList(names), hiveTypes, types, rows);
        }

        /**
         * @return true when the statement returned rows.
         */
        public boolean hasRows() {
            return null != m_rows;
        }
    }

    /**
     * Creates the database of one server instance, with an empty schema {@code default}.
     *
     * @throws SQLException if H2 fails.
     */
    public HiveDialect() throws SQLException {
        m_url = "jdbc:h2:mem:hive_standin_" + UUID.randomUUID()
            + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=DEFAULT";
        try (Connection connection = DriverManager.getConnection(m_url);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA \"default\"");
            statement.execute("CREATE ALIAS UNHEX FOR 'com.wellerix.stubs.HiveDialect.unhex'");
        }
    }

    /**
     * Hive's unhex, which H2 lacks: the bytes that a string of hex digits spells.
     *
     * @param hex two hex digits a byte.
     * @return the bytes, or null for null.
     */
    public static byte[] unhex(String hex) {
        return null == hex ? null : HexFormat.of().parseHex(hex);
    }

    /**
     * Opens a session connection whose current schema is {@code default}.
     *
     * @return the connection; the caller closes it.
     * @throws SQLException if H2 fails.
     */
    public Connection openSession() throws SQLException {
        Connection connection = DriverManager.getConnection(m_url);
        connection.setSchema(DEFAULT_SCHEMA);
        return connection;
    }

    /**
     * Drops the database.
     */
    @Override
    public void close() {
        try (Connection connection = DriverManager.getConnection(m_url);
             Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        } catch (SQLException e) {
            // Already gone.
        }
    }

    /**
     * Runs one Hive statement in a session: the Hive-only statements here, everything else through
     * {@link #toH2(String)} in H2.
     *
     * @param connection the session connection.
     * @param hiveSql    the statement as the client sent it.
     * @return the rows or the update count.
     * @throws SQLException with H2's message and SQL state, or a Hive-like one.
     */
    public Result execute(Connection connection, String hiveSql) throws SQLException {
        String sql = hiveSql.trim();
        while (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        Matcher m;
        if ((m = s_use.matcher(sql)).matches()) {
            String schema = parseName(m.group(1)).get(0);
            requireSchema(connection, schema);
            connection.setSchema(schema);
            return new Result(0);
        }
        if (s_showDatabases.matcher(sql).matches()) {
            return query(connection, "SELECT SCHEMA_NAME AS \"database_name\""
                + " FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME NOT IN (?, ?)"
                + " ORDER BY SCHEMA_NAME", (Object[]) s_hiddenSchemas);
        }
        if ((m = s_showTables.matcher(sql)).matches()) {
            String schema = null == m.group(1)
                ? connection.getSchema() : parseName(m.group(1)).get(0);
            requireSchema(connection, schema);
            return query(connection, "SELECT TABLE_NAME AS \"tab_name\""
                + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?"
                + " ORDER BY TABLE_NAME", schema);
        }
        if ((m = s_describe.matcher(sql)).matches()) {
            return describe(connection, m.group(1));
        }
        if (s_set.matcher(sql).matches()) {
            return new Result(0);
        }
        if ((m = s_partitionedBy.matcher(sql)).matches()) {
            // H2 has no partitions: as in Hive's listings, the partition columns come last.
            Result result = execute(connection, m.group(1) + ", " + m.group(3) + ")");
            List<String> parts = parseName(m.group(2));
            m_partitionColumns.put((parts.size() > 1 ? parts.get(0) : connection.getSchema()) + "."
                + parts.get(parts.size() - 1), m.group(3).replaceAll("\\(.*?\\)", "").split(",").length);
            return result;
        }
        try (Statement statement = connection.createStatement()) {
            if (statement.execute(toH2(sql))) {
                try (ResultSet rs = statement.getResultSet()) {
                    return read(rs);
                }
            }
            return new Result(Math.max(0, statement.getLargeUpdateCount()));
        }
    }

    /**
     * Maps Hive SQL text to H2 SQL where H2 lacks the Hive form: backtick identifiers become
     * lower-case double-quoted ones; Hive string literals ('...' or "..." with backslash escapes)
     * become standard '...' literals; the type names STRING, FLOAT, BINARY and a bare DECIMAL
     * become VARCHAR, REAL, VARBINARY and DECIMAL(10,0); CREATE/DROP DATABASE become CREATE/DROP
     * SCHEMA; INSERT INTO TABLE t becomes INSERT INTO t; unhex names the function {@link #unhex}.
     *
     * @param hiveSql the Hive statement.
     * @return the H2 statement.
     */
    public static String toH2(String hiveSql) {
        StringBuilder out = new StringBuilder();
        String previous = "";
        String beforePrevious = "";
        int i = 0;
        int n = hiveSql.length();
        while (i < n) {
            char c = hiveSql.charAt(i);
            if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                i++;
                while (i < n && hiveSql.charAt(i) != c) {
                    char v = hiveSql.charAt(i++);
                    if (v == '\\' && i < n) {
                        value.append(unescape(hiveSql.charAt(i++)));
                    } else {
                        value.append(v);
                    }
                }
                i++;
                out.append('\'').append(value.toString().replace("'", "''")).append('\'');
                previous = "'";
            } else if (c == '`') {
                StringBuilder name = new StringBuilder();
                i++;
                while (i < n && !(hiveSql.charAt(i) == '`'
                    && (i + 1 >= n || hiveSql.charAt(i + 1) != '`'))) {
                    name.append(hiveSql.charAt(i));
                    i += hiveSql.charAt(i) == '`' ? 2 : 1;
                }
                i++;
                String lower = name.toString().toLowerCase(Locale.ROOT);
                out.append('"').append(lower.replace("\"", "\"\"")).append('"');
                previous = "`";
            } else if (c == '-' && i + 1 < n && hiveSql.charAt(i + 1) == '-') {
                int end = hiveSql.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(hiveSql, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n
                    && (Character.isLetterOrDigit(hiveSql.charAt(i)) || hiveSql.charAt(i) == '_')) {
                    i++;
                }
                String word = hiveSql.substring(start, i);
                String upper = word.toUpperCase(Locale.ROOT);
                if (upper.equals("STRING")) {
                    word = "VARCHAR";
                } else if (upper.equals("FLOAT")) {
                    word = "REAL";
                } else if (upper.equals("BINARY")) {
                    word = "VARBINARY";
                } else if (upper.equals("UNHEX")) {
                    word = "public.unhex";
                } else if (upper.equals("DECIMAL")
                    && !hiveSql.substring(i).trim().startsWith("(")) {
                    word = "DECIMAL(10,0)";
                } else if (upper.equals("DATABASE")
                    && (previous.equals("CREATE") || previous.equals("DROP"))) {
                    word = "SCHEMA";
                } else if (upper.equals("TABLE") && previous.equals("INTO")
                    && beforePrevious.equals("INSERT")) {
                    word = "";
                }
                out.append(word);
                beforePrevious = previous;
                previous = upper;
            } else {
                if (!Character.isWhitespace(c)) {
                    beforePrevious = previous;
                    previous = String.valueOf(c);
                }
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Lists the schemas (Hive databases) whose name matches a pattern, as JDBC getSchemas does.
     *
     * @param connection    the session connection.
     * @param schemaPattern a LIKE pattern, or null for all.
     * @return rows of TABLE_SCHEM, TABLE_CATALOG.
     * @throws SQLException if H2 fails.
     */
    public Result getSchemas(Connection connection, String schemaPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT SCHEMA_NAME"
            + " FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME NOT IN (?, ?)"
            + " AND SCHEMA_NAME LIKE LOWER(?) ORDER BY SCHEMA_NAME")) {
            bind(ps, s_hiddenSchemas[0], s_hiddenSchemas[1], pattern(schemaPattern));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new Object[] {rs.getString(1), ""});
                }
            }
        }
        return Result.of(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"},
            new int[] {Types.VARCHAR, Types.VARCHAR}, rows);
    }

    /**
     * Lists the tables and views matching the patterns, as JDBC getTables does.
     *
     * @param connection    the session connection.
     * @param schemaPattern a LIKE pattern, or null for all.
     * @param tablePattern  a LIKE pattern, or null for all.
     * @param tableTypes    TABLE and/or VIEW, or null or empty for all.
     * @return rows of TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, REMARKS.
     * @throws SQLException if H2 fails.
     */
    public Result getTables(Connection connection, String schemaPattern, String tablePattern,
                            List<String> tableTypes) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME,"
            + " TABLE_TYPE, REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN (?, ?)"
            + " AND TABLE_SCHEMA LIKE LOWER(?) AND TABLE_NAME LIKE LOWER(?)"
            + " ORDER BY TABLE_SCHEMA, TABLE_NAME")) {
            bind(ps, s_hiddenSchemas[0], s_hiddenSchemas[1], pattern(schemaPattern),
                pattern(tablePattern));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String type = "VIEW".equalsIgnoreCase(rs.getString(3)) ? "VIEW" : "TABLE";
                    if (null == tableTypes || tableTypes.isEmpty()
                        || tableTypes.stream().anyMatch(type::equalsIgnoreCase)) {
                        rows.add(new Object[] {"", rs.getString(1), rs.getString(2), type,
                            rs.getString(4)});
                    }
                }
            }
        }
        return Result.of(
            new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"},
            new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR},
            rows);
    }

    /**
     * Lists the columns matching the patterns, with the columns of JDBC getColumns.
     *
     * @param connection    the session connection.
     * @param schemaPattern a LIKE pattern, or null for all.
     * @param tablePattern  a LIKE pattern, or null for all.
     * @param columnPattern a LIKE pattern, or null for all.
     * @return one row per column; TYPE_NAME is the upper-case Hive type name without qualifiers.
     * @throws SQLException if H2 fails.
     */
    public Result getColumns(Connection connection, String schemaPattern, String tablePattern,
                             String columnPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(s_columnsQuery
            + " WHERE TABLE_SCHEMA NOT IN (?, ?) AND TABLE_SCHEMA LIKE LOWER(?)"
            + " AND TABLE_NAME LIKE LOWER(?) AND COLUMN_NAME LIKE LOWER(?)"
            + " ORDER BY TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION")) {
            bind(ps, s_hiddenSchemas[0], s_hiddenSchemas[1], pattern(schemaPattern),
                pattern(tablePattern), pattern(columnPattern));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int type = jdbcTypeOfH2Name(rs.getString(4));
                    int precision = rs.getInt(5);
                    int scale = rs.getInt(6);
                    String hiveType = hiveTypeName(type, precision, scale);
                    Integer digits = decimalDigits(type, scale);
                    rows.add(new Object[] {
                        "", rs.getString(1), rs.getString(2), rs.getString(3),
                        type, hiveType.replaceAll("\\(.*", "").toUpperCase(Locale.ROOT),
                        columnSize(type, precision), null, digits,
                        null != digits && type != Types.TIMESTAMP ? 10 : null,
                        "YES".equals(rs.getString(9)) ? 1 : 0, rs.getString(7), rs.getString(8),
                        null, null, null, rs.getInt(10), rs.getString(9),
                        null, null, null, null, "NO"});
                }
            }
        }
        return Result.of(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
            "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
            "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE",
            "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
            "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE",
            "IS_AUTO_INCREMENT"},
            new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER,
                Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER,
                Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR},
            rows);
    }

    /**
     * Reads a stand-in's command line of {@code --name value} pairs.
     *
     * @param args the command line.
     * @return the values by name.
     */
    public static Map<String, String> options(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        return options;
    }

    /**
     * The Hive type name of a column type.
     *
     * @param jdbcType  a java.sql.Types value (any; H2's are folded to Hive's).
     * @param precision the precision, used for decimals.
     * @param scale     the scale, used for decimals.
     * @return e.g. {@code int}, {@code decimal(10,2)}, {@code void}, {@code array<string>} for arrays,
     *         {@code interval_day_time} for H2 OTHER (intervals); {@code string} for others.
     */
    public static String hiveTypeName(int jdbcType, int precision, int scale) {
        if (Types.ARRAY == jdbcType) {
            return "array<string>";
        } else if (Types.OTHER == jdbcType) {
            return "interval_day_time";
        }
        switch (hiveJdbcType(jdbcType)) {
            case Types.BOOLEAN: return "boolean";
            case Types.TINYINT: return "tinyint";
            case Types.SMALLINT: return "smallint";
            case Types.INTEGER: return "int";
            case Types.BIGINT: return "bigint";
            case Types.REAL: return "float";
            case Types.DOUBLE: return "double";
            case Types.DECIMAL:
                int p = Math.max(1, Math.min(38, precision));
                return "decimal(" + p + "," + Math.max(0, Math.min(p, scale)) + ")";
            case Types.DATE: return "date";
            case Types.TIMESTAMP: return "timestamp";
            case Types.BINARY: return "binary";
            case Types.NULL: return "void";
            default: return "string";
        }
    }

    /**
     * Folds a JDBC type to the one that stands for its Hive type (see {@link Result#m_jdbcTypes}).
     *
     * @param jdbcType a java.sql.Types value.
     * @return BOOLEAN, TINYINT, SMALLINT, INTEGER, BIGINT, REAL, DOUBLE, DECIMAL, DATE, TIMESTAMP,
     *         BINARY, NULL or VARCHAR.
     */
    public static int hiveJdbcType(int jdbcType) {
        switch (jdbcType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return Types.BOOLEAN;
            case Types.FLOAT:
            case Types.DOUBLE:
                return Types.DOUBLE;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return Types.DECIMAL;
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            case Types.BINARY:
                return Types.BINARY;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.NULL:
                return jdbcType;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * The text Hive gives a value: dates {@code yyyy-MM-dd}, timestamps
     * {@code yyyy-MM-dd HH:mm:ss[.fff]} without a trailing {@code .0}, plain decimals, booleans
     * {@code true}/{@code false}, binary as its bytes read as ISO-8859-1.
     *
     * @param value a value of a {@link Result} row.
     * @return the text, or null for null.
     */
    public static String toText(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.ISO_8859_1);
        }
        if (value instanceof LocalDateTime) {
            LocalDateTime t = (LocalDateTime) value;
            String text = t.toLocalDate() + " "
                + String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
            if (t.getNano() > 0) {
                text += "." + String.format("%09d", t.getNano()).replaceAll("0+$", "");
            }
            return text;
        }
        return value.toString();
    }

    private Result describe(Connection connection, String name) throws SQLException {
        List<String> parts = parseName(name);
        String schema = parts.size() > 1 ? parts.get(0) : connection.getSchema();
        String table = parts.get(parts.size() - 1);
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(s_columnsQuery
            + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            bind(ps, schema, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String type = hiveTypeName(jdbcTypeOfH2Name(rs.getString(4)), rs.getInt(5),
                        rs.getInt(6));
                    String comment = rs.getString(7);
                    rows.add(new Object[] {rs.getString(3), type, null == comment ? "" : comment});
                }
            }
        }
        if (rows.isEmpty()) {
            throw new SQLException("Table not found " + name, "42S02", 10001);
        }
        int partitionColumns = m_partitionColumns.getOrDefault(schema + "." + table, 0);
        if (partitionColumns > 0) {
            // Hive ends a partitioned table's columns with its partition information, after a row
            // of blanks.
            List<Object[]> partition = new ArrayList<>(rows.subList(rows.size() - partitionColumns, rows.size()));
            rows.add(new Object[] {" ", " ", " "});
            rows.add(new Object[] {"# Partition Information", null, null});
            rows.add(new Object[] {"# col_name", "data_type", "comment"});
            rows.add(new Object[] {" ", " ", " "});
            rows.addAll(partition);
        }
        return Result.of(new String[] {"col_name", "data_type", "comment"},
            new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR}, rows);
    }

    private static void requireSchema(Connection connection, String schema) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            bind(ps, schema);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    throw new SQLException("Database does not exist: " + schema, "42000", 10072);
                }
            }
        }
    }

    private static Result query(Connection connection, String sql, Object... parameters)
        throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, parameters);
            try (ResultSet rs = ps.executeQuery()) {
                return read(rs);
            }
        }
    }

    private static void bind(PreparedStatement ps, Object... parameters) throws SQLException {
        for (int i = 0; i < parameters.length; i++) {
            ps.setObject(i + 1, parameters[i]);
        }
    }

    private static Result read(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        List<String> names = new ArrayList<>();
        List<String> hiveTypes = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            names.add(md.getColumnLabel(i));
            hiveTypes.add(hiveTypeName(md.getColumnType(i), md.getPrecision(i), md.getScale(i)));
            types.add(hiveJdbcType(md.getColumnType(i)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                Class<?> javaClass = javaClass(types.get(i));
                row[i] = null == javaClass ? null : rs.getObject(i + 1, javaClass);
            }
            rows.add(row);
        }
        return new Result(names, hiveTypes, types, rows);
    }

    private static Class<?> javaClass(int hiveJdbcType) {
        switch (hiveJdbcType) {
            case Types.BOOLEAN: return Boolean.class;
            case Types.TINYINT: return Byte.class;
            case Types.SMALLINT: return Short.class;
            case Types.INTEGER: return Integer.class;
            case Types.BIGINT: return Long.class;
            case Types.REAL: return Float.class;
            case Types.DOUBLE: return Double.class;
            case Types.DECIMAL: return BigDecimal.class;
            case Types.DATE: return LocalDate.class;
            case Types.TIMESTAMP: return LocalDateTime.class;
            case Types.BINARY: return byte[].class;
            case Types.NULL: return null;
            default: return String.class;
        }
    }

    /** The JDBC type of an INFORMATION_SCHEMA.COLUMNS.DATA_TYPE name, folded to Hive's. */
    private static int jdbcTypeOfH2Name(String h2Name) {
        switch (h2Name.toLowerCase(Locale.ROOT)) {
            case "boolean": return Types.BOOLEAN;
            case "tinyint": return Types.TINYINT;
            case "smallint": return Types.SMALLINT;
            case "integer": return Types.INTEGER;
            case "bigint": return Types.BIGINT;
            case "real": return Types.REAL;
            case "double precision":
            case "float":
                return Types.DOUBLE;
            case "numeric":
            case "decimal":
            case "decfloat":
                return Types.DECIMAL;
            case "date": return Types.DATE;
            case "timestamp": return Types.TIMESTAMP;
            case "binary":
            case "binary varying":
            case "binary large object":
                return Types.BINARY;
            default: return Types.VARCHAR;
        }
    }

    private static Integer columnSize(int type, int precision) {
        switch (type) {
            case Types.TINYINT: return 3;
            case Types.SMALLINT: return 5;
            case Types.INTEGER: return 10;
            case Types.BIGINT: return 19;
            case Types.REAL: return 7;
            case Types.DOUBLE: return 15;
            case Types.DECIMAL: return Math.min(38, precision);
            case Types.DATE: return 10;
            case Types.TIMESTAMP: return 29;
            case Types.VARCHAR: return Integer.MAX_VALUE;
            default: return null;
        }
    }

    private static Integer decimalDigits(int type, int scale) {
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return 0;
            case Types.REAL: return 7;
            case Types.DOUBLE: return 15;
            case Types.DECIMAL: return scale;
            case Types.TIMESTAMP: return 9;
            default: return null;
        }
    }

    /** A JDBC name pattern for LIKE: null means all, and Hive's * is %. */
    private static String pattern(String pattern) {
        return null == pattern ? "%" : pattern.replace('*', '%');
    }

    /** Splits a possibly backtick-quoted, possibly dotted name into lower-case parts. */
    private static List<String> parseName(String name) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '`') {
                if (quoted && i + 1 < name.length() && name.charAt(i + 1) == '`') {
                    part.append('`');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == '.' && !quoted) {
                parts.add(part.toString().toLowerCase(Locale.ROOT));
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString().toLowerCase(Locale.ROOT));
        return parts;
    }

    private static String unescape(char c) {
        switch (c) {
            case 'n': return "\n";
            case 't': return "\t";
            case 'r': return "\r";
            case 'b': return "\b";
            case '0': return "\0";
            case 'Z': return "\u001A";
            case '%':
            case '_':
                return "\\" + c;
            default: return String.valueOf(c);
        }
    }
}
