package wt.epm.query.parser;

import wt.epm.query.QueryException;
import wt.epm.query.parser.ast.AliasedFromItemNode;
import wt.epm.query.parser.ast.Node;
import wt.epm.query.parser.ast.ParameterNode;

public class QuerySupport {
	private QueryContext context;

	public QuerySupport(QueryContext context) {
		this.context = context;
	}

	public <T extends Node> T registerNode(T node) throws QueryException {
		node.setContext(this.context);
		if (node instanceof ParameterNode)
			this.context.addParameter(((ParameterNode) node).getName());
		else if (node instanceof AliasedFromItemNode)
			this.context.addFromItem((AliasedFromItemNode) node);
		return node;
	}
}
