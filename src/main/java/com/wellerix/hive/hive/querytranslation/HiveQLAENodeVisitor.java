/*
 * Translates a tree of AE nodes into a HiveQL query string: each visit method renders one node and
 * returns its text, and parents splice together the strings their children return. visit(AEQuery)
 * has to run first, because it fills the generated table alias map and the list of joins needing
 * synthetic projection, and column, table and join visits read both. Many mutable fields act as
 * shared state between visits. Stage flags decide how column references are aliased, and the join
 * and subquery states let comparisons turn an inner join with a non-equality condition into CROSS
 * JOIN ... WHERE, so the order in which children are visited matters. For ORDER BY and TOP,
 * references saved while visitProject walks the select list are later used to wrap the query in a
 * subquery with a random name and select those columns from it.
 */
package com.wellerix.hive.hive.querytranslation;

import com.wellerix.hive.dsi.dataengine.interfaces.IColumn;
import com.wellerix.hive.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hive.dsi.dataengine.utilities.ExecutionContext;
import com.wellerix.hive.dsi.dataengine.utilities.ParameterInputValue;
import com.wellerix.hive.hivecommon.api.ServerVersion;
import com.wellerix.hive.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hive.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hive.hivecommon.querytranslation.ScalarFunctionTranslator;
import com.wellerix.hive.sqlengine.aeprocessor.AEQTableName;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.AENodeList;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.AESortSpec;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.AETreeWalker;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.IAENode;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.bool.AEAnd;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.bool.AEComparison;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.bool.AEInPredicate;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.bool.AELikePredicate;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.bool.AENot;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.bool.AENullPredicate;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.bool.AEOr;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEAggregate;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AECrossJoin;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEDistinct;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEJoin;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AEProject;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AESelect;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AESort;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AESubQuery;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AETable;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.relation.AETop;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.statement.AEQuery;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEAdd;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEConcat;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AECountStarAggrFn;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEDivide;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEGeneralAggrFn;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AELiteral;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEMultiply;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AENegate;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AENull;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AERename;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AESearchedCase;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AESearchedWhenClause;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AESimpleCase;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AESimpleWhenClause;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AESubtract;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.wellerix.hive.sqlengine.aeprocessor.aetree.value.AEValueExprList;
import com.wellerix.hive.sqlengine.dsiext.dataengine.SqlQueryExecutor;
import com.wellerix.hive.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * This visitor is for translating from an AETree into the Hive SQL dialect.
 *
 */
public class HiveQLAENodeVisitor extends AEDefaultVisitor<String>
{
    //Private Enumeration
    //This is for the inner join cases where we need to determine which case
    //to invoke, adding inherent join condition or constructing a new join
    //condition
    private enum JoinState 
    {
        NULL,    // no join has been visited yet
        TRIGGER, // set when a join is being visited
        IGNORE   // set after a join has been translated or while inside a subquery
    };
    
    
    
    // Execution context holding the input parameter values
    private ExecutionContext m_params;
    
    // This is for getting a parameter from the SQL Engine and optionally
    // a metadata value.
    private SqlQueryExecutor m_executor;
    
    
    // Used to pick the OUTER JOIN syntax for old or unknown server versions.
    private ServerVersion m_serverVersion;
    
    // The type of the join currently being translated.
    private AEJoin.AEJoinType m_currentJoinType = null;
    
    // Keeps track of all selected columns for the order by handling
    private String m_currentSelectList = "";
    
    // Position of the projected column currently being processed, so that
    // its reference is stored at the right place of the select list.
    private int m_currentColumnNumber = 0;
    
    // Set when an inner join condition is not a plain equality and has to be
    // emitted as an extra WHERE condition.
    private boolean m_launchExtraWhereClause = false;
    
    // To check whether hiveQL parameters contain any OR operator in JOIN condition
    // This is to help deciding whether a condition contains multiple equi-part of 
    // equality conditions
    private boolean m_containORoperatorInJoin = false;
    
    // This is to help generate the synthetic project statement
    // If there is distinct keyword involves, then skip the synthetic projection
    private boolean m_hasDistinct = false;
    
    //This flag is for identifying a composed where-in join
    private String m_subqueryState = "NULL";
    
    //This flag is playing a back-up role for identifying a composed where-in join
    private boolean m_hasSubquery = false;
    
    //This flag is for keeping track of inner join states
    private JoinState m_innerJoinState = JoinState.NULL;
    
    //These flags are for determining which project list visiting stage
    //is the current processing stage.
    private boolean m_processingSelectList = false;
    /**
     * Set by visitProject while the select list under an AESort is visited; saveFullColumnRef
     * records references only while this is set and the sort list flag is not.
     */
    private boolean m_processingOrderBySelectList = false;
    
    //This flag is for along with m_processingOrderBySelectList to distinguish
    //select list from order by category inside of AESort order by fromClause
    private boolean m_processingOrderByFromClause = false;
    
    //This flag is to help indicate which node we are in when operating on AESort case
    //between select list and sortspecs
    private boolean m_processingOrderBySortList = false;
    
    //This flag is toggled when we close off select list and fromclause and start processing
    //sortspecs, which are lists, inside of AESort
    private boolean m_processingOrderByList = false;
    
    //This flag is set once an AESort node has been entered.
    private boolean m_processingOrderNode = false;
    
    //This is for capturing the regular star case.
    private boolean m_canReplaceListWithStar = false;
    
    //This is for determining whether an order by key word has to be appropriated to a subquery building.
    private boolean m_isBuildSubQueryForOrderBy = false;
    
    //The two flag below are used along with the complicated order by case, when a subquery needs to be
    //built from one of the AEnode such as aesort or ae top. These two flags are for determining which
    //AENode needs to process the subquery.
    private boolean m_isBuildSubQueryForOrderByFromAESort = false;
    /**
     * visit(AESort) visits its project directly, instead of through visitProject, when either this
     * flag or the AESort flag is set; the AESort visit clears this one after that use.
     */
    private boolean m_isBuildSubQueryForOrderByFromAETop = false;
    
    //need to synthesize column project from this list of join
    private List<JoinNode> m_joinsForSyntheticProjection;
    
    //this is to help determine which column to be put between concat()
    //and later need to be extracted if any order by used on this concat column
    private List<IColumn> m_selectConcatColumnRef;
    
    //this is for assisting order by key word to order by corresponding column
    //by keeping track of position in the select-list
    private HashMap<Integer, SelectNode> m_columnFullNameRef;
    
    //this is to indicate whether operation on certain AENode is processed or not.
    //For preventing specific column from being at the multiple times evaluation.
    private boolean m_processingScalarFn = false;
    /**
     * These flags are checked by buildQualifiedColumnName, so a column inside a negation, general
     * aggregate or rename is neither given a concat alias nor replaced by a persisted alias.
     */
    private boolean m_processingNegateFn = false;
    private boolean m_processingGeneralAggrFn = false;
    private boolean m_processingRename = false;
    
    //Set while an order by subquery is being built; disables the reuse of
    //persisted column aliases.
    private boolean m_processingOrderBySubquery = false;
    
    //Store the persistent alias reference for selected column also the original columnMetadata handled
    //for comparison if necessary.
    private List<SelectNode> m_columnFullNameRefPersisting;
    
    //Store the generated alias name for each table node which has not been assigned one
    //we maintain this because we need to make sure we generate consistent names across 
    // multiple AETree passes.
    private HashMap<AENamedRelationalExpr, String> m_generatedTableAlias;

    /**
     * Constructor.
     */
    public HiveQLAENodeVisitor(
        ExecutionContext        parameters, 
        SqlQueryExecutor        executor,
        ServerVersion           serverVersion)
    {
        m_params = parameters;
        m_executor = executor;
        m_serverVersion = serverVersion;
        //initialize the column reference hash-map
        m_columnFullNameRef = new HashMap<Integer, SelectNode>();
        //initialize the column persisting reference list
        m_columnFullNameRefPersisting = new ArrayList<SelectNode>();
        // The alias map stays null until visit(AEQuery) fills it, so visiting an AEColumnReference
        // or AETable before the query node fails on the containsKey call.
        m_generatedTableAlias = null;       
    }

    /**
     * Adds a comma-separated list of value expressions;
     * used for a select list.
     */
    @Override
    public String visit(AEValueExprList valExprList) throws ErrorException
    {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;

        Iterator<AEValueExpr> iter = valExprList.getChildItr();
        while (iter.hasNext()) 
        {
            // The separator goes before every item except the first, e.g. three items a, b and c
            // give "a, b, c"; an empty list gives an empty string.
            if (isFirst) 
            {
                isFirst = false;
            }
            else
            {
                sb.append(", ");
            }

            // Each child is rendered by this visitor, so column references inside it see whatever
            // processing flags the caller has set.
            sb.append(iter.next().acceptVisitor(this));
        }
        return sb.toString();
    }

    /**
     * Builds SELECT [DISTINCT] list FROM source from the project's two children. The from clause
     * is visited before the select list so that joins, subqueries and nested sorts inside it
     * update the shared flags before column references are rendered.
     */
    @Override
    public String visit(AEProject project) throws ErrorException
    {
        StringBuilder builder = new StringBuilder("SELECT ");
        
        // m_hasDistinct is set by a parent AEDistinct before this project is visited; unlike
        // visitProject and the subquery helpers, this method does not clear it.
        if (m_hasDistinct) 
        {
            builder.append("DISTINCT ");
        }

        Iterator<IAENode> projectIter = project.getChildItr();

        String fromClause = projectIter.next().acceptVisitor(this);
        
        // Synthetic project to create this list:
        // p.`emp_id_join_test`,e.`emp_id_join_test`
        // By assigning artificial names to ambiguous column names,
        // we can prevent an issue in JDBC API where Column metadata
        // embeds table name with its name, so it is not possible
        // obtained ambiguous names without special handling.
        SelectListAnalyzer analyzer = new SelectListAnalyzer(project);
        // The flag is set only for this one call, so column references append their synthetic
        // alias and AENull renders as a typed CAST; clearing it right after keeps WHERE and ON
        // parts unaffected.
        m_processingSelectList = true;
        String selectList = projectIter.next().acceptVisitor(this);
        m_processingSelectList = false;
        
        // The analyzer's answer is kept in a field because visit(AESort) and visit(AETop) read it
        // to decide whether an order by subquery is built.
        m_canReplaceListWithStar = analyzer.canReplaceListWithStar();
        
        
        // Send a select "*" query only when there is no distinct, no synthetic
        // projection and no order by subquery to build.
        if (!m_hasDistinct && m_canReplaceListWithStar && null == m_joinsForSyntheticProjection && !m_isBuildSubQueryForOrderBy) 
        {
            // Example: with no DISTINCT, no synthetic join projections and no order by subquery, a
            // list the analyzer accepts is replaced and the result is SELECT * FROM followed by
            // the from clause.
            selectList = "*";
        }
 
        return builder.append(selectList).append(" FROM ").append(fromClause).toString();
    }

