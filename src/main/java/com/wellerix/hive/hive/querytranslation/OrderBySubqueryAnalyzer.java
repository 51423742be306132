/*
 * Walks an AESort or AETop subtree once, from its constructor, to decide whether the ORDER BY must
 * be wrapped in a subquery; callers then read the two is-build flags. Under an AESort, each
 * projection item is visited under its own column number. Column references save backquoted names
 * into m_selectColumnRef, and most expression visits save a typed SelectNode into
 * m_columnFullNameRef. The sort specs' column names then go into m_orderByColumnRef, and
 * subqueryBuildtrigger compares the three maps. An enclosing AETop visits its children, including
 * the sort, and then takes over or recomputes the decision.
 */
package com.wellerix.hive.hive.querytranslation;

import com.wellerix.hive.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hive.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hive.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hive.hivecommon.querytranslation.ScalarFunctionTranslator;
import com.wellerix.hive.sqlengine.aeprocessor.AEQTableName;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.AENodeList;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.AESortSpec;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEAggregate;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AESort;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AETop;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEAdd;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEConcat;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AECountStarAggrFn;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEDivide;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEMultiply;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AENegate;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AERename;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AESearchedCase;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AESearchedWhenClause;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AESubtract;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/*
 * This class is visitor of a query tree to determine if we need to wrap the Order By list with a subquery. We scan the
 * query by visiting the AESort and AETop node.
 */

public class OrderBySubqueryAnalyzer extends AEDefaultVisitor<String> {

    // Indicator for current visiting column in order by list
    private int m_currentColumnNumber;

    // Indicator for top n. Hive uses LIMIT, so it has different format as TOP N
    private boolean m_launchExtraWhereClause;

    // Indicator for region to look for order by list and region we don't need to look for order by list
    private boolean m_processingSelectList;
    /**
     * True only while visit(AESort) walks the projection list; saveColumnRef and saveFullColumnRef
     * write the select-side maps only while it is set.
     */
    private boolean m_orderBYprocessingSelectList;

    // Indicator for region of order by list
    private boolean m_processingOrderByList;

    // Indicator for tracing order node
    private boolean m_processingOrderNode;

    // Indicator for Star in subquery
    private boolean m_canReplaceListWithStar;

    // Indicator for subquery generation
    private boolean m_isBuildOrderBySubqueryFromAETop;
    /**
     * Set by visit(AESort). visit(AETop) clears it when it moves the request to the AETop flag, so
     * after an AETop walk at most one of the two is true.
     */
    private boolean m_isBuildOrderBySubqueryFromAESort;

    // Since we want to figure out if the Order By list should be renamed, we maintain two maps: SELECT list
    // columns and mapped order by columns
    private HashMap<Integer, String> m_selectColumnRef;
    /**
     * Keyed 0, 1, 2… in order-by list order, because saveColumnRef uses the current map size as
     * the key.
     */
    private HashMap<Integer, String> m_orderByColumnRef;
    /**
     * Keyed by select column number; the SelectNode type of the entry decides the outcome when
     * subqueryBuildtrigger finds a matching order-by name.
     */
    private HashMap<Integer, SelectNode> m_columnFullNameRef;
    /**
     * Holds the schema_table alias that visit(AETable) makes for tables without a correlation
     * name, so later column references are qualified by that alias.
     */
    private HashMap<AENamedRelationalExpr, String> m_generatedTableAlias;

    /**
     * Resets all state, then runs the visitor right away, so the flags are final when the
     * constructor returns.
     */
    public OrderBySubqueryAnalyzer(AESort sort) throws ErrorException {
        m_currentColumnNumber = 0;
        m_launchExtraWhereClause = false;
        m_processingSelectList = false;
        m_orderBYprocessingSelectList = false;
        m_processingOrderByList = false;
        m_processingOrderNode = false;
        m_canReplaceListWithStar = false;
        m_isBuildOrderBySubqueryFromAETop = false;
        m_isBuildOrderBySubqueryFromAESort = false;
        m_selectColumnRef = new HashMap<Integer, String>();
        m_orderByColumnRef = new HashMap<Integer, String>();
        m_columnFullNameRef = new HashMap<Integer, SelectNode>();
        m_generatedTableAlias = new HashMap<>();
        sort.acceptVisitor(this);
    };

