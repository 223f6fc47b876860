package wt.epm.query.parser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wt.epm.query.QueryException;
import wt.epm.query.parser.ast.AliasedFromItemNode;

public class QueryContext {
	private QueryContext superContext;
	private Set<String> parameters;
	private Map<String, AliasedFromItemNode> fromItems = new HashMap<String, AliasedFromItemNode>();

	public QueryContext() {
		this.parameters = new HashSet<String>();
	}

	public QueryContext(QueryContext superContext) {
		this.superContext = superContext;
		this.parameters = superContext.parameters;
	}

	public AliasedFromItemNode getAliasedFromItemNode(String alias) {
		AliasedFromItemNode node = this.fromItems.get(alias);
		return (node == null) && (this.superContext != null) ? this.superContext.getAliasedFromItemNode(alias) : node;
	}

	void addFromItem(AliasedFromItemNode node) throws QueryException {
		String alias = node.getAlias().getAlias();
		if (this.fromItems.containsKey(alias))
			throw new QueryException("Duplicate alias: alias=\"" + alias + "\"");
		this.fromItems.put(alias, node);
	}

	void addParameter(String paramName) {
		this.parameters.add(paramName);
	}

	public boolean containsParameter(String paramName) {
		return this.parameters.contains(paramName);
	}
}
