package wt.graph;

import java.util.Vector;

import wt.visitor.Visitor;

public abstract class ObjectGraphCallback implements Visitor {

	private final Vector visitors = new Vector();

	public Vector getVisitors() {
		return visitors;
	}
}
