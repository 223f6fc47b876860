package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class LiteralBooleanNode extends LiteralNode {
	public LiteralBooleanNode(Boolean value) {
		super(value);
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
