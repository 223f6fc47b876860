package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class TripleFromItemNode extends Node {
	private Node roleA;
	private Node link;
	private Node roleB;
	private boolean leftOuterJoint;
	private boolean rightOuterJoint;

	public TripleFromItemNode(Node roleA, Node link, Node roleB, boolean leftOuterJoint, boolean rightOuterJoint) {
		this.roleA = roleA;
		this.link = link;
		this.roleB = roleB;
		this.leftOuterJoint = leftOuterJoint;
		this.rightOuterJoint = rightOuterJoint;
	}

	private static AliasedFromItemNode resolve(Node node) throws QueryException {
		return node instanceof AliasNode ? ((AliasNode) node).getAliasedFromItemNode(true) : (AliasedFromItemNode) node;
	}

	public void checkOuterJoint() throws QueryException {
		if ((this.leftOuterJoint && (this.roleA == null)) || (this.rightOuterJoint && (this.roleB == null)))
			throw new QueryException("Outer join requires the role on its side of the triple.");
	}

	public AliasedFromItemNode getRoleA() throws QueryException {
		return resolve(this.roleA);
	}

	public AliasedFromItemNode getLink() throws QueryException {
		return resolve(this.link);
	}

	public AliasedFromItemNode getRoleB() throws QueryException {
		return resolve(this.roleB);
	}

	public boolean isLeftOuterJoint() {
		return this.leftOuterJoint;
	}

	public boolean isRightOuterJoint() {
		return this.rightOuterJoint;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
