/*
 * Tracks the stack of POM scopes for a POMProcessor and resolves from-item aliases against it to
 * build column expressions for the QuerySpec being generated. pushScope and popScope must be
 * paired. Every push saves the old current scope, and a pending reuseScope request makes one push
 * keep the current scope instead of installing the new one. Alias lookups go through the current
 * QuerySpec scope to the scope owning the alias, then into that scope's QuerySpec from clause.
 * Sub-select columns are found through per-StatementSpec caches of select columns by alias and by
 * attribute name, filled the first time a spec is asked about.
 */
package wt.epm.query.pom.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.epm.query.QueryException;
import wt.epm.query.parser.ast.AliasedFromItemNode;
import wt.epm.query.parser.ast.Node;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.ItemBuilder;
import wt.pds.StatementSpec;
import wt.query.ArrayTableExpression;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.CompoundQuerySpec;
import wt.query.SubSelectExpression;
import wt.query.TableColumn;
import wt.query.TableExpression;
import wt.util.WTException;

public class ScopeSupport {
    private POMProcessor processor;
    /**
     * Saved former current scopes, most recent first; the current scope itself is held in
     * currentScope, not here.
     */
    private LinkedList<POMScope> scopes = new LinkedList<POMScope>();
    private POMScope currentScope = null;
    /**
     * One-shot flag, consumed by the next pushScope.
     */
    private boolean reuseScope = false;

    public ScopeSupport(POMProcessor processor) {
        this.processor = processor;
    }
    public void reuseScope() {
        log("reuseScope");
        this.reuseScope = true;
    }

    POMScope pushScope(Node node, POMScope newScope) {
        log("pushScope: reuseScope="+reuseScope);
        // Saved even when reusing, so the matching popScope restores the same scope and the pair
        // stays balanced.
        scopes.addFirst(currentScope);
        if (reuseScope) {
            reuseScope = false;
        } else {
            // The new scope is linked to the one it nests in before becoming current.
            newScope.setSuperScope(currentScope);
            currentScope = newScope;
        }
        dumpScopes();
        return currentScope;
    }

    POMScope popScope() {
        log("popScope:");
        POMScope out = currentScope;
        // LinkedList throws NoSuchElementException here when there is no matching push.
        currentScope = scopes.removeFirst();
        dumpScopes();
        return out;
    }

    POMScope getCurrentScope() throws QueryException {
        return currentScope;
    }

    public QuerySpecPOMScope getCurrentQuerySpecScope() throws QueryException {
        // The cast throws ClassCastException if the current scope is some other POMScope kind.
        return (QuerySpecPOMScope) getCurrentScope();
    }

    public QuerySpecPOMScope getScopeBy(String alias) throws QueryException {
        QuerySpecPOMScope out = getCurrentQuerySpecScope();
        if(out != null) {
            // Delegates to the current scope to find the scope owning the alias; null if no scope
            // is current.
            out = out.getAliasedFromItemNodeScope(alias);
        }
        return out;
    }

    public QuerySpecPOMScope getScopeBy(AliasedFromItemNode node) throws QueryException {
        return getScopeBy(node.getAlias().getAlias());
    }

    void checkLocalScope(AliasedFromItemNode node, String message) throws QueryException {
        // Compares by identity: the alias must belong to the current scope itself, and the message
        // is followed by the alias.
        if (getCurrentScope() != getScopeBy(node)) {
            throw new QueryException(message+node.getAlias().getAlias());
        }
    }

    Class getFromItemTableClass(AliasedFromItemNode node) throws QueryException {
        TableExpression te = getTableExpression(node);
        return te == null ? null : te.getTableClass();
    }

    TableExpression getTableExpression(AliasedFromItemNode node) throws QueryException {
        TableExpression out = null;
        QuerySpecPOMScope scope = getScopeBy(node);
        if (scope != null) {
            // The node's from-item index in its scope selects the matching entry of that scope's
            // QuerySpec from clause; getPOMAlias uses the same index for the alias.
            int index = scope.getFromItemIndex(node);
            out = scope.getQuerySpec().getFromClause().getTableExpressionAt(index);
        }
        return out;
    }

