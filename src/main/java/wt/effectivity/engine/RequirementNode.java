package wt.effectivity.engine;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class RequirementNode extends DefaultMutableTreeNode {

	static final long serialVersionUID = 1;

	public RequirementNode(Object userObject) {
		super(userObject);
	}

	public Vector getChildren() {
		return children;
	}
}
