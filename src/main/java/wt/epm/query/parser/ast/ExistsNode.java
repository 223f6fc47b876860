package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class ExistsNode extends ConditionNode {
	private QueryContainer subQuery;

	public ExistsNode(QueryContainer subQuery) {
		this.subQuery = subQuery;
	}

	public QueryContainer getSubQuery() {
		return this.subQuery;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
