package com.wellerix.hive.hive.querytranslation;

import com.wellerix.hive.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hive.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.hive.dsi.dataengine.utilities.ExecutionContexts;
import com.wellerix.hive.hivecommon.api.ServerVersion;
import com.wellerix.hive.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hive.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hive.hivecommon.querytranslation.IQueryTranslator;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.statement.AEStatements;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.statement.IAEStatement;
import com.wellerix.hive.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;

public class HiveQueryTranslator implements IQueryTranslator {

    private ArrayList<IColumn> m_selectColumnRef;

    /**
     * Translates the AEStatements object into hive query.
     * @param statements The AE statement object containing the query statements.
     * @param parameters The parameters for converted embedded string queries
     * @param executor The query executor passed to the visitor.
     * @param serverVersion The version of the connected server.
     * @return The HiveQL query.
     * @throws ErrorException Error translating query.
     */
    public String translate(AEStatements statements, ExecutionContexts parameters, SqlQueryExecutor executor, ServerVersion serverVersion)
            throws ErrorException {
        // Only the first statement is translated.
        Iterator<IAEStatement> it = statements.getStatementItr();
        Iterator<ExecutionContext> paramIt = parameters.contextIterator();
        // The statement and the parameter context must both be present; if either is missing, a
        // translation error is thrown.
        if (it.hasNext() && paramIt.hasNext()) {
            return translate(it.next(),paramIt.next(), executor, serverVersion);
        } else {
            ErrorException exc = HiveJDBCCommonDriver.s_HiveMessages.
                    createGeneralException(HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                            "translation error");
            throw exc;
        }
    }

    /**
     * Only queries are accepted; any other statement type is rejected with a fixed error.
     */
    public String translate(IAEStatement statement, ExecutionContext context, SqlQueryExecutor executor, ServerVersion serverVersion) throws ErrorException {
        if (! (statement instanceof AEQuery)) {
            throw new ErrorException("error", "Only AEQuery is supported.", 0);
        }
        AEQuery query = (AEQuery) statement;
        HiveQLAENodeVisitor visitor = new HiveQLAENodeVisitor(context, executor, serverVersion);
        String sql = query.acceptVisitor(visitor);
        // The result columns are captured only after the visitor succeeds, so a failed translation
        // leaves the columns from the previous call in place.
        m_selectColumnRef = query.createResultSetColumns();
        return sql;
    }

    /**
     * Get the select columns.
     */
    public ArrayList<IColumn> getSelectColumns() {
        // Returns null until a translate call has succeeded.
        return m_selectColumnRef;
    }
}
