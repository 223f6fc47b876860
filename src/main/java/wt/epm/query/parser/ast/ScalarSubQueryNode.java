package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class ScalarSubQueryNode extends ScalarExpNode {
	private QueryContainer queryContainer;

	public ScalarSubQueryNode(QueryContainer queryContainer) {
		this.queryContainer = queryContainer;
	}

	public QueryContainer getQueryContainer() {
		return this.queryContainer;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
