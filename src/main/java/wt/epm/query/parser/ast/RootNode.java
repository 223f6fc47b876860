package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class RootNode extends Node {
	private QueryContainer queryContainer;

	public RootNode(QueryContainer queryContainer) {
		this.queryContainer = queryContainer;
	}

	public QuerySpecNode getQueryStatement() throws QueryException {
		return this.queryContainer.getQueryStatement();
	}

	public boolean containsParameter(String paramName) {
		return getContext().containsParameter(paramName);
	}

	public QueryContainer getQueryContainer() {
		return this.queryContainer;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
