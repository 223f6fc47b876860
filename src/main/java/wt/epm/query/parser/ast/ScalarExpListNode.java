package wt.epm.query.parser.ast;

import java.util.ArrayList;
import java.util.List;

import wt.epm.query.QueryException;

public class ScalarExpListNode extends ScalarExpNode {
	private List<ScalarExpNode> expressions;

	public ScalarExpListNode(List<ScalarExpNode> expressions) {
		this.expressions = expressions;
	}

	public ScalarExpListNode(ScalarExpNode expression) {
		this.expressions = new ArrayList<ScalarExpNode>(1);
		this.expressions.add(expression);
	}

	public List<ScalarExpNode> getExpressions() {
		return this.expressions;
	}

	public boolean isAtomList() {
		for (ScalarExpNode expression : this.expressions)
			if (!(expression instanceof AtomNode))
				return false;
		return true;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
