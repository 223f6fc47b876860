package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class VirtualSelectItemNode extends SelectItemNode {
	public VirtualSelectItemNode(String alias, int index) {
		super(null, alias, index);
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
