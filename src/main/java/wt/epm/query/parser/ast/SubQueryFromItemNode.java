package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class SubQueryFromItemNode extends AliasedFromItemNode {
	private QueryContainer queryContainer;

	public SubQueryFromItemNode(AliasNode alias, QueryContainer queryContainer) {
		super(alias);
		this.queryContainer = queryContainer;
	}

	public QueryContainer getQueryContainer() {
		return this.queryContainer;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