    public OrderBySubqueryAnalyzer(AETop top) throws ErrorException {
        m_currentColumnNumber = 0;
        m_launchExtraWhereClause = false;
        m_processingSelectList = false;
        m_orderBYprocessingSelectList = false;
        m_processingOrderByList = false;
        m_processingOrderNode = false;
        m_canReplaceListWithStar = false;
        m_isBuildOrderBySubqueryFromAETop = false;
        m_isBuildOrderBySubqueryFromAESort = false;
        m_selectColumnRef = new HashMap<Integer, String>();
        m_orderByColumnRef = new HashMap<Integer, String>();
        m_columnFullNameRef = new HashMap<Integer, SelectNode>();
        m_generatedTableAlias = new HashMap<>();
        // Dispatches to visit(AETop), which visits the children, including any AESort, with this
        // same instance, so the sort-level maps and flags are shared with the top-level decision.
        top.acceptVisitor(this);
    };

    @Override
    public String visit(AEValueExprList valExprList) throws ErrorException {

        Iterator<AEValueExpr> iter = valExprList.getChildItr();
        while (iter.hasNext()) {
            iter.next().acceptVisitor(this);
        }

        return null;
    }

    @Override
    public String visit(AEColumnReference column) throws ErrorException {
        // Identify column names in the format of table.columnName
        String columnQualifier = null;
        // A generated alias from visit(AETable) takes precedence over the relation's own
        // correlation name.
        AENamedRelationalExpr namedRelation = column.getNamedRelationalExpr();

        if (m_generatedTableAlias.containsKey(namedRelation)) {
            columnQualifier = m_generatedTableAlias.get(namedRelation);
        } else {
            columnQualifier = namedRelation.getCorrelationName();
        }

        String columnTable = column.getNamedRelationalExpr().getQTableName().getTableName();
        IColumn baseColumn = column.getNamedRelationalExpr().getBaseColumn(column.getColumnNum());

        // With a qualifier, the select or order map gets the column's name and the full map gets
        // the base column's name. For example, base column amount exposed as total saves `total`
        // and NORMAL `amount`.
        if (columnQualifier.length() > 0) {
            saveColumnRef("`" + column.getName() + "`");
            saveFullColumnRef(new SelectNode(SelectType.NORMAL, "`" + baseColumn.getName() + "`"));
        } else if (columnTable.length() > 0) {
            saveColumnRef("`" + baseColumn.getName() + "`");
            saveFullColumnRef(new SelectNode(SelectType.NORMAL, "`" + baseColumn.getName() + "`"));
        } else {
            // With neither, only the name is saved and the full map gets no entry for this column.
            saveColumnRef("`" + column.getName() + "`");
        }

        return null;
    }

    @Override
    public String visit(AERename rename) throws ErrorException {
        // Acts only when the column already has a full entry whose text lacks the label. It then
        // replaces that entry with a RENAME node. For example, NORMAL `amount` under label total
        // becomes RENAME `total`, while label amount leaves it NORMAL.
        if (null != m_columnFullNameRef.get(m_currentColumnNumber) && !m_columnFullNameRef
                .get(m_currentColumnNumber).getSubqueryColumnName()
                .contains("`" + rename.getLabel() + "`")) {

            saveFullColumnRef(new SelectNode(SelectType.RENAME, "`" + rename.getLabel() + "`"));
        }
        return null;
    }

    @Override
    public String visit(AETable tableNode) throws ErrorException {
        // Builds the backquoted FROM-item text and returns it.
        StringBuilder nameBuilder = new StringBuilder();

        AEQTableName tableQName = tableNode.getBaseQTableName();

        if (tableQName.hasSchemaName()) {
            nameBuilder.append('`').append(tableQName.getSchemaName()).append("`.");
        }

        nameBuilder.append('`').append(tableQName.getTableName()).append('`');

        if (tableNode.hasCorrelationName()) {
            nameBuilder.append(' ').append('`').append(tableNode.getCorrelationName())
                    .append('`');
        } else {
            // For example, schema sales and table orders with no correlation name give
            // "`sales`.`orders` `sales_orders`", and sales_orders is recorded for column
            // references.
            String corrName =
                tableQName.getSchemaName() + "_" + tableQName.getTableName();
            m_generatedTableAlias.put(tableNode, corrName);
            nameBuilder.append(' ').append('`').append(corrName).append('`');
        }

        return nameBuilder.toString();
    }

