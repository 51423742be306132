/*
 * Holds one column exposed by a wrapped child join: the source column, whether the parent join
 * condition refers to it, and the quoted name under which the derived table exposes it, such as
 * the synthetic name followed by .`t1id`.
 */
package com.wellerix.hive.hive.querytranslation;

import com.wellerix.hive.dsi.dataengine.interfaces.IColumn;

public class JoinColumnNode {
    private final IColumn column;
    private final boolean predicate;
    private final String columnReferenceName;

    public JoinColumnNode(boolean predicate, IColumn column, String columnReferenceName) {
        this.predicate = predicate;
        this.column = column;
        this.columnReferenceName = columnReferenceName;
    }

    public IColumn getColumn() {
        return column;
    }

    public boolean isPredicate() {
        return predicate;
    }

    public String getColumnReferenceName() {
        return columnReferenceName;
    }
}
