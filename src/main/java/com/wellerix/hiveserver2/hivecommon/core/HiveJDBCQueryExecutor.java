package com.wellerix.hiveserver2.hivecommon.core;

import com.wellerix.hiveserver2.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IExecution;
import com.wellerix.hiveserver2.dsi.dataengine.interfaces.future.IQueryExecutor;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.Nullable;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterMetadata;
import com.wellerix.hiveserver2.dsi.dataengine.utilities.ParameterType;
import com.wellerix.hiveserver2.hivecommon.api.IExecutorUtility;
import com.wellerix.hiveserver2.support.ILogger;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A prepared Hive text. Neither Hive server takes bound parameters, so the text is cut at its '?'
 * markers (those outside quotes and comments), and each run writes the parameter values into the
 * cuts as Hive literals.
 */
public class HiveJDBCQueryExecutor implements IQueryExecutor {
    private final HiveJDBCStatement m_statement;

    /**
     * The text between the markers: one piece more than there are parameters.
     */
    private final List<String> m_pieces;

    private final List<ParameterMetadata> m_parameters = new ArrayList<>();

    /**
     * @param statement      the DSI statement.
     * @param sql            the text.
     * @param findParameters whether '?' markers are parameters.
     */
    public HiveJDBCQueryExecutor(HiveJDBCStatement statement, String sql, boolean findParameters) {
        m_statement = statement;
        m_pieces = findParameters ? split(sql) : List.of(sql);
        // Hive does not describe parameters; each takes any value, reported as a nullable STRING.
        IColumn type = new ColumnMetadata(null, null, null, null, null, Types.VARCHAR, "STRING",
                statement.getConnection().getSettings().m_stringColumnSize, 0, Nullable.NULLABLE.getIntValue());
        for (int i = 1; i < m_pieces.size(); i++) {
            m_parameters.add(new ParameterMetadata(i, ParameterType.INPUT, type, Nullable.NULLABLE));
        }
    }

    /**
     * Cuts a text at its parameter markers, skipping '...', "..." and `...` quotes (the first two
     * with backslash escapes), -- comments to the end of the line and block comments.
     */
    private static List<String> split(String sql) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if ('\'' == c || '"' == c || '`' == c) {
                for (i++; i < sql.length() && sql.charAt(i) != c; i++) {
                    if ('`' != c && '\\' == sql.charAt(i)) {
                        i++;
                    }
                }
                i++;
            } else if (sql.startsWith("--", i)) {
                i = sql.indexOf('\n', i);
                i = i < 0 ? sql.length() : i;
            } else if (sql.startsWith("/*", i)) {
                i = sql.indexOf("*/", i + 2);
                i = i < 0 ? sql.length() : i + 2;
            } else {
                if ('?' == c) {
                    pieces.add(sql.substring(start, i));
                    start = i + 1;
                }
                i++;
            }
        }
        pieces.add(sql.substring(start));
        return pieces;
    }

    /**
     * @param literals one Hive literal per parameter.
     * @return the text with the literals in place of the markers.
     */
    String buildSql(String[] literals) {
        StringBuilder sql = new StringBuilder(m_pieces.get(0));
        for (int i = 0; i < literals.length; i++) {
            sql.append(literals[i]).append(m_pieces.get(i + 1));
        }
        return sql.toString();
    }

    @Override
    public List<ParameterMetadata> getMetadataForParameters() {
        return m_parameters;
    }

    @Override
    public int getNumParams() {
        return m_parameters.size();
    }

    @Override
    public List<? extends IColumn> getPrepareMetadata() {
        return null;
    }

    @Override
    public IExecution startNewExecution(ILogger log, IExecutorUtility executorUtility) {
        return new HiveJDBCExecution(m_statement, this,
                null == log ? m_statement.getConnection().getConnectionLog() : log, executorUtility);
    }
}