    String getPOMAlias(AliasedFromItemNode node) throws QueryException {
        String out = null;
        QuerySpecPOMScope scope = getScopeBy(node);
        if (scope != null) {
            int index = scope.getFromItemIndex(node);
            out = scope.getQuerySpec().getFromClause().getAliasAt(index);
        }
        return out;
    }

    /**
     * processed marks specs whose columns are already indexed, so each spec is scanned once; the
     * two maps are keyed by spec and created lazily on first use.
     */
    private Set<StatementSpec> processed = new HashSet<StatementSpec>();
    private Map<StatementSpec, Map<String,ColumnExpression>> columnExpressionsByAlias = null;
    private Map<StatementSpec, Map<String,ClassAttribute>>   classAttributeByAttributeName = null;

    private void initColumnExpressionMaps(StatementSpec statementSpec) throws QueryException {
        if (statementSpec != null && !processed.contains(statementSpec)) {
            processed.add(statementSpec);

            if (columnExpressionsByAlias == null) {
                columnExpressionsByAlias = new HashMap<StatementSpec, Map<String,ColumnExpression>>();
            }
            Map<String,ColumnExpression> columnExpressionsByAlias = this.columnExpressionsByAlias.get(statementSpec);
            if (columnExpressionsByAlias == null) {
                columnExpressionsByAlias = new HashMap<String,ColumnExpression>();
                this.columnExpressionsByAlias.put(statementSpec, columnExpressionsByAlias);
            }
            if (classAttributeByAttributeName == null) {
                classAttributeByAttributeName = new HashMap<StatementSpec, Map<String,ClassAttribute>>();
            }
            Map<String,ClassAttribute> ClassAttributeByAttributeNameMap = this.classAttributeByAttributeName.get(statementSpec);
            if (ClassAttributeByAttributeNameMap == null) {
                ClassAttributeByAttributeNameMap = new HashMap<String,ClassAttribute>();
                classAttributeByAttributeName.put(statementSpec, ClassAttributeByAttributeNameMap);
            }
            // Both per-spec maps exist after this point, so the lookup methods below can call get
            // on them directly.
            processStatementSpec(columnExpressionsByAlias, ClassAttributeByAttributeNameMap, statementSpec);
       }
    }


    private void processStatementSpec(Map<String,ColumnExpression> columnExpressionsByAlias, Map<String,ClassAttribute> ClassAttributeByAttributeNameMap, StatementSpec ss) throws QueryException {
        // Compound specs are flattened: every component's columns go into the same two maps, and a
        // later component overwrites an earlier entry with the same key.
        if (ss instanceof CompoundQuerySpec) {
            for (StatementSpec statementSpec: (Vector<StatementSpec>)((CompoundQuerySpec)ss).getComponents()) {
                processStatementSpec(columnExpressionsByAlias, ClassAttributeByAttributeNameMap, statementSpec);
            }
        } else {
            Vector<ItemBuilder> items = (Vector<ItemBuilder>) ss.getResultBuilder().getItemBuilders();
            for (ItemBuilder item: items) {
                ColumnExpression[] columns;
                try {
                    columns = item.getColumns();
                } catch (WTException e) {
                    throw new QueryException(e);
                }
                if (columns != null) {
                    for (ColumnExpression column: columns) {
                        String alias = column.getColumnAlias();
                        // A column with a null or empty alias is indexed only by attribute name,
                        // and only when it is a ClassAttribute.
                        if (alias != null && alias.length() > 0) {
                            columnExpressionsByAlias.put(alias, column);
                        }
                        if (column instanceof ClassAttribute) {
                            ClassAttribute classAttribute = (ClassAttribute)column;
                            String att = classAttribute.getAttributeName();
                            if (att != null && att.length() > 0) {
                                ClassAttributeByAttributeNameMap.put(att, classAttribute);
                            }
                        }
                    }
                }
            }
        }
    }

    ColumnExpression getColumnExpressionByAlias(StatementSpec statementSpec, String alias) throws QueryException {
        if (statementSpec != null) {
            initColumnExpressionMaps(statementSpec);
            return columnExpressionsByAlias.get(statementSpec).get(alias);
        } else {
            return null;
        }
    }