    /**    
     * For the case where multiple rows refer to the same QTableName,
     * aliasing via the table correlation names must be used, i.e.:
     *   SELECT customer.fname, customer.lname 
     *   FROM contact customer, contact rep
     *   WHERE customer.contact_id = rep.contact_id
     */
    @Override
    public String visit(AEColumnReference column) throws ErrorException 
    {          
        // The qualifier comes from the generated alias map first and from the relation's
        // correlation name otherwise; an empty qualifier falls through to the table name further
        // down.
        String columnQualifier = null;

        AENamedRelationalExpr namedRelation = column.getNamedRelationalExpr();
        if (m_generatedTableAlias.containsKey(namedRelation)) 
        {
            columnQualifier = m_generatedTableAlias.get(namedRelation);
        }
        else 
        {
            columnQualifier = namedRelation.getCorrelationName();
        }                    
        
        // baseColumn is compared by identity with the columns recorded by the join analyzer, to
        // find the synthetic reference name for this column.
        IColumn baseColumn = column.getNamedRelationalExpr().getBaseColumn(column.getColumnNum());
        
        // used for equijoin decomposition
        if (null != m_joinsForSyntheticProjection && !m_processingOrderByList && !m_processingSelectList && !m_isBuildSubQueryForOrderBy) 
        {
            // First branch, used outside select lists, sort lists and order by subqueries: a
            // column is replaced by the join's synthetic name only when it sits in an
            // AEValueExprList under an AEComparison whose parent is this join, or a select whose
            // operand is this join.
            for (JoinNode joinNode : m_joinsForSyntheticProjection)
            {   
                // check to see if the parent of this columnref is a list inside an aecomparison
                // and if so, find out if this aejoin is the "parent" of the aecomparison
                if (null != column.getParent() && column.getParent() instanceof AEValueExprList) 
                {
                    if (null != column.getParent().getParent() && column.getParent().getParent() instanceof AEComparison) 
                    {
                        // The comparison's parent must be the very AEJoin recorded as this join
                        // node's parent; a comparison under any other join falls through to the
                        // plain qualified name.
                        if (null != column.getParent().getParent().getParent() && column.getParent().getParent().getParent() instanceof AEJoin && 
                            column.getParent().getParent().getParent() == joinNode.getParent()) 
                        {
                            for (JoinColumnNode syntheticColumn : joinNode.getPredicateColumns()) 
                            {
                                if (syntheticColumn.getColumn() == baseColumn) 
                                {
                                    // The synthetic name is saved both as alias and as full text;
                                    // saveFullColumnRef keeps it only while an order by select
                                    // list is being processed.
                                    saveFullColumnRef(new SelectNode(SelectType.NORMAL, syntheticColumn.getColumnReferenceName()
                                                                    , syntheticColumn.getColumnReferenceName(), column, column.getColumn()));
                                    return syntheticColumn.getColumnReferenceName();
                                }
                            }    
                        }
                        else if (null != column.getParent().getParent().getParent() && column.getParent().getParent().getParent() instanceof AESelect && null != ((AESelect)column.getParent().getParent().getParent()).getOperand() && 
                                 ((AESelect)column.getParent().getParent().getParent()).getOperand() == joinNode.getParent()) 
                        {
                            // the comparison belongs to a select whose operand is the synthesized join
                            for (JoinColumnNode syntheticColumn : joinNode.getPredicateColumns()) 
                            {
                                if (syntheticColumn.getColumn() == baseColumn) 
                                {
                                    saveFullColumnRef(new SelectNode(SelectType.NORMAL, syntheticColumn.getColumnReferenceName()
                                                                    , syntheticColumn.getColumnReferenceName(), column, column.getColumn()));
                                    return syntheticColumn.getColumnReferenceName();
                                }
                            }
                        }
                    }
                }    
            }
        }
        else if (null != m_joinsForSyntheticProjection && m_processingSelectList) 
        {
            // Second branch, used while a select list is visited: any column matching a synthetic
            // join column is rendered with an alias built from its reference name, whatever its
            // parent is.
            for (JoinNode joinNode : m_joinsForSyntheticProjection)
            {   
                for (JoinColumnNode syntheticColumn : joinNode.getPredicateColumns()) 
                {
                    if (syntheticColumn.getColumn() == baseColumn) 
                    {
                        if(!m_processingOrderBySelectList && !m_processingSelectList) 
                        {
                            saveFullColumnRef(new SelectNode(SelectType.NORMAL, syntheticColumn.getColumnReferenceName()
                                                            , syntheticColumn.getColumnReferenceName(), column, column.getColumn()));
                            return syntheticColumn.getColumnReferenceName();
                        }
                        else 
                        {
                            StringBuilder columnInfo = new StringBuilder();
                            columnInfo.append(syntheticColumn.getColumnReferenceName());
                            // The alias replaces backticks and dots with underscores; e.g. a
                            // reference name such as `p`.`id` becomes `_p___id_`, so the select
                            // list reads `p`.`id` `_p___id_`.
                            String syntheticColumnReference =syntheticColumn.getColumnReferenceName()
                                                                            .replace('`', '_')
                                                                            .replace('.', '_');
                            saveFullColumnRef(new SelectNode(SelectType.NORMAL, "`" + syntheticColumnReference + "`"
                                                            , columnInfo.toString(), column, column.getColumn()));
                            columnInfo.append(" `").append(syntheticColumnReference).append("`");        
                            return columnInfo.toString();    
                        }    
                    }            
                }
            }          
        }
        else if(null != m_joinsForSyntheticProjection) 
        {
            // Third branch, for the remaining cases such as sort lists: the walk climbs from the
            // column's parent to its nearest relational ancestor, uses the synthetic name when
            // that ancestor is not this join node's child, and stops at the first relational node
            // either way.
            for (JoinNode joinNode : m_joinsForSyntheticProjection)
            {   
                IAENode findSortParent = column.getParent();
                do
                {
                    if (findSortParent instanceof AERelationalExpr) 
                    {
                        if (findSortParent != joinNode.getChild())
                        {
                            for (JoinColumnNode syntheticColumn : joinNode.getPredicateColumns()) 
                            {
                                if (syntheticColumn.getColumn() == baseColumn)
                                {
                                    // Inside an order by select list the column gets the
                                    // underscored alias and the pair is saved, the same output as
                                    // the second branch.
                                    if(m_processingOrderBySelectList)
                                    {
                                        StringBuilder columnInfo = new StringBuilder();
                                        columnInfo.append(syntheticColumn.getColumnReferenceName());
                                        String syntheticColumnReference =syntheticColumn.getColumnReferenceName()
                                                                                        .replace('`', '_')
                                                                                        .replace('.', '_');
                                        saveFullColumnRef(new SelectNode(SelectType.NORMAL, "`" + syntheticColumnReference + "`"
                                                                        , columnInfo.toString(), column, column.getColumn()));
                                        columnInfo.append(" `").append(syntheticColumnReference).append("`");        
                                        return columnInfo.toString(); 
                                    }
                                    else if (m_processingOrderBySortList)
                                    {
                                        StringBuilder columnInfo = new StringBuilder();
                                        String syntheticColumnReference = syntheticColumn.getColumnReferenceName()
                                                                                         .replace('`', '_')
                                                                                         .replace('.', '_');
                                        columnInfo.append(" `").append(syntheticColumnReference).append("`");        
                                        return columnInfo.toString();        
                                    }
                                    else 
                                    {
                                        saveFullColumnRef(new SelectNode(SelectType.NORMAL, syntheticColumn.getColumnReferenceName()
                                                                        , syntheticColumn.getColumnReferenceName(), column, column.getColumn()));
                                        return syntheticColumn.getColumnReferenceName();    
                                    }
                                }            
                            }
                        }    
                        break;
                    }
                    else
                    {
                        // The loop condition tests the parent of the node just reached, so the
                        // climb ends once it reaches a node with no parent, and that top node is
                        // never tested as a relational ancestor.
                        findSortParent = findSortParent.getParent();
                    }
                }while(null != findSortParent.getParent());    
            }          
        }
        
        
        // A non-empty qualifier, whether a generated alias or a correlation name, takes precedence
        // over the table name; an empty correlation name is treated as none.
        if (columnQualifier.length() > 0) 
        {
            return buildQualifiedColumnName(column, columnQualifier);
        }

        // Qualify the column with its source table when there is one.
        String columnTable = column.getNamedRelationalExpr().getQTableName().getTableName();
        // Example: column id of table emp with no alias yields `emp`.`id` through
        // buildQualifiedColumnName.
        if (columnTable.length() > 0 )
        {
            return buildQualifiedColumnName(column, columnTable);
        }
        
        // Column reference without a source table.
        return "`" + column.getName() + "`";
    }

