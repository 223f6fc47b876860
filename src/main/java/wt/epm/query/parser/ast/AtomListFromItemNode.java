package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class AtomListFromItemNode extends AliasedFromItemNode {
	private AtomListNode atomList;

	public AtomListFromItemNode(AliasNode alias, AtomListNode atomList) {
		super(alias);
		this.atomList = atomList;
	}

	public AtomListNode getAtomList() {
		return this.atomList;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