    @Override
    public String visit(AEScalarFn scalarFn) throws ErrorException {
        // The translator is given this visitor, so it can call back into it while translating the
        // function.
        String scalarResult =
            (new ScalarFunctionTranslator(this, ScalarFunctionTranslator.SERVER_TYPE.HIVE))
                    .translateScalarFunction(scalarFn);

        // Recorded as RENAME, so an order-by column that matches a function result makes
        // subqueryBuildtrigger return true.
        saveFullColumnRef(new SelectNode(SelectType.RENAME, scalarResult));
        return scalarResult;
    }

    @Override
    public String visit(AESelect select) throws ErrorException {
        Iterator<IAENode> whereIter = select.getChildItr();

        // The first child is visited before the second; the children are taken from the iterator
        // in this order.
        whereIter.next().acceptVisitor(this);
        if (m_launchExtraWhereClause) {
            if (select.getOperand() instanceof AEAggregate) {
                whereIter.next().acceptVisitor(this);
            } else {
                whereIter.next().acceptVisitor(this);
            }
            m_launchExtraWhereClause = false;
        } else {
            whereIter.next().acceptVisitor(this);
        }

        return null;
    }

    @Override
    public String visit(AENegate negate) throws ErrorException {
        // The placeholder is saved before the operand is visited, so any save for the same column
        // made inside the operand replaces it.
        saveFullColumnRef(new SelectNode(SelectType.GNEGATE, "GNEGATE TEMP RESULT"));

        defaultVisit(negate);

        return null;
    }

    @Override
    public String visit(AETop top) throws ErrorException {
        if(top.isPercent()) {

        }

        Iterator<IAENode> topIter = top.getChildItr();

        // Both children are visited in iterator order before the flags are examined, so a sort
        // below has already run.
        topIter.next().acceptVisitor(this);
        topIter.next().acceptVisitor(this);

        // If the AESort below already asked for a subquery, that request moves to the AETop flag.
        // This way at most one of the two flags is set by this path.
        if (m_isBuildOrderBySubqueryFromAESort) {
            m_isBuildOrderBySubqueryFromAESort = false;
            m_isBuildOrderBySubqueryFromAETop = true;
        } else {
            // With no request from a sort, the same condition as in visit(AESort) is evaluated on
            // the current maps.
            m_isBuildOrderBySubqueryFromAETop = subqueryBuildtrigger() && m_processingOrderNode
                && m_canReplaceListWithStar == false;
        }
        return null;
    }

    @Override
    public String visit(AESort sort) throws ErrorException {
        m_processingOrderNode = true;
        // The cast requires the sort's operand to be an AEProject; any other operand throws
        // ClassCastException.
        AEProject project = (AEProject) sort.getOperand();
        // The select list comes first, each item under its own column number, so that its names
        // and full entries can be compared with the order-by names.
        m_orderBYprocessingSelectList = true;
        // Runs sort.getColumnCount() times and uses each index as a projection list position, so
        // the project must have at least that many items.
        for (int i = 0; i < sort.getColumnCount(); i++) {
            m_currentColumnNumber = i;
            project.getProjectionList().getChild(i).acceptVisitor(this);
        }
        m_orderBYprocessingSelectList = false;
        // Order-by names come from the project's column metadata for each spec, not from visiting
        // expressions.
        m_processingOrderByList = true;
        for (AESortSpec spec : sort.getSortSpecs()) {
            IColumn sortColumn = project.getColumn(spec.getColumnNumber());
            saveColumnRef("`" + sortColumn.getName() + "`");
        }
        m_processingOrderByList = false;
        // Requires a sort node to have been seen, and m_canReplaceListWithStar to be false.
        m_isBuildOrderBySubqueryFromAESort = subqueryBuildtrigger() && m_processingOrderNode
            && m_canReplaceListWithStar == false;
        return null;
    }

    @Override
    public String visit(AENodeList<? extends IAENode> nodeList) throws ErrorException {
        Iterator<? extends IAENode> itr = nodeList.getChildItr();

        if (itr.hasNext()) {
            itr.next().acceptVisitor(this);

            while (itr.hasNext()) {
                itr.next().acceptVisitor(this);
            }
        }

        return null;
    }

