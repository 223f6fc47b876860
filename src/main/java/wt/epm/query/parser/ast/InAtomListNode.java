package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class InAtomListNode extends InNode {
	private AtomListNode atomListNode;

	public InAtomListNode(ScalarExpNode expression, boolean not, AtomListNode atomListNode) {
		super(expression, not);
		this.atomListNode = atomListNode;
	}

	public AtomListNode getAtomListNode() {
		return this.atomListNode;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
