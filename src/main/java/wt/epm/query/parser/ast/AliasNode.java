package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class AliasNode extends AliasBasedNode {
	public AliasNode(String alias) {
		super(alias, null);
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