    /**
     * Scans select columns 0 through the last visited column number. The first one whose name is
     * also an order-by name decides: RENAME gives true, any other type gives false. When no name
     * matches, the result is true. For example, select {0:`id`, 1:`total`} with order {0:`total`}
     * matches at 1 and returns true if entry 1 is RENAME; ordering by `id` matches at 0 with
     * NORMAL and returns false.
     */
    private boolean subqueryBuildtrigger() {
        for (int i = 0; i <= m_currentColumnNumber; i++) {
            if (m_orderByColumnRef.containsValue((m_selectColumnRef.get(i)))) {
                // Now we have true Hive alias from AERename
                if (m_columnFullNameRef.get(i).getType() == SelectType.RENAME) {
                    return true;
                } else { // Other alias from Select node should be ignored
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Select entries are keyed by the current column number, so a later save for the same column
     * replaces an earlier one. Order-by entries are keyed by their place in the order-by list.
     */
    private void saveColumnRef(String column) {
        // A later save for the same column number replaces the earlier one.
        if (m_orderBYprocessingSelectList) {
            m_selectColumnRef.put(m_currentColumnNumber, column);
        }
        if (m_processingOrderByList) {
            // Keys follow insertion order, and duplicate names are kept as separate entries.
            m_orderByColumnRef.put(m_orderByColumnRef.size(), column);
        }
    }

    private void saveFullColumnRef(SelectNode columnNode) {
        // Both flags are checked, so full entries are written only during the select-list pass.
        if (m_orderBYprocessingSelectList && !m_processingOrderByList) {
            m_columnFullNameRef.put(m_currentColumnNumber, columnNode);
        }
    }

    /**
     * Visits the children in iterator order and joins their returned strings in that order.
     */
    public String defaultVisit(IAENode node) throws ErrorException {
        // Enumerates the children of the given node.
        // Compiles strings for the operand, any left operand, and any right operand.
        StringBuilder result = new StringBuilder();

        Iterator<? extends IAENode> iter = node.getChildItr();
        while (iter.hasNext()) {
            result.append(iter.next().acceptVisitor(this));
        }

        return result.toString();
    }

    public boolean isBuildOrderBySubqueryFromAETop() {
        return this.m_isBuildOrderBySubqueryFromAETop;
    }

    public boolean isBuildOrderBySubqueryFromAESort() {
        return this.m_isBuildOrderBySubqueryFromAESort;
    }

    private static String escapeStringLiteral(String value, boolean escapeBackSlash) {
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. For example, it's becomes it\'s.
        if (escapeBackSlash) {
            return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
        } else {
            return value.replace("'", "\\'").replace("\"", "\\\"");
        }
    }

    @Override
    public String visit(AELiteral literal) throws ErrorException {
        String literalResult = "";
        // The literal's text only goes into the full map, and the method returns null for every
        // supported type.
        switch (literal.getLiteralType()) {
            case CHARSTR:
                // Escape the string and wrap in single quotes.
                literalResult = "'" + escapeStringLiteral(literal.getStringValue(), true) + "'";
                saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult));
                break;
            case DECIMAL:
            case APPROXNUM:
            case USINT:
                literalResult = literal.getStringValue();
                saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult));
                break;
            case NULL:
                literalResult = "NULL";
                saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult));
                break;
            case DATE:
                literalResult = "CAST('" + literal.getStringValue() + "' AS DATE)";
                saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult));
                break;
            case TIMESTAMP:
                literalResult = "CAST('" + literal.getStringValue() + "' AS TIMESTAMP)";
                saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult));
                break;
            case DATATYPE:
                // A DATATYPE literal, such as the type argument of a function, has no text.
                break;
            default:
                // Any literal type not listed fails with SQLSTATE 42000.
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), new String[] {
                        "42000",
                        "Syntax error or access violation",
                        "Literal type not supported: "
                            + literal.getLiteralType().name() });
        }
        return null;
    }

    @Override
    public String visit(AEAdd add) throws ErrorException {
        // Addition on character operands is handled as concatenation through a new AEConcat built
        // over the same two operands.
        if (add.getTypeMetadata().isCharacterType()) {
            visit(new AEConcat(null, add.getLeftOperand(), add.getRightOperand()));
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("(");

        builder.append(add.getLeftOperand().acceptVisitor(this));
        builder.append(" + ");
        builder.append(add.getRightOperand().acceptVisitor(this));

        builder.append(")");

        // This save comes after the operands are visited, so the CALCULATE entry replaces any
        // entry they saved for this column; the same holds for subtract, divide and multiply.
        saveFullColumnRef(new SelectNode(SelectType.CALCULATE, builder.toString()));

        return null;
    }

    @Override
    public String visit(AEConcat concat) throws ErrorException {
        StringBuilder sb = new StringBuilder();
        sb.append("CONCAT(");

        // Nested concatenations on the left are flattened with a stack. The right operand is
        // pushed before the left, so operands are popped left to right. For example,
        // CONCAT(CONCAT(a, b), c) yields CONCAT(a, b, c) rather than nested calls.
        if (concat.getLeftOperand() instanceof AEConcat) {
            AEConcat cc = (AEConcat) concat.getLeftOperand();
            Stack<AEValueExpr> st = new Stack<AEValueExpr>();
            st.push(cc.getRightOperand());
            st.push(cc.getLeftOperand());
            boolean first = true;
            while (!st.isEmpty()) {
                AEValueExpr top = st.pop();
                if (top instanceof AEConcat) {
                    cc = (AEConcat) top;
                    st.push(cc.getRightOperand());
                    st.push(cc.getLeftOperand());
                } else {
                    if (!first) {
                        sb.append(", ");
                    }
                    sb.append(top.acceptVisitor(this));
                    first = false;
                }
            }
        } else {
            sb.append(concat.getLeftOperand().acceptVisitor(this));
        }

        // The left side has already written text, so each flattened right-hand leaf is prefixed
        // with a comma separator.
        if (concat.getRightOperand() instanceof AEConcat) {
            AEConcat cc = (AEConcat) concat.getRightOperand();
            Stack<AEValueExpr> st = new Stack<AEValueExpr>();
            st.push(cc.getRightOperand());
            st.push(cc.getLeftOperand());
            while (!st.isEmpty()) {
                AEValueExpr top = st.pop();
                if (top instanceof AEConcat) {
                    cc = (AEConcat) top;
                    st.push(cc.getRightOperand());
                    st.push(cc.getLeftOperand());
                } else {
                    sb.append(", ").append(top.acceptVisitor(this));
                }
            }
        } else {
            sb.append(", ").append(concat.getRightOperand().acceptVisitor(this));
        }

        sb.append(")");

        // Saved after all operands are visited, so it replaces their entries for this column.
        saveFullColumnRef(new SelectNode(SelectType.CONCAT, sb.toString()));

        return null;
    }

    @Override
    public String visit(AESubtract sub) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(sub.getLeftOperand().acceptVisitor(this));
        builder.append(" - ");
        builder.append(sub.getRightOperand().acceptVisitor(this));
        builder.append(")");

        saveFullColumnRef(new SelectNode(SelectType.CALCULATE, builder.toString()));

        return null;
    }

    @Override
    public String visit(AEDivide div) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(div.getLeftOperand().acceptVisitor(this));
        builder.append(" / ");
        builder.append(div.getRightOperand().acceptVisitor(this));
        builder.append(")");

        saveFullColumnRef(new SelectNode(SelectType.CALCULATE, builder.toString()));

        return null;
    }

    @Override
    public String visit(AEMultiply multiply) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(multiply.getLeftOperand().acceptVisitor(this));
        builder.append(" * ");
        builder.append(multiply.getRightOperand().acceptVisitor(this));
        builder.append(")");

        saveFullColumnRef(new SelectNode(SelectType.CALCULATE, builder.toString()));

        return null;
    }

    @Override
    public String visit(AECountStarAggrFn aeCountStarAggrFn) throws ErrorException {
        saveFullColumnRef(new SelectNode(SelectType.COUNTSTAR, "COUNT(*)"));

        return null;
    }

    @Override
    public String visit(AESearchedCase searchedCase) throws ErrorException {
        StringBuilder sb = new StringBuilder("(CASE ");

        // The WHEN clauses are visited through the node-list visit, in list order.
        sb.append(visit(searchedCase.getWhenClauseList()));

        AEValueExpr elseClause = searchedCase.getElseClause();
        // The ELSE part is optional; without it, only the WHEN text and END are written.
        if (null != elseClause) {
            sb.append(" ELSE ").append(elseClause.acceptVisitor(this));
        }

        sb.append(" END)");

        // Saved last, so the whole CASE entry replaces the SEARCH entries saved by its WHEN
        // clauses.
        saveFullColumnRef(new SelectNode(SelectType.SEARCH, sb.toString()));
        return null;
    }

    @Override
    public String visit(AESearchedWhenClause searchedWhen) throws ErrorException {
        StringBuilder sb = new StringBuilder();

        sb.append("WHEN ").append(searchedWhen.getWhenCondition().acceptVisitor(this));
        sb.append(" THEN ").append(searchedWhen.getThenExpression().acceptVisitor(this));

        // Each WHEN clause saves its own SEARCH entry; for a clause inside a CASE, the enclosing
        // visit later replaces it.
        saveFullColumnRef(new SelectNode(SelectType.SEARCH, sb.toString()));
        return sb.toString();
    }
}
