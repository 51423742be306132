/*
 * Records one child join that is wrapped as a derived table: the parent and child joins, the
 * prefix text from the opening SELECT up to FROM, the suffix that closes the parenthesis and names
 * the derived table, and the columns it exposes. The column list is copied when the node is built
 * and again on each read, so neither the caller's list nor a returned list can change the stored
 * one.
 */
package com.wellerix.hive.hive.querytranslation;

import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEJoin;

import java.util.ArrayList;
import java.util.List;

public class JoinNode {
    private final AEJoin parent;
    private final AEJoin child;
    private final String wrapperPrefix;
    private final String wrapperSuffix;
    private final List<JoinColumnNode> predicateColumns;

    public JoinNode(AEJoin parent, AEJoin child, String wrapperPrefix, String wrapperSuffix,
                    List<JoinColumnNode> predicateColumns)
    {
        this.parent = parent;
        this.child = child;
        this.wrapperPrefix = wrapperPrefix;
        this.wrapperSuffix = wrapperSuffix;
        this.predicateColumns = new ArrayList<JoinColumnNode>(predicateColumns);
    }

    public String getWrapperPrefix() {
        return wrapperPrefix;
    }

    public String getWrapperSuffix() {
        return wrapperSuffix;
    }

    public List<JoinColumnNode> getPredicateColumns() {
        return new ArrayList<JoinColumnNode>(predicateColumns);
    }

    public AEJoin getParent() {
        return parent;
    }

    public AEJoin getChild() {
        return child;
    }

}
