package wt.epm.query.pom.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.epm.query.QueryException;
import wt.epm.query.parser.ast.AliasedFromItemNode;
import wt.query.QuerySpec;
import wt.query.TableExpression;
import wt.util.WTPropertyVetoException;

public class QuerySpecPOMScope extends POMScope {
	private POMProcessor processor;
	private QuerySpec querySpec;
	private Map<String, AliasedFromItemNode> fromItems = new HashMap<String, AliasedFromItemNode>();
	private Map<AliasedFromItemNode, Integer> fromIndexes = new HashMap<AliasedFromItemNode, Integer>();
	private List<AliasedFromItemNode> conditionNodes = new ArrayList<AliasedFromItemNode>();

	public QuerySpecPOMScope(POMProcessor processor) throws QueryException {
		this.processor = processor;
		this.querySpec = new QuerySpec();
		if (processor.getScopeSupport().getCurrentScope() != null)
			try {
				this.querySpec.getFromClause().setAliasPrefix(processor.getNextAliasPrefix());
			} catch (WTPropertyVetoException e) {
				throw new QueryException(e);
			}
	}

	QuerySpecPOMScope(QuerySpecPOMScope source, QuerySpec querySpec) {
		this.processor = source.processor;
		this.querySpec = querySpec;
		this.fromItems.putAll(source.fromItems);
		this.fromIndexes.putAll(source.fromIndexes);
		setSuperScope(source.getSuperScope());
	}

	public QuerySpec getQuerySpec() {
		return this.querySpec;
	}

	public boolean isLocalMode() {
		return getSuperScope() != null;
	}

	public boolean hasAliasedFromItemNode(String alias, boolean local) {
		return this.fromItems.containsKey(alias)
				|| (!local && (getSuperScope() instanceof QuerySpecPOMScope) && ((QuerySpecPOMScope) getSuperScope()).hasAliasedFromItemNode(alias, false));
	}

	public boolean hasAliasedFromItemNode(AliasedFromItemNode node, boolean local) {
		return hasAliasedFromItemNode(node.getAlias().getAlias(), local);
	}

	public QuerySpecPOMScope getAliasedFromItemNodeScope(String alias) {
		if (this.fromItems.containsKey(alias))
			return this;
		return getSuperScope() instanceof QuerySpecPOMScope ? ((QuerySpecPOMScope) getSuperScope()).getAliasedFromItemNodeScope(alias) : null;
	}

	public void setFromItemIndex(AliasedFromItemNode node, int index) {
		this.fromItems.put(node.getAlias().getAlias(), node);
		this.fromIndexes.put(node, Integer.valueOf(index));
	}

	public int getFromItemIndex(AliasedFromItemNode node) throws QueryException {
		QuerySpecPOMScope scope = getAliasedFromItemNodeScope(node.getAlias().getAlias());
		Integer index = scope == null ? null : scope.fromIndexes.get(node);
		if (index == null)
			throw new QueryException("From item is not generated: alias=" + node.getAlias().getAlias());
		return index.intValue();
	}

	public int getFromItemIndex(String alias) throws QueryException {
		QuerySpecPOMScope scope = getAliasedFromItemNodeScope(alias);
		if (scope == null)
			throw new QueryException("Invalid alias: alias=\"" + alias + "\"");
		return scope.getFromItemIndex(scope.fromItems.get(alias));
	}

	public void clearConditionIndexes() {
		this.conditionNodes.clear();
	}

	public void addToConditionIndexes(AliasedFromItemNode node) {
		this.conditionNodes.add(node);
	}

	public int[] getConditionIndexes() throws QueryException {
		int[] indexes = new int[this.conditionNodes.size()];
		for (int i = 0; i < indexes.length; i++)
			indexes[i] = getFromItemIndex(this.conditionNodes.get(i));
		return indexes;
	}

	public TableExpression[] getConditionTableExpressions() throws QueryException {
		TableExpression[] tables = new TableExpression[this.conditionNodes.size()];
		for (int i = 0; i < tables.length; i++)
			tables[i] = this.processor.getScopeSupport().getTableExpression(this.conditionNodes.get(i));
		return tables;
	}

	public String[] getConditionAliases() throws QueryException {
		String[] aliases = new String[this.conditionNodes.size()];
		for (int i = 0; i < aliases.length; i++)
			aliases[i] = this.processor.getScopeSupport().getPOMAlias(this.conditionNodes.get(i));
		return aliases;
	}

	public String toString() {
		return super.toString() + ", fromItems=" + this.fromItems.keySet();
	}
}
