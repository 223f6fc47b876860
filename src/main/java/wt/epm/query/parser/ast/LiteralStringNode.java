package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class LiteralStringNode extends LiteralNode {
	public LiteralStringNode(String value) {
		super(value);
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
