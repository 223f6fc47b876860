package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class InSubQueryNode extends InNode {
	private QueryContainer subQuery;

	public InSubQueryNode(ScalarExpNode expression, boolean not, QueryContainer subQuery) {
		super(expression, not);
		this.subQuery = subQuery;
	}

	public QueryContainer getSubQuery() {
		return this.subQuery;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