    /**
     * Renders `qualifier`.`column` and may add or substitute an alias. Two lookups run first:
     * whether the column is on the candidate list built by visitProject, which gives an alias of
     * name plus column name, and whether an earlier order by select list persisted an alias for
     * the same column metadata. Both lookups are skipped inside renames, scalar functions,
     * negations and general aggregates.
     */
    private String buildQualifiedColumnName(AEColumnReference column, String columnQualifier)
    {
        String correlationName = column.getNamedRelationalExpr().getCorrelationName();
        IColumn baseColumn = column.getNamedRelationalExpr().getBaseColumn(column.getColumnNum());
        
        String syntheticCorrelationName = null;
        
        // m_selectConcatColumnRef is assigned only in visitProject, so this lookup cannot match
        // before an AESort has been processed.
        if (null != m_selectConcatColumnRef && !m_processingRename && !m_processingScalarFn
            && !m_processingNegateFn && !m_processingGeneralAggrFn)
        {
            for(IColumn concatColumn : m_selectConcatColumnRef)
            {
               if (concatColumn == column.getColumn())
               {
                   // The correlation name is preferred and glued to the column name with no
                   // separator; when it is null or empty the qualifier passed in is used, e.g.
                   // qualifier emp and column id give `empid`.
                   if (null != correlationName && correlationName.length() > 0)
                   {
                       syntheticCorrelationName = "`" + correlationName  + baseColumn.getName() + "`";
                   }
                   else 
                   {
                       syntheticCorrelationName = "`" + columnQualifier  + baseColumn.getName() + "`";        
                   }
                   break;
               }
            }    
        }
        
        String preSynthesizedCorrelatedName = null;
        
        // Persisted aliases are not substituted while an order by subquery is built, so the inner
        // query keeps base column names.
        if (null != m_columnFullNameRefPersisting && !m_processingOrderBySubquery && !m_processingRename && !m_processingScalarFn
                && !m_processingNegateFn && !m_processingGeneralAggrFn) 
        {
            for(SelectNode select : m_columnFullNameRefPersisting)
            {
               // Matching is by identity of column metadata, and the first saved node wins even if
               // the same column was saved again later.
               if (null != select && column.getColumn() == select.getOriginalColumnMetadata())
               {
                   preSynthesizedCorrelatedName = select.getSubqueryColumnName();
                   break;
               }
            }    
        }
        
        // In a sort list, outside select lists and from clauses, a column with a concat alias is
        // ordered by that alias alone, padded with spaces.
        if (null != syntheticCorrelationName && m_processingOrderBySortList && !m_processingOrderByFromClause
            && !m_processingSelectList && !m_processingOrderBySelectList) 
        {
            return " " + syntheticCorrelationName + " ";
        }
        else 
        {
            StringBuilder columnInfo = new StringBuilder();
            
            // A persisted alias replaces the column name part, giving `qualifier`.alias, and
            // nothing is saved again in that case.
            if (null != preSynthesizedCorrelatedName) 
            {
                columnInfo.append("`").append(columnQualifier).append("`.").append(preSynthesizedCorrelatedName);
            }
            else 
            {
                columnInfo.append("`").append(columnQualifier).append("`.`");
                columnInfo.append(baseColumn.getName()).append("`");
                
                // Within a select list the concat alias is appended after the qualified name and
                // saved as the subquery column name, e.g. `e`.`id` `eid`; otherwise the bare
                // column name in backticks is saved.
                if (null != syntheticCorrelationName && (m_processingSelectList || m_processingOrderBySelectList)) 
                {
                    saveFullColumnRef(new SelectNode(SelectType.NORMAL, syntheticCorrelationName
                                                    , columnInfo.toString(), column, column.getColumn()));
                    columnInfo.append(" ").append(syntheticCorrelationName);
                }    
                else 
                {
                    saveFullColumnRef(new SelectNode(SelectType.NORMAL, "`" + baseColumn.getName() + "`"
                                                    , columnInfo.toString(), column, column.getColumn()));
                }    
                
            }
            
            return columnInfo.toString();    
        }        
    }
    
    /**
     * Renders the operand followed by its label in backticks. The rename flag covers the operand
     * visit so that buildQualifiedColumnName neither adds a concat alias nor reuses a persisted
     * alias inside the renamed expression.
     */
    @Override
    public String visit(AERename rename) throws ErrorException 
    {
        m_processingRename = true;
        
        String renameResult = rename.getOperand().acceptVisitor(this)
                                                         + " `" + rename.getLabel() + "`";
     
        m_processingRename = false;
        // record the label unless the current column was already saved under it
        if (null == m_columnFullNameRef.get(m_currentColumnNumber) 
            || (null != m_columnFullNameRef.get(m_currentColumnNumber)
                && !m_columnFullNameRef.get(m_currentColumnNumber).getSubqueryColumnName().contains("`" + rename.getLabel() + "`"))) 
        {    
            // The label is saved as RENAME with no column reference, so the outer order by list
            // reads it as subquery name plus `label`; saveFullColumnRef uses put, so this entry
            // replaces what the operand saved at the same position.
            saveFullColumnRef(new SelectNode(SelectType.RENAME, "`" + rename.getLabel() + "`" 
                                            , "`" + rename.getLabel() + "`", null, rename.getColumn()));
        }     
        
        return renameResult;
    }
    
    
    /**
     * Renders [`schema`.]`table` plus an alias: the node's own correlation name first, else a
     * generated alias, else none; e.g. schema s, table t and correlation name x give `s`.`t` `x`.
     */
    @Override
    public String visit(AETable tableNode) throws ErrorException
    {
        StringBuilder nameBuilder = new StringBuilder();
        AEQTableName tableQName = tableNode.getBaseQTableName();
        if(tableQName.hasSchemaName()) 
        {
            nameBuilder.append('`').append(tableQName.getSchemaName()).append("`.");
        }

        nameBuilder.append('`').append(tableQName.getTableName()).append('`');

        if (tableNode.hasCorrelationName()) 
        {
            nameBuilder.append(' ').append('`').append(tableNode.getCorrelationName()).append('`');            
        }
        else if (m_generatedTableAlias.containsKey(tableNode)) 
        {
            nameBuilder.append(' ').append('`').append(m_generatedTableAlias.get(tableNode)).append('`');
        }

        return nameBuilder.toString();
    }


    /**
     * Sets the DISTINCT flag before visiting the operand, so the project below, visitProject or a
     * subquery helper can emit SELECT DISTINCT; this method does not clear the flag.
     */
    @Override
    public String visit(AEDistinct distinct) throws ErrorException
    {
        m_hasDistinct = true;
        return distinct.getOperand().acceptVisitor(this);
    }
 

    /**
     * Generates the table aliases and the synthetic join projections for the
     * query before translating it.
     */
    @Override
    public String visit(AEQuery query) throws ErrorException
    {
        // Aliases must exist before any table or column is visited, since both read the map; the
        // join analyzer also receives the map.
        TableAliasGenerator aliasGenerator = new TableAliasGenerator(query);
        m_generatedTableAlias = aliasGenerator.getGeneratedTableAlias();

        ChildJoinPredicateAnalyzer joinAnalyzer = new ChildJoinPredicateAnalyzer(query,m_generatedTableAlias);
 
        // A null list is treated as no join needing synthetic projection; the column and join
        // visits check for null before using it.
        m_joinsForSyntheticProjection = joinAnalyzer.getSyntheticJoinProjections();
        
        return visitChildren(query);
    }

    /**
     * Named scalar functions, translated through the ScalarFunctionTranslator.
     */
    @Override
    public String visit(AEScalarFn scalarFn) throws ErrorException
    {
        // The flag covers the translator's visits of the arguments, which call back into this
        // visitor, so argument columns get no concat or persisted alias.
        m_processingScalarFn = true;
        
        String scalarResult = new ScalarFunctionTranslator(this,
                                                           ScalarFunctionTranslator.SERVER_TYPE.HIVE)
                                                               .translateScalarFunction(scalarFn);
        m_processingScalarFn = false;
        
        //need to differentiate flag for this column node from other generate column reference node
        //in later comparison of the same column metadata.
        saveFullColumnRef(new SelectNode(SelectType.RENAME, scalarResult, scalarResult, null, scalarFn.getColumn()));
                               
        return scalarResult;
    }

    /**
     * Renders the filtered source followed by WHERE, or HAVING when the operand is an aggregate.
     * The source is visited first because a join inside it may set m_launchExtraWhereClause; that
     * join has then already emitted CROSS JOIN ... WHERE, so this filter is added with AND ( ... )
     * instead.
     */
    @Override
    public String visit(AESelect select) throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        
        Iterator<IAENode> whereIter = select.getChildItr();
        
        String fromtable = whereIter.next().acceptVisitor(this);

        
        if (m_launchExtraWhereClause)
        {
            builder.append(fromtable);
            if (select.getOperand() instanceof AEAggregate)
            {
                builder.append(" HAVING ").append(whereIter.next().acceptVisitor(this));
            }
            else 
            {
                // Example: a join turned into a CROSS JOIN b WHERE ( join condition ) gets this
                // select's filter as AND ( filter ) after it.
                builder.append(" AND ( ")
                        .append(whereIter.next().acceptVisitor(this))
                        .append(" )");
            }   
            
            // Resetting here keeps the flag from leaking into a later select; leaving a subquery
            // also clears it.
            m_launchExtraWhereClause = false;
        }
        else 
        {
            builder.append(fromtable);
            if (select.getOperand() instanceof AEAggregate)
            {
                builder.append(" HAVING ");
            }
            else 
            {
                builder.append(" WHERE ");        
            }  
            builder.append(whereIter.next().acceptVisitor(this));
        }    
        
