package com.wellerix.hive.hive.querytranslation;

import com.wellerix.hive.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AECrossJoin;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * This class is visitor of a query tree to determine if we can replace the select list with a star. We scan the select
 * node within the query by visiting the AEProject.
 */

public class SelectListAnalyzer extends AEDefaultVisitor<Void> {

    /**
     * The tables are kept in the order they are visited. That order must match the order of the
     * project's columns for a star to be equivalent.
     */
    private ArrayList<AETable> m_tables;
    private int m_numColumns;
    private boolean m_canReplaceListWithStar;

    /**
     * Initialize and analyze the associated AEProject node.
     *
     * @param project - An AEProject node to analyze
     */
    public SelectListAnalyzer(AEProject project) throws ErrorException {
        // The result starts as true and is only ever switched to false. m_numColumns starts at the
        // int default of 0.
        m_tables = new ArrayList<>();
        m_canReplaceListWithStar = true;
        project.acceptVisitor(this);
    }

    @Override
    public Void visit(AEValueExprList valExprList) throws ErrorException {
        visitChildren(valExprList);
        return null;
    }

    @Override
    public Void visit(AEProject project) throws ErrorException {
        Iterator<IAENode> projectIter = project.getChildItr();
        // Only the project's first child is visited. Any node type without an override below turns
        // the result false through defaultVisit.
        projectIter.next().acceptVisitor(this);

        // check that the project list has as many columns as all visited tables together
        if (m_numColumns != project.getColumnCount()) {
            m_canReplaceListWithStar = false;
            return null;
        }
        // now see if the tables and column order on the project list is the same
        int currentColInProjectList = 0;
        // Project columns must follow the tables column by column. For example, tables t1(a,b) and
        // t2(c) require the project list a, b, c. Names are compared case-insensitively.
        for (AETable table : m_tables) {
            String currentTableName = table.getBaseTableName();
            String currentSchemaName = table.getSchemaName();

            for (int currentColInTable = 0; currentColInTable < table.getColumnCount(); currentColInTable++) {
                IColumn columnInTable = table.getBaseColumn(currentColInTable);
                IColumn columnInProj = project.getColumn(currentColInProjectList++);
                if (!columnInTable.getName().equalsIgnoreCase(columnInProj.getName()) ||
                    !currentTableName.equalsIgnoreCase(columnInProj.getTableName()) ||
                    !hasMatchingSchemaName(columnInProj.getSchemaName(), currentSchemaName)) {
                    m_canReplaceListWithStar = false;
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    public Void visit(AECrossJoin join) throws ErrorException {
        visitChildren(join);
        return null;
    }

    @Override
    public Void visit(AEJoin join) throws ErrorException {
        // Only the first two children are visited, left then right, so tables are collected in
        // join order.
        Iterator<IAENode> nodeItr = join.getChildItr();
        nodeItr.next().acceptVisitor(this);
        nodeItr.next().acceptVisitor(this);
        return null;
    }

    @Override
    public Void visit(AETable table) throws ErrorException {
        // The column count is summed over all tables. visit(AEProject) requires an exact match
        // with the project's column count.
        m_tables.add(table);
        m_numColumns += table.getColumnCount();
        return null;
    }

    @Override
    public Void defaultVisit(IAENode node) throws ErrorException {
        // Presence of any other types of nodes prevents remapping to a plain star.
        m_canReplaceListWithStar = false;
        return null;
    }

    /**
     * Indicates whether the query represented by the analyzed AEProject can be converted from a select list to a star.
     *
     * @return true if the list can be converted from a select list of columns to a select star; otherwise false
     */
    public boolean canReplaceListWithStar() {
        return m_canReplaceListWithStar;
    }

    /**
     * Case-insensitive match. An empty schema on either side also matches "default" on the other
     * side.
     */
    private boolean hasMatchingSchemaName(String lhs, String rhs) {
        if (lhs.equalsIgnoreCase(rhs)) {
            return true;
        }
        if (lhs.length() == 0 && rhs.equalsIgnoreCase("default")) {
            return true;
        }
        if (rhs.length() == 0 && lhs.equalsIgnoreCase("default")) {
            return true;
        }
        return false;
    }

    private void visitChildren(IAENode node) throws ErrorException {
        Iterator<? extends IAENode> iter = node.getChildItr();
        while (iter.hasNext()) {
            iter.next().acceptVisitor(this);
        }
    }
}
