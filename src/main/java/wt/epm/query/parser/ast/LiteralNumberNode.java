package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class LiteralNumberNode extends LiteralNode {
	public LiteralNumberNode(Number value) {
		super(value);
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
