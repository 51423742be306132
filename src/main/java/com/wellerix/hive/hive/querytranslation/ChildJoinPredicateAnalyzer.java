/*
 * Walks an algebraic expression tree and, for each join whose parent is also a join, prepares text
 * that wraps the child join in a derived table under a generated name. The constructor runs the
 * walk, so results can be read from getSyntheticJoinProjections as soon as construction ends. For
 * each such child join, visit(AEJoin) first gathers the column references in the parent's
 * comparison condition that do not point at the parent's own table operands. It then builds a
 * SELECT list that aliases every column of the child's table operands, and records all of this as
 * a JoinNode. Recursion happens after recording, so outer joins are listed before the joins nested
 * inside them.
 */
package com.wellerix.hive.hive.querytranslation;

import com.wellerix.hive.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hive.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hive.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ChildJoinPredicateAnalyzer extends AEDefaultVisitor<String> {

    private enum JoinState {
        NULL,
        TRIGGER,
        IGNORE
    }

    /**
     * Aliases keyed by relation; when a table has an entry here, it wins over its correlation name
     * and table name.
     */
    private HashMap<AENamedRelationalExpr, String> m_generatedTableAlias;
    private JoinState m_innerJoinState = JoinState.NULL;
    /**
     * Stays null until the first join with a join parent is visited, so a tree without nested
     * joins leaves it null.
     */
    private List<JoinNode> m_syntheticJoinProjections;

    /**
     * Any ErrorException thrown during the walk is replaced by a general translation error created
     * without the original exception attached.
     */
    public ChildJoinPredicateAnalyzer(IAENode aeNode, HashMap<AENamedRelationalExpr, String> generatedTableAlias) throws ErrorException {
        try {
            this.m_generatedTableAlias = generatedTableAlias;
            defaultVisit(aeNode);
        } catch (ErrorException exc) {
            ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.
                    createGeneralException(HiveJDBCMessageKey.HIVE_TRANSLATION_ERR.name(),
                            "translation error");
            throw errorException;
        }
    }

    public List<JoinNode> getSyntheticJoinProjections() {
        return m_syntheticJoinProjections;
    }

    /**
     * Only the direct children of the operand that are column references are looked at. A
     * reference is kept unless its correlation name matches the parent's left or right table
     * operand, so what remains are columns reached through a non-table operand. A reference that
     * is already in the list (by equals) is not added again.
     */
    private void analyzeParentJoinConditions(Iterator<AEValueExpr> aeValueExprIterator, AEJoin parentJoin, List<AEColumnReference> generateExprForParentJoin) {
        while (aeValueExprIterator.hasNext()) {
            AEValueExpr expr = aeValueExprIterator.next();
            if (expr instanceof AEColumnReference) {
                AEColumnReference columnReference = (AEColumnReference) expr;
                boolean add = true;
                if (parentJoin.getLeftOperand() instanceof AETable && isTableMatch(columnReference, (AETable) parentJoin.getLeftOperand())) {
                    add = false;
                }
                if (parentJoin.getRightOperand() instanceof AETable && isTableMatch(columnReference, (AETable) parentJoin.getRightOperand())) {
                    add = false;
                } if (add && !generateExprForParentJoin.contains(columnReference)) {
                    generateExprForParentJoin.add(columnReference);
                }
            }
        }
    }

    /**
     * Matches on correlation name alone, so a reference matches a table only when it uses the same
     * alias; it returns false when either argument is null.
     */
    private boolean isTableMatch(AEColumnReference columnReference, AETable table) {
        if (null != columnReference && null != table
                && table.getCorrelationName().equals(columnReference.getNamedRelationalExpr().getCorrelationName())) {
            return true;
        }
        return false;
    }

    /**
     * Precedence is generated alias, then correlation name, then bare table name.
     */
    private String getTableNameForLaterSynthesis(AETable aeTable) {
        if (m_generatedTableAlias.containsKey(aeTable)) {
            return m_generatedTableAlias.get(aeTable);
        } else if (aeTable.hasCorrelationName()) {
            return aeTable.getCorrelationName();
        }
        return aeTable.getTableName();
    }

    @Override
    public String visit(AEJoin join) throws ErrorException {
        List<AEColumnReference> generateExprForParentJoin = null;
        String syntheticCorrelationName = null;
        if (join.getParent() instanceof AEJoin) {
            generateExprForParentJoin = new ArrayList<AEColumnReference>();
            AEJoin parentJoin = (AEJoin) join.getParent();
            // Only a comparison condition is analysed; any other condition leaves the predicate
            // list empty, so no column gets marked as a predicate.
            if (null != parentJoin.getJoinCondition() && parentJoin.getJoinCondition() instanceof AEComparison) {
                AEComparison comparison = (AEComparison) parentJoin.getJoinCondition();
                if (null != comparison.getLeftOperand() && null != comparison.getLeftOperand().getChildItr()) {
                    analyzeParentJoinConditions(comparison.getLeftOperand().getChildItr(), parentJoin, generateExprForParentJoin);
                }
                if (null != comparison.getRightOperand() && null != comparison.getRightOperand().getChildItr()) {
                    analyzeParentJoinConditions(comparison.getRightOperand().getChildItr(), parentJoin, generateExprForParentJoin);
                }
            }
            // Eight characters of a random UUID make the derived-table name unlikely to clash
            // within one query, and the backticks quote it for HiveQL.
            String randomString = UUID.randomUUID().toString().substring(0,8);
            syntheticCorrelationName = "`SYNTHJOIN_" + randomString + "`";
            StringBuilder workingColumnSelectString = new StringBuilder();
            workingColumnSelectString.append(" ( SELECT ");
            boolean first = true;
            List<JoinColumnNode> joinColumns = new ArrayList<JoinColumnNode>();
            join.getLeftOperand().getResultSetColumns();
            join.getRightOperand().getReferencedColumns();
            // Columns come only from operands that are plain tables; an operand that is itself a
            // join contributes nothing to the SELECT list.
            for (IColumn columnForLaterSynthesis : join.getLeftOperand().getResultSetColumns()) {
                if (join.getLeftOperand() instanceof AETable) {
                    AETable aeTable = (AETable) join.getLeftOperand();
                    first = buildPrefixString(columnForLaterSynthesis, workingColumnSelectString, joinColumns, getTableNameForLaterSynthesis(aeTable), syntheticCorrelationName, generateExprForParentJoin, first);
                }
            }
            for (IColumn columnForLaterSynthesis : join.getRightOperand().getResultSetColumns()) {
                if (join.getRightOperand() instanceof AETable) {
                    AETable aeTable = (AETable) join.getRightOperand();
                    first = buildPrefixString(columnForLaterSynthesis, workingColumnSelectString, joinColumns, getTableNameForLaterSynthesis(aeTable), syntheticCorrelationName, generateExprForParentJoin, first);
                }
            }
            workingColumnSelectString.append(" FROM ");
            m_innerJoinState = JoinState.IGNORE;
            StringBuilder suffix = new StringBuilder();
            // The suffix closes the parenthesis and names the derived table, so the child join's
            // text can sit between the prefix (which ends in FROM) and this suffix.
            suffix.append(") ").append(syntheticCorrelationName).append(" ");
            if (null == m_syntheticJoinProjections) {
                m_syntheticJoinProjections = new ArrayList<JoinNode>();
            }
            m_syntheticJoinProjections.add(new JoinNode((AEJoin) join.getParent(), join, workingColumnSelectString.toString(), suffix.toString(), joinColumns));
        }
        // Recursing after recording means deeper nested joins are added after the joins that
        // contain them.
        defaultVisit(join);
        return null;
    }

    /**
     * Appends one select item and records its JoinColumnNode, then returns false so every later
     * item is preceded by a comma. Example: correlation name t1 and column id give "`t1`.`id` AS
     * `t1id` " and a reference name of the synthetic name followed by .`t1id`.
     */
    private boolean buildPrefixString(IColumn columnForLaterSynthesis, StringBuilder workingColumnSelectString, List<JoinColumnNode> joinColumns, String tableCorrelationName, String syntheticTableName, List<AEColumnReference> generateExprForParentJoin, boolean first) {
        if (!first) {
            workingColumnSelectString.append(", ");
        }
        first = false;
        String concatColumnNameWithCorrelationName = null;
        if (null != tableCorrelationName && tableCorrelationName.length() > 0) {
            concatColumnNameWithCorrelationName = tableCorrelationName + columnForLaterSynthesis.getName();
        }
        if (tableCorrelationName.length() > 0) {
            workingColumnSelectString.append("`").append(tableCorrelationName).append("`.`").append(columnForLaterSynthesis.getName()).append("`");
        } else {
            workingColumnSelectString.append("`").append(columnForLaterSynthesis.getName()).append("`");
        }

        workingColumnSelectString.append(" AS ").append("`").append(concatColumnNameWithCorrelationName).append("` ");

        boolean isPredicate = false;
        for (AEColumnReference columnReference : generateExprForParentJoin) {
            // Matching uses object identity against the columns of the gathered parent references,
            // not name equality.
            if (columnReference.getColumn() == columnForLaterSynthesis) {
                isPredicate = true;
            }
        }
        joinColumns.add(new JoinColumnNode(isPredicate, columnForLaterSynthesis, syntheticTableName + ".`" + concatColumnNameWithCorrelationName + "`"));
        return first;
    }

    /**
     * Visits every child and joins their returned strings; the constructor ignores this text and
     * relies only on the walk's side effect on m_syntheticJoinProjections.
     */
    @Override
    public String defaultVisit(IAENode node) throws ErrorException {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<? extends IAENode> iter = node.getChildItr();
        while(iter.hasNext()) {
            stringBuilder.append(iter.next().acceptVisitor(this));
        }
        return stringBuilder.toString();
    }
}