    ClassAttribute getClassAttributeByAttributeName(StatementSpec statementSpec, String attribute) throws QueryException {
        if (statementSpec != null) {
            initColumnExpressionMaps(statementSpec);
            return classAttributeByAttributeName.get(statementSpec).get(attribute);
        } else {
            return null;
        }
    }

    /**
     * Tries the select column alias first and falls back to the attribute name, so an alias
     * shadows an attribute of the same name. Example: if one column is aliased name and another
     * has attribute name, the aliased one is returned.
     */
    ColumnExpression getColumnExpression(StatementSpec statementSpec, String alias) throws QueryException {
        ColumnExpression out = getColumnExpressionByAlias(statementSpec, alias);
        if (out != null) {
            return out;
        } else {
            return getClassAttributeByAttributeName(statementSpec, alias);
        }
    }

    ColumnExpression createColumnExpression(AliasedFromItemNode fromItemNode, String attributeName) throws QueryException {
        ColumnExpression out = null;

        // The column refers to an outer table when the from item is not in the current QuerySpec
        // scope and that scope is in local mode; such columns are qualified by the POM alias and
        // marked correlated.
        boolean isExternalTable = !getCurrentQuerySpecScope().hasAliasedFromItemNode(fromItemNode, true) && getCurrentQuerySpecScope().isLocalMode();

        try {
            TableExpression tableExpression = getTableExpression(fromItemNode);
            // Sub-select: the column is looked up in the inner spec and addressed by its alias. An
            // unaliased ClassAttribute uses the persistable column name of its view table class,
            // falling back to its target class.
            if (tableExpression instanceof  SubSelectExpression) {
                SubSelectExpression subSelectExpression = (SubSelectExpression)tableExpression;
                StatementSpec statementSpec = subSelectExpression.getSubSelect();
                ColumnExpression columnExpression = getColumnExpression(statementSpec, attributeName);
                if (columnExpression != null) {
                    String columnName = null;
                    String alias = columnExpression.getColumnAlias();
                    if(alias != null && alias.length() >0) {
                        columnName = alias;
                    } else if (columnExpression instanceof ClassAttribute) {
                        Class clazz = ((ClassAttribute)columnExpression).getViewTableClass();
                        if(clazz == null) {
                            clazz = ((ClassAttribute)columnExpression).getTargetClass();
                        }
                        columnName = DatabaseInfoUtilities.getPersistableColumnName(clazz, attributeName);
                    }
                    // When no column name is found (no alias and not a ClassAttribute), out stays
                    // null.
                    if(columnName != null) {
                        out = isExternalTable ? new TableColumn(getPOMAlias(fromItemNode), columnName) : new ClassFieldColumn(columnExpression.getJavaType(), columnName);
                    }
                }
            } else if (tableExpression instanceof  ArrayTableExpression) {
                // Array tables are addressed by POM alias, with the attribute name used as the
                // column name.
                out = new TableColumn(getPOMAlias(fromItemNode), attributeName);
            } else {
                // Any other table expression becomes a ClassAttribute on the from item's table
                // class.
                out = new ClassAttribute(getFromItemTableClass(fromItemNode), attributeName, isExternalTable ? getPOMAlias(fromItemNode) : null);
                if (isExternalTable) {
                    ((ClassAttribute)out).setCorrelated(true);
                    ((ClassAttribute)out).setCorrelatedTable(getTableExpression(fromItemNode));
                }
            }
        } catch (WTException e) {
            throw new QueryException(e);
        }

        return out;
    }

    private char aliasSequence = 'A';

    public String getNextAlias() {
        // Returns the current letter as a one-character string and then advances it: A, then B,
        // then C.
        return "" + aliasSequence++;
    }

    private void log(String s) {
        processor.getContext().log("[ScopeSupport] "+s);
    }

    private void log(POMScope scope) {
        log("--> "+scope);
    }

    /**
     * Logs the current scope, then the saved ones from most recent to oldest.
     */
    public void dumpScopes() {
        log(currentScope);
        for(POMScope scope: scopes) {
            log(scope);
        }
    }

}