        return builder.toString();
    }


    /**
     * Wraps the conjuncts in parentheses with AND after the first child; for the usual two
     * children this gives ( left AND right ).
     */
    @Override
    public String visit(AEAnd and) throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        builder.append("( ");
        Iterator<IAENode> andIter = and.getChildItr();
        String nextCompBlock = andIter.next().acceptVisitor(this);
        
        builder.append(nextCompBlock).append(" AND ");
        
        while (andIter.hasNext())
        {
            builder.append(andIter.next().acceptVisitor(this));
        }

        return builder.append(" )").toString();
    }
    
    /**
     * Or clause processing
     */
    @Override
    public String visit(AEOr or) throws ErrorException
    {
        // Although OR is part of INNER join we should treat this combination as CROSS join 
        m_containORoperatorInJoin = true;
        
        // This flag is never cleared in this visitor, so once any OR has been visited, later inner
        // join comparisons, equalities included, can take the extra WHERE path.
        StringBuilder builder = new StringBuilder();
        builder.append("( ");
        Iterator<IAENode> orIter = or.getChildItr();
        String nextCompBlock = orIter.next().acceptVisitor(this);
        
        builder.append(nextCompBlock).append(" or ");
        
        while (orIter.hasNext())
        {
            builder.append(orIter.next().acceptVisitor(this));
        }

        return builder.append(" )").toString();
    }
    
    /**
     * The outer parentheses keep NOT bound to this operand when the text is spliced into a larger
     * condition.
     */
    @Override
    public String visit(AENot not) throws ErrorException
    {
        return "(NOT " + not.getOperand().acceptVisitor(this) + ")";
    }

    /**
     * Condition processing
     */
    @Override
    public String visit(AEComparison comp) throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IAENode> compareIter = comp.getChildItr();
        
        if (null != comp.getComparisonOp() 
            && (!comp.getComparisonOp().toString().equalsIgnoreCase("=") || m_containORoperatorInJoin)
            && (m_currentJoinType == AEJoin.AEJoinType.INNER_JOIN))
        {
            // A TRIGGER join state with a subquery state other than TRIGGER means this comparison
            // belongs to the join being translated, e.g. an ON condition using less-than, which
            // visit(AEJoin) then renders as CROSS JOIN ... WHERE.
            if ((JoinState.TRIGGER == m_innerJoinState) && !m_subqueryState.equals("TRIGGER"))
            {
                m_launchExtraWhereClause = true; //launching extra condition that is not equality inherent join condition
            }
            else if (m_subqueryState.equals("TRIGGER") && JoinState.TRIGGER != m_innerJoinState)
            {
                m_launchExtraWhereClause = false; //ignore the condition inside of where-in joins
            }
            else 
            {
                m_launchExtraWhereClause = false;
            }
        }
         
        // The operands are visited after the decision; m_currentJoinType is not reset after a
        // join, so comparisons in a later WHERE are also checked against the last join's type.
        String compObject = compareIter.next().acceptVisitor(this);
        
        String compTarget = compareIter.next().acceptVisitor(this);
        
        return builder.append(compObject).append(comp.getComparisonOp()).append(compTarget).toString();
    }

    /**
     * Each literal kind except DATATYPE saves its own text as a LITERAL reference, which the order
     * by subquery list copies as is rather than qualifying with the subquery name.
     */
    @Override
    public String visit(AELiteral literal) throws ErrorException
    {
        String literalResult = ""; 
        
        switch (literal.getLiteralType())
        {
        case CHARSTR:
            // Character strings escape backslashes and quotes, e.g. it's becomes 'it\'s'.
            literalResult = "'" + escapeStringLiteral(literal.getStringValue(), true) + "'";
            saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult
                                            ,  literalResult, null, literal.getColumn()));
            return literalResult;

        case DECIMAL:
        case APPROXNUM:
        case USINT:
            // Numeric literals are emitted as their string value with no quoting.
            literalResult = literal.getStringValue(); 
            saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult
                                            ,  literalResult, null, literal.getColumn()));
            return literal.getStringValue();

        case NULL:
            literalResult = "NULL"; 
            saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult
                                            ,  literalResult, null, literal.getColumn()));
            return literalResult;
            
        case DATE:
            // Dates and timestamps are wrapped in a CAST from their quoted string form, such as
            // CAST('<value>' AS DATE).
            literalResult =  "CAST('" + literal.getStringValue()
                                      + "' AS DATE)";
            saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult
                                            ,  literalResult, null, literal.getColumn()));
            return literalResult;
        
        case TIMESTAMP:
            literalResult = "CAST('" + literal.getStringValue() 
                                         + "' AS TIMESTAMP)";
            saveFullColumnRef(new SelectNode(SelectType.LITERAL, literalResult
                                            ,  literalResult, null, literal.getColumn()));
            return literalResult;

        case DATATYPE:
            // A DATATYPE literal renders as an empty string and saves no reference.
            return "";

        default:
            // Any other literal type fails with SQLSTATE 42000 and the type's name in the message.
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), 
                new String[]{"42000", "Syntax error or access violation", 
                             "Literal type not supported: " + literal.getLiteralType().name()});
            throw err;
        }    
    }

    /**
     * Inside a select list a NULL is given the STRING type through CAST; everywhere else it is
     * emitted bare.
     */
    @Override
    public String visit(AENull aeNull) throws ErrorException
    {
        if (m_processingSelectList) 
        {
            return "CAST(NULL AS STRING)";
        }
        else 
        {
            return "NULL";
        }    
    }
    
    /**
     * Children are concatenated inside -( ). The result is saved as GNEGATE, so the order by
     * subquery list refers to this column by its position name `_cN` rather than by its text.
     */
    @Override
    public String visit(AENegate negate) throws ErrorException
    {
        m_processingNegateFn = true;
        String negateResult = "-(" + visitChildren(negate) + ")";
        m_processingNegateFn = false;
        
        //need to differentiate flag for this column node from other generate column reference node
        //in later comparison of the same column metadata.
        saveFullColumnRef(new SelectNode(SelectType.GNEGATE, "GNEGATE TEMP RESULT", negateResult, null, negate.getColumn()));
        return negateResult;
    }
    
    /**
     * Translates TOP into a LIMIT clause, wrapping the query into an order by
     * subquery when needed.
     */
    @Override
    public String visit(AETop top) throws ErrorException
    {
        // The block is empty, so a percent TOP produces the same LIMIT as a plain TOP.
        if (top.isPercent()) 
        {
            // HIVEQL doesn't yet support TOP N PERCENT.
        }

        Iterator<IAENode> topIter = top.getChildItr();
        
        // The first child is the query and the second the row count; e.g. a count of 10 gives the
        // query text followed by LIMIT 10.
        String queryResult = topIter.next().acceptVisitor(this);
        
        
        String limitClause = "LIMIT " + topIter.next().acceptVisitor(this);
        
        String resultQuery = queryResult + " " + limitClause;
        

        // When the subquery was already built by the AESort child, the
        // flag is reset and the result is returned as is.
        if (m_isBuildSubQueryForOrderByFromAESort)
        {
            // The AESort child sets this flag after building its own subquery; clearing it here
            // stops a later TOP from skipping its analysis.
            m_isBuildSubQueryForOrderByFromAESort = false;
            return resultQuery;
        }
        
        
        //Subquery issue about order by key word for queries of greater complexity.
        OrderBySubqueryAnalyzer subQueryAnalyzer = new OrderBySubqueryAnalyzer(top);
        // The analyzer's answer is copied into m_isBuildSubQueryForOrderBy only when true, so an
        // earlier true value is kept; that flag stops visit(AEProject) from using a star list and
        // skips the first join branch of column visits.
        m_isBuildSubQueryForOrderByFromAETop = subQueryAnalyzer.isBuildOrderBySubqueryFromAETop();
        if (m_isBuildSubQueryForOrderByFromAETop)
        {
            m_isBuildSubQueryForOrderBy = m_isBuildSubQueryForOrderByFromAETop;
        }
        
        // The subquery is built only after an AESort has been entered and when the select list is
        // not a star list; e.g. analyzer true but no AESort seen yields the plain query with
        // LIMIT.
        m_isBuildSubQueryForOrderByFromAETop = m_isBuildSubQueryForOrderByFromAETop && m_processingOrderNode && !m_canReplaceListWithStar;
              
        // When a subquery has been seen, wrapping also needs m_subqueryState other than NULL;
        // visit(AESubQuery) resets it to NULL on exit, so this holds only while a subquery is
        // still open.
        if (m_hasSubquery) 
        {   
            if(!m_subqueryState.equals("NULL") && m_isBuildSubQueryForOrderByFromAETop)
            {
                m_processingOrderBySubquery = true;
                // The helper visits the query child again to build the inner query; while the flag
                // is set, buildQualifiedColumnName does not substitute persisted aliases.
                resultQuery = subqueryBuildHelperVersion12(top, limitClause);
                m_processingOrderBySubquery = false;
                return resultQuery;
            }
            else
            {
                return resultQuery;
            }
        }
        else 
        {   
            if(m_isBuildSubQueryForOrderByFromAETop) 
            {
                m_processingOrderBySubquery = true;
                resultQuery = subqueryBuildHelperVersion12(top, limitClause);
                m_processingOrderBySubquery = false;
                return resultQuery;
            }
            else
            {
                return resultQuery;
            }
        }
    }    
    
    
    /**
     * Renders left LIKE right. An escape character must be a one-character string literal; with a
     * literal pattern and an escape other than backslash, the pattern is rewritten to backslash
     * escapes, e.g. pattern a!%b with escape ! becomes 'a\%b'.
     */
    @Override
    public String visit(AELikePredicate like) throws ErrorException
    {
        String left = null;
        String right = null;

        if (like.hasEscapeChar())
        {
            AEValueExpr escapeChar = like.getEscapeChar();
            if (!(escapeChar instanceof AELiteral) || 
                    ((AELiteral) escapeChar).getStringValue().length() !=1)
            {
                ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), 
                    new String[]{"42000", "Syntax error or access violation", 
                                 "Invalid escape character. Only one character " +
                                 "string literals are supported"});
                throw err;
            }
            
            char escape = ((AELiteral) escapeChar).getStringValue().charAt(0);
            // A backslash escape needs no rewriting, so the pattern is only quote-escaped and its
            // backslashes stay as written.
            boolean needEscape = escape != '\\';
                
            if (like.getRightOperand() instanceof AELiteral)
            {
                right = ((AELiteral) like.getRightOperand()).getStringValue();
                if (needEscape)
                {
                    right = replaceEscapeChar(right,escape);
                }
                // Backslashes are not escaped again here, since in the rewritten pattern they mark
                // escaped characters.
                right = "'" + escapeStringLiteral(right, false) + "'"; 
            }
        }
        
        left = like.getLeftOperand().acceptVisitor(this);
        // Without an escape clause, or with a pattern that is not a literal, the right operand is
        // visited like any other value.
        if (null == right)
        {
            right = like.getRightOperand().acceptVisitor(this);
        }

        return left + " LIKE " + right;
    }
    
    /**
     * Translates an ORDER BY, wrapping the query into a subquery when needed.
     * @param sort
     * @return
     * @throws ErrorException
     */
    @Override
    public String visit(AESort sort) throws ErrorException
    {
        // The analyzer is consulted twice: before the project, to set m_isBuildSubQueryForOrderBy,
        // and after the sort list, to decide whether this sort builds its own subquery.
        OrderBySubqueryAnalyzer subQueryAnalyzer = new OrderBySubqueryAnalyzer(sort);
        
        // This stays true for the rest of the translation; visit(AETop) requires it before
        // building its own subquery.
        m_processingOrderNode = true;
        
        // This is for capturing the order by key word and its followup ASC and DESC behavior.
        StringBuilder result = new StringBuilder();
        
        // The operand is cast to AEProject, so this visit requires the sort's operand to be a
        // project.
        AEProject project = (AEProject)sort.getOperand();
        
        // When no subquery is being built, the project is visited through
        // visitProject(); otherwise it is visited directly.
        if(!m_isBuildSubQueryForOrderByFromAETop && !m_isBuildSubQueryForOrderByFromAESort) 
        {
            // On the normal path visitProject records a reference for each selected column and
            // renders only the first sort.getColumnCount() entries of the select list.
            m_isBuildSubQueryForOrderBy = subQueryAnalyzer.isBuildOrderBySubqueryFromAESort();
            result.append(visitProject(project, sort.getColumnCount()));
        }
        else 
        {
            // This path is taken when a subquery helper visits the sort again: the project is
            // rendered as a plain SELECT, and the TOP flag is cleared after this one use.
            result.append(project.acceptVisitor(this));
            
            m_isBuildSubQueryForOrderByFromAETop = false; 
        }
        
       
        result.append(" ORDER BY ");
        
        boolean isFirst = true;
        
        m_processingOrderByList = true;
        
        // Each sort spec is rendered from the projection list entry at its column number; while
        // m_processingOrderByList is set, saveFullColumnRef records nothing.
        for (AESortSpec spec : sort.getSortSpecs()) 
        {
            if (isFirst) 
            {
                isFirst = false;
            }
            else 
            {
                result.append(", ");
            }
            // renamed columns are ordered by their label
            AEValueExpr child = project.getProjectionList().getChild(spec.getColumnNumber());
            if (!(child instanceof AERename)) 
            {
                result.append(child.acceptVisitor(this));
            }
            else 
            {
                // A renamed column is ordered by the name getName returns, e.g. ORDER BY total
                // DESC, with no backticks added.
                result.append(child.getName());
            }
            result.append(spec.isAscending() ? " ASC" : " DESC");
        }
        
        m_processingOrderByList = false;
        
        // The sort builds its own subquery only when the analyzer asks for it, an AESort is active
        // and the select list cannot be a star; the flag stays set so a TOP parent returns its
        // result unchanged.
        m_isBuildSubQueryForOrderByFromAESort = subQueryAnalyzer.isBuildOrderBySubqueryFromAESort() 
                                                && m_processingOrderNode && !m_canReplaceListWithStar;
        
        
        if (m_hasSubquery)
        {
            if(!m_subqueryState.equals("NULL") && m_isBuildSubQueryForOrderByFromAESort)
            {
                String resultQuery = null;
                m_processingOrderBySubquery = true;
                // The helper visits the project again and rebuilds the ORDER BY with the sort list
                // flag set, then wraps it as SELECT list FROM ( ... ) `ORDERBYLIST_...`; the text
                // built above in result is not used.
                resultQuery = subqueryBuildHelperVersion13(sort);
                m_processingOrderBySubquery = false;
                
                
                return resultQuery;
            }
            else
            {
                return result.toString();
            }
        }
        else 
        {
            if(m_isBuildSubQueryForOrderByFromAESort)
            {
                String resultQuery = null;
                m_processingOrderBySubquery = true;
                resultQuery = subqueryBuildHelperVersion13(sort);
                m_processingOrderBySubquery = false;
                
                return resultQuery;
            }
            else
            {
                return result.toString();
            }
        }
    }

    
    /*
     * Nested concat nodes are flattened through a stack into a single
     * CONCAT() argument list.
     */
    @Override
    public String visit(AEConcat concat) throws ErrorException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CONCAT(");
        // A left nested concat is flattened by pushing right then left, so pops come out in
        // left-to-right order; e.g. (a || b) || c gives CONCAT(a, b, c).
        if (concat.getLeftOperand() instanceof AEConcat) 
        {
            AEConcat cc = (AEConcat)concat.getLeftOperand();
            Stack<AEValueExpr> st = new Stack<AEValueExpr>();
            st.push(cc.getRightOperand());
            st.push(cc.getLeftOperand());
            boolean first = true;
            while (!st.isEmpty()) 
            {
                AEValueExpr top = st.pop();
                if (top instanceof AEConcat) 
                {
                    cc = (AEConcat)top;
                    st.push(cc.getRightOperand());
                    st.push(cc.getLeftOperand());
                }
                else 
                {
                    if (!first) 
                    {
                        sb.append(", ");
                    }
                    sb.append(top.acceptVisitor(this));
                    first = false;
                }
            }
        }
        else 
        {
            sb.append(concat.getLeftOperand().acceptVisitor(this));
        }
        
        // The right side uses the same stack walk; its items always follow at least one left item,
        // so each gets a leading comma.
        if (concat.getRightOperand() instanceof AEConcat) 
        {
            AEConcat cc = (AEConcat)concat.getRightOperand();
            Stack<AEValueExpr> st = new Stack<AEValueExpr>();
            st.push(cc.getRightOperand());
            st.push(cc.getLeftOperand());
            while (!st.isEmpty()) 
            {
                AEValueExpr top = st.pop();
                if (top instanceof AEConcat) 
                {
                    cc = (AEConcat)top;
                    st.push(cc.getRightOperand());
                    st.push(cc.getLeftOperand());
                }
                else 
                {
                    sb.append(", ").append(top.acceptVisitor(this));
                }
            }
        }
        else 
        {
            sb.append(", ").append(concat.getRightOperand().acceptVisitor(this));
        }
        sb.append(")");
        // The whole call is saved as one CONCAT reference, which the outer order by list prefixes
        // with the subquery name and a dot.
        saveFullColumnRef(new SelectNode(SelectType.CONCAT, sb.toString(), sb.toString(), null, concat.getColumn()));
        return sb.toString();
    }

    @Override
    public String visit(AEAdd add) throws ErrorException
    {
        // A character-typed addition is concatenation, so it is rebuilt as an AEConcat with the
        // engine's coercion handler and rendered as CONCAT(...).
        if (add.getTypeMetadata().isCharacterType())
        {
            // Someone used the vertical bar operator in their query.
            return visit(new AEConcat(m_executor.getContext().getDataEngineContext().getCoercionHandler(),
                                      add.getLeftOperand(),
                                      add.getRightOperand()));
        }

        // Each arithmetic operation is enclosed in parentheses to keep its precedence.
        StringBuilder builder = new StringBuilder();
        // Example: a + b * c over table t gives (`t`.`a` + (`t`.`b` * `t`.`c`)).
        builder.append("(");
        builder.append(add.getLeftOperand().acceptVisitor(this));
        builder.append(" + ");
        builder.append(add.getRightOperand().acceptVisitor(this));
        builder.append(")");
        
        // Saved as CALCULATE, so the outer order by list prefixes the whole expression text with
        // the subquery name.
        saveFullColumnRef(new SelectNode(SelectType.CALCULATE, builder.toString()
                                        , builder.toString(), null, add.getColumn()));
        
        return builder.toString();
    }

    @Override
    public String visit(AESubtract sub) throws ErrorException
    {
        // Same shape as addition, (left - right), saved as a CALCULATE reference; no
        // character-type check is made here.
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(sub.getLeftOperand().acceptVisitor(this));
        builder.append(" - ");
        builder.append(sub.getRightOperand().acceptVisitor(this));
        builder.append(")");
        
        saveFullColumnRef(new SelectNode(SelectType.CALCULATE, builder.toString()
                , builder.toString(), null, sub.getColumn()));
        
        
        return builder.toString();
    }

    @Override
    public String visit(AEMultiply multiply) throws ErrorException
    {
        // Same shape as addition, (left * right), saved as a CALCULATE reference.
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(multiply.getLeftOperand().acceptVisitor(this));
        builder.append(" * ");
        builder.append(multiply.getRightOperand().acceptVisitor(this));
        builder.append(")");
        
        saveFullColumnRef(new SelectNode(SelectType.CALCULATE, builder.toString()
                , builder.toString(), null, multiply.getColumn()));
        
        
        return builder.toString();
    }

    @Override
    public String visit(AEDivide div) throws ErrorException
    {
        // Same shape as addition, (left / right), saved as a CALCULATE reference.
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(div.getLeftOperand().acceptVisitor(this));
        builder.append(" / ");
        builder.append(div.getRightOperand().acceptVisitor(this));
        builder.append(")");
        
        saveFullColumnRef(new SelectNode(SelectType.CALCULATE, builder.toString()
                , builder.toString(), null, div.getColumn()));
        
        
        return builder.toString();
    }
    
    /**
     * COUNT(*) is saved as COUNTSTAR, so the outer order by list refers to it as the subquery name
     * followed by .COUNT(*).
     */
    @Override
    public String visit(AECountStarAggrFn aeCountStarAggrFn) throws ErrorException 
    {
        String countStar = "COUNT(*)";
        
        saveFullColumnRef(new SelectNode(SelectType.COUNTSTAR, countStar
                                        , countStar, null, aeCountStarAggrFn.getColumn()));
        
        return countStar;
    }
    
    /**
     * Renders FN(operand) for the ALL quantifier and FN(QUANTIFIER operand) otherwise, e.g.
     * SUM(DISTINCT `t`.`x`). It saves no reference of its own; the flag keeps the operand column
     * from taking concat or persisted aliases.
     */
    @Override
    public String visit(AEGeneralAggrFn aeGeneralAggrFn) throws ErrorException 
    {   
        String generalAggrFn = null;        
        String quantifierName = aeGeneralAggrFn.getSetQuantifier().name();
        
        m_processingGeneralAggrFn = true;
        
        if (quantifierName.equalsIgnoreCase("ALL"))
        {
            generalAggrFn = aeGeneralAggrFn.getAggrFnId().name()
                                           + "(" + aeGeneralAggrFn.getOperand().acceptVisitor(this) + ")";
        }
        else 
        {
            generalAggrFn = aeGeneralAggrFn.getAggrFnId().name()
                                           + "(" + aeGeneralAggrFn.getSetQuantifier().name()
                                           + " " + aeGeneralAggrFn.getOperand().acceptVisitor(this)
                                           + ")";
        }
        
        m_processingGeneralAggrFn = false;
        
        return generalAggrFn;
    }
    
    /**
     * A proxy renders exactly as the value it refers to.
     */
    @Override
    public String visit(AEProxyColumn proxyColumn) throws ErrorException 
    {
        return proxyColumn.getReferToValue().acceptVisitor(this);
    }
    
    /**
     * The operand is rendered first; GROUP BY is added only when the node has three children, the
     * third being the grouping list, e.g. ... GROUP BY `t`.`a`, `t`.`b`.
     */
    @Override
    public String visit(AEAggregate aggregate) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder(aggregate.getOperand().acceptVisitor(this));
        
        // Has a grouping list as third child
        if (aggregate.getNumChildren() == 3) 
        {         
            Iterator<IAENode> cItr = aggregate.getChildItr();
            cItr.next();
            // Skip the first two children
            cItr.next();
            // Process the grouping set to form the group by clause
            builder.append(" GROUP BY " + cItr.next().acceptVisitor(this));
        }
        
        return builder.toString();
    }
    
    /**
     * Only the first child of the left operand list is rendered, and the right operand's children
     * are joined with commas, e.g. (`t`.`a` IN (1, 2)); an empty right list gives ( x IN ( )).
     */
    @Override
    public String visit(AEInPredicate inPred) throws ErrorException 
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
                
        // Process the ae nodes on the left
        builder.append(((AEValueExpr)inPred.getLeftOperand().getChild(0))
                       .acceptVisitor(this));
        
        builder.append(" IN ");
        
        // Process the value expression list
        Iterator<? extends IAENode> childItr = inPred.getRightOperand().getChildItr();
        if (childItr.hasNext()) 
        {
            builder.append("(").append(childItr.next().acceptVisitor(this));
                        
            while (childItr.hasNext()) 
            {
                builder.append(", ").append(childItr.next().acceptVisitor(this));
            }
            builder.append(")");
        }
        else 
        {
            // ie. in ( ) 
            builder.append("( )");
        }
        
        builder.append(")");
        
        return builder.toString();
    }
    
    
    /* 
     * Inlines the value of an input parameter into the query text.
     */
    @Override
    public String visit(AEParameter param) throws ErrorException
    {
        // Parameter indexes start at 1, so index 1 reads the first entry of the input list.
        ParameterInputValue val = (ParameterInputValue) m_params.getInputs().get(param.getIndex() - 1);

        DataWrapper paramValue = null;
        try 
        {
            // A pushed parameter is fetched from the executor with the first argument fixed at 1;
            // otherwise the value held by the input itself is used.
            if (val.isPushed()) 
            {
                // If this call fails, it will throw
                // the function will check whether it has been set
                paramValue = m_executor.getDataForPushedParam(1, param.getIndex());
            } 
            else 
            {
                paramValue = val.getData();
            }

            // A null value follows the same rule as AENull: a typed CAST inside a select list,
            // bare NULL elsewhere.
            if (paramValue.isNull()) 
            {
                if (m_processingSelectList) 
                {
                    return "CAST(NULL AS STRING)";
                }

                return "NULL";
            }
            switch (paramValue.getType()) 
            {
            // Binary values are turned into a String with the platform default charset and then
            // quoted as a string literal.
            case Types.BINARY:
                return "'"
                        + escapeStringLiteral(new String(paramValue.getBinary()), true)
                        + "'";

            case Types.VARBINARY:
                return "'"
                        + escapeStringLiteral(new String(paramValue.getVarBinary()), true)
                        + "'";

                    case Types.LONGVARBINARY:
                        return "'"+ 
                                       escapeStringLiteral(new String(paramValue.getLongVarBinary()), true)
                                       + "'";

                    // Integer, boolean and numeric types are written as plain text with no
                    // quoting.
                    case Types.TINYINT:
                        return String.valueOf(paramValue.getTinyInt());

                    case Types.SMALLINT:
                        return String.valueOf(paramValue.getSmallInt());

                    case Types.BIGINT:
                        return paramValue.getBigInt().toString();

                    case Types.INTEGER:
                        return String.valueOf(paramValue.getInteger());

                    case Types.BIT:
                    case Types.BOOLEAN:
                        return String.valueOf(paramValue.getBoolean());

                    // -8, -9 and -10 are the wide character types
                    case -8:
                    case Types.CHAR:
                        return "'" + escapeStringLiteral(paramValue.getChar(), true) + "'";

                    case -9:
                    case Types.VARCHAR:
                        return "'" + escapeStringLiteral(paramValue.getVarChar(), true) + "'";

                    case -10:
                    case Types.LONGVARCHAR:
                        return "'" + escapeStringLiteral(paramValue.getLongVarChar(), true) + "'";

                    case Types.NUMERIC:
                        return paramValue.getNumeric().toString();

                    case Types.DECIMAL:
                        return paramValue.getDecimal().toString();

                    case Types.FLOAT:
                        return String.valueOf(paramValue.getFloat());

                    case Types.REAL:
                        return String.valueOf(paramValue.getReal());

                    case Types.DOUBLE:
                        return String.valueOf(paramValue.getDouble());

                    // Timestamp and date values are cast from the text their toString returns.
                    case Types.TIMESTAMP:
                        return "CAST( '" + paramValue.getTimestamp().toString() + "' AS TIMESTAMP)";

                    case Types.DATE:
                        return "CAST('" + paramValue.getDate().toString() + "' AS DATE)";

                    // This case and TIME are rejected with SQLSTATE 42000.
                    case -11:
                    case Types.TIME:
                        ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.
                                                        createGeneralException(
                                                            HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), 
                                                            new String[]{"42000", "Syntax error or access violation", 
                                                            "Parameter type not supported"});
                        throw err;

                    // interval types
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                        ErrorException err2 = HiveJDBCCommonDriver.s_HiveMessages.
                                                        createGeneralException(
                                                            HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), 
                                                            new String[]{"42000", "Syntax error or access violation", 
                                                            "Interval types are not supported"});
                        throw err2;

                    // Any type not listed fails with SQLSTATE HY000.
                    default:
                        ErrorException err3 = HiveJDBCCommonDriver.s_HiveMessages.
                                                        createGeneralException(
                                                            HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), 
                                                            new String[]{"HY000", "General error", 
                                                            "Unexpected datatype returned from parameter"});
                        throw err3;
                    }
        }
        catch (Exception e) 
        {
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.
                    createGeneralException(
                        HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), 
                        new String[]{"HY000", "General error", 
                        "Unexpected error accessing parameter data"}, e);
            throw err;
        }
    }

    /**
     * Renders (inner query) plus its correlation name and marks subquery state for the visit:
     * m_hasSubquery stays set for the rest of the translation, m_subqueryState is TRIGGER until an
     * inner join changes it, and an active join state is parked as IGNORE so inner comparisons do
     * not trigger the outer join's extra WHERE path.
     */
    @Override
    public String visit(AESubQuery subquery) throws ErrorException
    {
        StringBuilder sb = new StringBuilder(1000);

        m_hasSubquery = true;
        m_subqueryState = "TRIGGER"; 

        // Only a join state already past NULL is parked here; it goes back to TRIGGER on exit.
        if (JoinState.NULL != m_innerJoinState)
        {
            m_innerJoinState = JoinState.IGNORE;
        }
        
        // With a derived column list, the first project found in a walk of the subquery is
        // relabelled so its columns carry the derived names; a sort met before that project sets
        // how many leading columns are renamed.
        if (subquery.hasDerivedColumnList()) 
        {
            // If there is a derived column list, then we need to modify the AETree inside the query   
            AETreeWalker walker = new AETreeWalker(subquery);
            AEProject proj = null;
            int numAccessibleCol = 0;
            while (walker.hasNext()) 
            {
                IAENode next = walker.next();
                if (next instanceof AEProject) 
                {
                    proj = (AEProject)next;
                    break;
                }
                else if (next instanceof AESort) 
                {
                    numAccessibleCol = ((AESort)next).getColumnCount();
                }
            }

            // Could not find project?? This should never occur.
            if (null == proj)
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.
                                               createGeneralException(
                                                   HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), 
                                                   new String[]{"HY000", "General error", "AETree structure"});
            }
            
            AEValueExprList projList = proj.getProjectionList();
            Iterator<AEValueExpr> itr = projList.getChildItr();
            int count = 0;
            // Example: a sort exposing 2 columns over a project of 3 renames only the first 2;
            // without a sort every projection entry is renamed.
            if (numAccessibleCol > 0) 
            {
                count = numAccessibleCol;
            }
            else 
            {
                count = projList.getNumChildren();
            }
            // The assert runs only when assertions are enabled for the JVM.
            assert (count == subquery.getColumnCount());
            
            int i = 0;
            for (i = 0; i < count; i++) 
            {
                AEValueExpr next = itr.next();
                String newName = subquery.getColumn(i).getName();
                // An existing rename just takes the new name; any other entry is wrapped in a new
                // AERename at the same index, which changes the tree for all later visits.
                if (next instanceof AERename) 
                {
                    ((AERename) next).setName(newName);
                }
                else 
                {
                    AERename rename = new AERename(newName, next);
                    projList.replaceNode(rename, i);
                }
            }
        }

        sb.append("(");
        sb.append(subquery.getOperand().acceptVisitor(this));
        
        sb.append(")");
        
        if (subquery.hasCorrelationName()) 
        {
            sb.append(" ");
            // The subquery's table name is appended as its alias, without backticks.
            sb.append(subquery.getTableName());
        }
        
        m_subqueryState = "NULL";
        // A non-equality join condition inside the subquery was already emitted there as CROSS
        // JOIN ... WHERE, so it does not carry over to the outer select.
        m_launchExtraWhereClause = false;
        
        // Any IGNORE state, whether parked on entry or left by a join inside the subquery, becomes
        // TRIGGER again.
        if (JoinState.IGNORE == m_innerJoinState)
        {
            m_innerJoinState = JoinState.TRIGGER;
        }

        return sb.toString();
    }
    
    /**
     * Renders left CROSS JOIN right; a right child that is itself a join or cross join is rejected
     * with SQLSTATE HYC00, so only left-deep chains such as (a CROSS JOIN b) CROSS JOIN c are
     * accepted.
     */
    @Override
    public String visit(AECrossJoin crossJoin) throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        
        Iterator<? extends IAENode> crossIter = crossJoin.getChildItr();
        IAENode leftChild = crossIter.next();
        IAENode rightChild = crossIter.next();
        
        // support left-associative join
        if (rightChild instanceof AEJoin || rightChild instanceof AECrossJoin)
        {    
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), 
                new String[]{
                             "HYC00", 
                             "Driver not capable", 
                             "Impala only supports left associative joins"
                            });
            throw err;
        }
        
        builder.append(leftChild.acceptVisitor(this));
        builder.append(" CROSS JOIN ");
        builder.append(rightChild.acceptVisitor(this));
        
        return builder.toString();
    }
    
    @Override
    public String visit(AEJoin join) throws ErrorException
    {
        // whenever a Join is being issued, trigger the flag
       m_innerJoinState = JoinState.TRIGGER;
       
       // A join inside an open subquery moves the subquery state to IGNORE, so visit(AEComparison)
       // treats this join's own conditions like those of any other join.
       if(!m_subqueryState.equals("NULL"))
       {
           m_subqueryState = "IGNORE";
       }
       
       StringBuilder builder = new StringBuilder();
       String joinLeftTable = join.getLeftOperand().acceptVisitor(this);
       String joinRightTable = join.getRightOperand().acceptVisitor(this);
       // Reset after the operands, because a join or subquery among them leaves the state at
       // IGNORE or TRIGGER; the comparisons of this join's condition need TRIGGER.
       m_innerJoinState = JoinState.TRIGGER;
       
       AEJoin.AEJoinType joinType = m_currentJoinType = join.getJoinType();
       //Used for join conditions processing
       String onCondition = join.getJoinCondition().acceptVisitor(this);
       
       JoinNode joinNode = null;
       boolean synthesizeProjection = false;
       
       if(null != m_joinsForSyntheticProjection) 
       {
           // A join recorded by the analyzer is matched by identity with the join node's child;
           // its wrapper prefix goes before the join text and its suffix after.
           Iterator<JoinNode> joinIter = m_joinsForSyntheticProjection.iterator();
           JoinNode joinNodeWalker = null;
           
           while (joinIter.hasNext()) 
           {    
               joinNodeWalker = joinIter.next();
               if (joinNodeWalker.getChild() == join) 
               {
                   synthesizeProjection = true;
                   joinNode = joinNodeWalker;
                   builder.append(joinNode.getWrapperPrefix());
                   break;
               }
           }
       }
               
       switch (joinType)
       {
           case INNER_JOIN:
               //Extra Condition For where clause; the case when where clause more than equijoin
               if (m_launchExtraWhereClause)
               {
                    // Example: an inner join whose condition uses less-than becomes left CROSS
                    // JOIN right WHERE ( condition ); the flag stays set so the enclosing select
                    // adds its filter with AND.
                    m_innerJoinState = JoinState.IGNORE;
                   
                    builder.append(joinLeftTable)
                       .append(" CROSS JOIN ")
                       .append(joinRightTable)
                       .append(" WHERE ( ")
                       .append(onCondition)
                       .append(" )").toString(); 
               
               }
               else
               {
                   m_innerJoinState = JoinState.IGNORE;
                   builder.append(joinLeftTable)
                           .append(" JOIN ")
                           .append(joinRightTable)
                           .append(" ON ( ")
                           .append(onCondition)
                           .append(" )").toString();   
               }
               break;
               
           case LEFT_OUTER_JOIN:
               m_innerJoinState = JoinState.IGNORE;
               // Each outer join sets IGNORE and uses the short keyword unless the server version
               // is 0.10, 0.11 or unknown, which get the OUTER form.
               String joinClause = " LEFT JOIN ";
               
               // Older versions have a clause of LEFT OUTER JOIN as joinClause.
               if (ServerVersion.v0_11 == m_serverVersion 
                   || ServerVersion.v0_10 == m_serverVersion
                   || ServerVersion.unknown == m_serverVersion)
               {
                   joinClause = " LEFT OUTER JOIN ";
               }
               
               builder.append(joinLeftTable)
                       .append(joinClause)
                       .append(joinRightTable)
                       .append(" ON ( ")
                       .append(onCondition)
                       .append(" )").toString();
               break;
               
           case RIGHT_OUTER_JOIN:
               m_innerJoinState = JoinState.IGNORE;
               String joinClause1 = " RIGHT JOIN ";
               // Older versions have a clause of RIGHT OUTER JOIN as joinClause.
               if (ServerVersion.v0_11 == m_serverVersion 
                   || ServerVersion.v0_10 == m_serverVersion
                   || ServerVersion.unknown == m_serverVersion)
               {
                   joinClause1 = " RIGHT OUTER JOIN ";
               }
               builder.append(joinLeftTable)
                       .append(joinClause1)
                       .append(joinRightTable)
                       .append(" ON ( ")
                       .append(onCondition)
                       .append(" )").toString();
                break;
           
           // Every join type other than inner, left and right outer is rendered as a full join.
           default: //Full Outer Join
               String joinClause2 = " FULL JOIN ";
               // Older versions have a clause of FULL OUTER JOIN as joinClause2.
               if (ServerVersion.v0_11 == m_serverVersion
                       || ServerVersion.v0_10 == m_serverVersion
                       || ServerVersion.unknown == m_serverVersion)
               {
                   joinClause2 = " FULL OUTER JOIN ";
               }
               m_innerJoinState = JoinState.IGNORE;
               builder.append(joinLeftTable)
                       .append(joinClause2)
                       .append(joinRightTable)
                       .append(" ON ( ")
                       .append(onCondition)
                       .append(" )").toString();
     }
       
       // The wrapper suffix is appended only when the prefix was, that is, for joins found in the
       // synthetic projection list.
       if (synthesizeProjection)
       {
           builder.append(joinNode.getWrapperSuffix());
       }

       return builder.toString();
    }
    
    /**
     * Renders (CASE WHEN ... THEN ... [ELSE ...] END); the when clauses go through the node list
     * visitor, which separates them with spaces, and the whole text is saved as a SEARCH
     * reference.
     */
    @Override 
    public String visit(AESearchedCase searchedCase) throws ErrorException 
    {
        StringBuilder sb = new StringBuilder("(CASE ");
        sb.append(visit(searchedCase.getWhenClauseList()));
        
        AEValueExpr elseClause = searchedCase.getElseClause();
        if (null != elseClause) 
        {
            sb.append(" ELSE ").append(elseClause.acceptVisitor(this));
        }

        sb.append(" END)");
        
        saveFullColumnRef(new SelectNode(SelectType.SEARCH, sb.toString(), sb.toString(), null, searchedCase.getColumn()));
        
        return sb.toString();
    }
    
    /**
     * Saves no reference of its own; e.g. operand `t`.`a`, one clause WHEN 1 THEN 'x' and else 'y'
     * give (CASE `t`.`a` WHEN 1 THEN 'x' ELSE 'y' END).
     */
    @Override 
    public String visit(AESimpleCase simpleCase) throws ErrorException 
    {
        StringBuilder sb = new StringBuilder("(CASE ");
        sb.append(simpleCase.getCaseOperand().acceptVisitor(this));
        sb.append(visit(simpleCase.getWhenClauseList()));
        
        AEValueExpr elseClause = simpleCase.getElseOperand();
        sb.append(" ELSE ").append(elseClause.acceptVisitor(this));
        sb.append(" END)");
        
        return sb.toString();
    }
    
    @Override
    public String visit(AESimpleWhenClause simpleWhen) throws ErrorException
    {
        // The leading space separates the clause from the case operand rendered just before it.
        return " WHEN " 
               + simpleWhen.getWhenExpression().acceptVisitor(this) 
               + " THEN " 
               + simpleWhen.getThenExpression().acceptVisitor(this);
    }
    
    @Override
    public String visit(AESearchedWhenClause searchedWhen) throws ErrorException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("WHEN ").append(searchedWhen.getWhenCondition().acceptVisitor(this));
        sb.append(" THEN ").append( searchedWhen.getThenExpression().acceptVisitor(this));
        
        
        // Saved with no column; a later save at the same position, such as that of the enclosing
        // searched case, replaces it in the position map.
        saveFullColumnRef(new SelectNode(SelectType.SEARCH, sb.toString(), sb.toString(), null, null));
        
        return sb.toString();
    }
    
    // Space-separated list, used for the when clauses of a case
    @Override
    public String visit(AENodeList<? extends IAENode> nodeList) throws ErrorException
    {
        StringBuilder sb = new StringBuilder();   
        
        Iterator<? extends IAENode> itr = nodeList.getChildItr();
       
        // An empty list yields an empty string; items are separated by single spaces.
        if (itr.hasNext()) 
        {
            sb.append(itr.next().acceptVisitor(this));
            while (itr.hasNext()) 
            {
                sb.append(" ").append(itr.next().acceptVisitor(this));
            }
        }
        return sb.toString();
    }
    
    /**
     * Builds the outer select list of an order by subquery from the column
     * references saved for each selected column, in select-list order.
     */
    private String orderBySelectListBuilder(String subQueryName) 
    {
        // m_currentColumnNumber holds the last position visitProject visited, so positions 0
        // through it inclusive are listed; e.g. a value of 2 produces three outer columns.
        int nodeNum = m_currentColumnNumber;
        
        ArrayList<SelectNode> subquerySelectRef = new ArrayList<SelectNode>();
        
        for (int i = 0; i <= nodeNum; i++)
        {
            SelectNode selectNode = m_columnFullNameRef.get(i);
            if (null == selectNode) 
            {
                // A column that saved no reference, such as NULL or a simple CASE, is read like a
                // negated column, by the position name Hive assigns it.
                selectNode = new SelectNode(SelectType.GNEGATE, "GNEGATE TEMP RESULT", null, null, null);
            }
            subquerySelectRef.add(selectNode);
        }
        
        StringBuilder builder = new StringBuilder();
        
        if (subquerySelectRef.size() > 0) 
        {
            // The first column is added without a comma and each later one with a leading comma.
            String tempColumnName = orderByColumnTypeAnalysis(subquerySelectRef.get(0), 0, subQueryName);
            
            builder.append(tempColumnName);
            
            for (int i = 1; i < subquerySelectRef.size(); i++)
            {
                tempColumnName = orderByColumnTypeAnalysis(subquerySelectRef.get(i), i, subQueryName);
                
                builder.append(", ").append(tempColumnName);
            }
        }
        
        return builder.toString();
    }
    
    /**
     * Maps a saved reference to its outer query text: GNEGATE uses Hive's default position name,
     * e.g. position 2 of sub becomes sub.`_c2`; LITERAL repeats the literal itself; any other type
     * is prefixed with the subquery name and a dot. The builder never passes null, since it
     * replaces null entries first.
     */
    private String orderByColumnTypeAnalysis(SelectNode column, int columnId, String subQueryName)
    {
        if (null != column) 
        {
            if (column.getType() == SelectType.GNEGATE)
            {
                return  new StringBuilder().append(subQueryName).append(".")
                        .append("`_c").append(columnId).append("`")
                        .toString();
            }
            else if (column.getType() == SelectType.LITERAL)
            {
                return column.getSubqueryColumnName();
            }
            else 
            {
                return  subQueryName + "." + column.getSubqueryColumnName();
            }
        }
        
        return "";
    }
    
    /**
     * Escapes quotes, and optionally backslashes, of a string literal.
     * 
     * @param value
     * @param escapeBackSlash
     * @return
     */
    private static String escapeStringLiteral(String value, boolean escapeBackSlash) 
    {
        if (escapeBackSlash) 
        {
            // Backslashes are doubled first so the backslashes added before quotes are not doubled
            // again; e.g. a\b'c becomes a\\b\'c.
            return value.replace("\\", "\\\\")
                        .replace("'", "\\'")
                        .replace("\"", "\\\"");
        }
        // Without backslash escaping, existing backslashes pass through, which keeps the escapes
        // the LIKE path has just written.
        return value.replace("'", "\\'")
                    .replace("\"", "\\\"");
    }

    /**
     * Wraps the query below a TOP node into a subquery with a generated name
     * and selects the saved columns from it.
    */
    private String subqueryBuildHelperVersion12(AETop top, String limitClause) throws ErrorException
    {
        StringBuilder resultSubquery = new StringBuilder(); 
        
        Iterator<IAENode> subQueryIter = top.getChildItr();
        
        // The child query is visited again here; its text is used in place of the one visit(AETop)
        // built before calling this helper.
        String subqueryResult = subQueryIter.next().acceptVisitor(this); 
        
        // HIVEQL needed renaming for subquery
        String renameDiff = UUID.randomUUID().toString().substring(0, 8);
        
        // The first eight characters of a random UUID, all hex digits, give each wrapper its own
        // name, `ORDERBYLIST_` followed by those digits.
        String subqueryRename = "`ORDERBYLIST_" + renameDiff + "`";
        
        String originalQuery = subqueryResult + " " + limitClause;

        // The outer list is built from references saved during the earlier visitProject pass, each
        // prefixed with this subquery name unless it is a literal.
        m_currentSelectList = orderBySelectListBuilder(subqueryRename);
       
        resultSubquery.append("SELECT ");
        // Read the flag for applying distinct to subquery
        if (m_hasDistinct) 
        {
           resultSubquery.append("DISTINCT ");
           // DISTINCT moves to the outer SELECT, and the flag is cleared so later selects do not
           // repeat it.
           m_hasDistinct = false;
        }
        resultSubquery.append(m_currentSelectList)
                      .append(" FROM ( ").append(originalQuery)
                      .append(" ) ").append(subqueryRename);
        
        return resultSubquery.toString();
    }
    
    /**
     * Wraps the ordered query below a SORT node into a subquery with a
     * generated name and selects the saved columns from it.
     * @throws ErrorException 
     */
    private String subqueryBuildHelperVersion13(AESort sort) throws ErrorException 
    {
        StringBuilder resultOriginalQuery = new StringBuilder();
        AEProject project = (AEProject)sort.getOperand();
        
        // No order by flags are set during this visit, so the project renders through
        // visit(AEProject) as a plain SELECT.
        resultOriginalQuery.append(project.acceptVisitor(this));
        
        resultOriginalQuery.append(" ORDER BY ");
        
        boolean isFirst = true;
        
        for (AESortSpec spec : sort.getSortSpecs()) 
        {
            if (isFirst) 
            {
                isFirst = false;
            }
            else 
            {
                resultOriginalQuery.append(", ");
            }
            
            // renamed columns are ordered by their label
            AEValueExpr child = project.getProjectionList().getChild(spec.getColumnNumber());
            if (!(child instanceof AERename)) 
            {
                // With the sort list flag set, a concat-aliased column is ordered by its alias and
                // a synthetic join column by its underscored alias, the names the inner select
                // list produced.
                m_processingOrderBySortList = true;
                resultOriginalQuery.append(child.acceptVisitor(this));
                m_processingOrderBySortList = false;
                
            }
            else 
            {
                resultOriginalQuery.append(child.getName());
            }
            resultOriginalQuery.append(spec.isAscending() ? " ASC" : " DESC");
        }
        
        // HIVEQL needed renaming for subquery
        String renameDiff = UUID.randomUUID().toString().substring(0, 8);
        
        String subqueryRename = "`ORDERBYLIST_" + renameDiff + "`";
        
        StringBuilder resultSubquery = new StringBuilder();
        
        m_currentSelectList = orderBySelectListBuilder(subqueryRename);
       
        resultSubquery.append("SELECT ");
        // Read the flag for applying distinct to subquery
        if (m_hasDistinct) 
        {
            resultSubquery.append("DISTINCT ");
           m_hasDistinct = false;
        }
        // Example shape: SELECT `ORDERBYLIST_x`.`id` FROM ( SELECT ... ORDER BY ... )
        // `ORDERBYLIST_x`.
        resultSubquery.append(m_currentSelectList).append(" FROM ( ")
                       .append(resultOriginalQuery.toString()).append(" ) ")
                       .append(subqueryRename);

        return resultSubquery.toString();
    }
    
    //Converts a LIKE pattern with a custom escape character into backslash escapes
    private String replaceEscapeChar(String pattern, char escape)
    {
        // Existing backslashes are doubled first so they stay literal once backslash becomes the
        // escape character.
        pattern =pattern.replace("\\","\\\\");
        
        StringBuilder sb = new StringBuilder(30);
        
        for (int i = 0; i < pattern.length(); i++) 
        {
            char next = pattern.charAt(i);
            if (next == escape) 
            {
                // Replace the escape character with a backslash
                // and copy the escaped character
                sb.append('\\');
                // The character after the escape is copied as is; an escape at the very end of the
                // pattern leaves a lone backslash.
                i++;
                if (i <  pattern.length()) 
                {
                    sb.append(pattern.charAt(i));
                }
            }
            else 
            {
                sb.append(next);
            }
        }
        return sb.toString();
    }

    /**
     * References are recorded only while visitProject walks an order by select list and not while
     * sort specs are rendered. The position map keeps the last save for each column, while the
     * persisting list only grows and keeps every save in order.
     */
    private void saveFullColumnRef(SelectNode columnNode)
    {
        if (m_processingOrderBySelectList && !m_processingOrderByList) 
        {
            m_columnFullNameRef.put(m_currentColumnNumber, columnNode);
            
            // used for general purpose of synthetic projection 
            // does not get override
            m_columnFullNameRefPersisting.add(columnNode);
        
        }    
    }
    
    /* 
     * Visits the project below an AESort, saving a reference for each of
     * the first "columns" selected columns.
     * @throws ErrorException 
     */
    private String visitProject(AEProject project, int columns) throws ErrorException 
    {
        // The concat candidate list holds the project's own output columns followed by its
        // operand's columns; buildQualifiedColumnName gives any column on it an alias of qualifier
        // plus column name.
        m_selectConcatColumnRef = new ArrayList<IColumn>();
        for (int i = 0; i < project.getColumnCount(); i++) 
        {
            m_selectConcatColumnRef.add(project.getColumn(i));
        }
        
        if (null != project.getOperand()) 
        {
            for (int i = 0; i < project.getOperand().getColumnCount(); i++)
            {
                m_selectConcatColumnRef.add(project.getOperand().getColumn(i));
            }
        }
        
        StringBuilder builder = new StringBuilder();

        Iterator<IAENode> projectIter = project.getChildItr();
        
        StringBuilder columnListResult = new StringBuilder();
        
        
        // The from clause flag keeps sort-list aliasing from applying to columns rendered inside
        // the from clause.
        m_processingOrderByFromClause = true;
        
        String fromClause = projectIter.next().acceptVisitor(this);
        
        m_processingOrderByFromClause = false;
        
        // While this flag is set, column visits add aliases and saveFullColumnRef records each
        // column's reference at m_currentColumnNumber.
        m_processingOrderBySelectList = true;
        
        // get the column from the project node in the AETree
        IAENode selectList = projectIter.next();
        Iterator<? extends IAENode> childItr = selectList.getChildItr();
        // The first column is visited at index 0. An inner sort visited in the from clause has left
        // its own index and references behind, so both start afresh here.
        m_currentColumnNumber = 0;
        m_columnFullNameRef.clear();
        String columnRef = childItr.next().acceptVisitor(this);
        columnListResult.append(columnRef);
        
        // Only the first columns entries are rendered, e.g. columns = 2 over a three-entry list
        // leaves the third out of the SELECT; the first entry is rendered even when columns is 0.
        for (int i = 1; i < columns; i++)
        {
            m_currentColumnNumber = i;
            String nextColumnRef = childItr.next().acceptVisitor(this);
            columnListResult.append(", ").append(nextColumnRef);
        }
        
        // m_currentSelectList keeps the rendered list; the subquery helpers later overwrite it
        // with the outer list.
        m_currentSelectList = columnListResult.toString();
        // m_currentColumnNumber is left at the last position visited, which
        // orderBySelectListBuilder uses as its upper bound.
        m_processingOrderBySelectList = false;
        
        builder.append("SELECT ");
        if (m_hasDistinct) 
        {
            builder.append("DISTINCT ");
            m_hasDistinct = false;
        }
        
        return builder.append(columnListResult.toString()).append(" FROM ").append(fromClause).toString();
    }
    
    /**
     * Process an AENode
     */
    private String visitChildren(IAENode node) throws ErrorException
    {
        // Concatenates the children's renderings with no separator; the query root and negation
        // operands are rendered this way.
        StringBuilder result = new StringBuilder();

        Iterator<? extends IAENode> iter = node.getChildItr();
        while (iter.hasNext())
        {
            result.append(iter.next().acceptVisitor(this));
        }

        return result.toString();
    }

    //Default Visitor
    @Override
    public String defaultVisit(IAENode node) throws ErrorException 
    {
        // The visitor should always be overridden
        ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_QUERY_EXE_GENERAL_ERR.name(), 
            new String[]{"42000", "Syntax error or access violation", 
                         node.getLogString() + " is not supported"});
        // Any node type without its own visit method ends translation with SQLSTATE 42000 and the
        // node's log string in the message.
        throw err;
    }
}
