package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class QueryAtomListNode extends QueryContainer {
	private AtomListNode atomList;

	public QueryAtomListNode(AtomListNode atomList) {
		this.atomList = atomList;
	}

	public QuerySpecNode getQueryStatement() throws QueryException {
		throw new QueryException("Atom list query has no select list.");
	}

	public AtomListNode getAtomList() {
		return this.atomList;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
