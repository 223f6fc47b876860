/*
 * Represents an IN predicate whose right side is an explicit list of scalar expressions, built on
 * InNode, which keeps the parent expression and the negation flag. The shorter constructors chain
 * into the full one, using a null parent and not set to false.
 */
package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class InScalarExpListNode extends InNode {

	private ScalarExpListNode scalarExpListNode;

	public InScalarExpListNode(ScalarExpListNode scalarExpListNode) throws QueryException {
		this(null, scalarExpListNode);
	}

	public InScalarExpListNode(ScalarExpNode parent, ScalarExpListNode scalarExpListNode) throws QueryException{
		this(parent, false, scalarExpListNode);
	}

	public InScalarExpListNode(ScalarExpNode parent, boolean not, ScalarExpListNode scalarExpListNode) throws QueryException{
		super(parent, not);
		this.scalarExpListNode = scalarExpListNode;
	}

	public ScalarExpListNode getScalarExpListNode() {
		return this.scalarExpListNode;
	}

	public void setScalarExpListNode(ScalarExpListNode scalarExpListNode) {
		this.scalarExpListNode = scalarExpListNode;
	}

	public String toString(){
		StringBuffer out = new StringBuffer();
		out.append(super.toString());
		out.append(", ");
		// Reports only how many expressions the list holds, not their text, and expects
		// getScalarExpListNode() to be non-null.
		out.append(getCollectioinSize(getScalarExpListNode().getExpressions(), "elements"));
		return out.toString();
	}

	/**
	 * Double dispatch: the generator picks its overload for this node type.
	 */
	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
