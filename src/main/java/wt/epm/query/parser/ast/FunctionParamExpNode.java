package wt.epm.query.parser.ast;

import java.util.List;
import wt.epm.query.QueryException;

public class FunctionParamExpNode extends Node {
	private List<ScalarExpNode> expressions;

	public FunctionParamExpNode(List<ScalarExpNode> expressions) {
		this.expressions = expressions;
	}

	public List<ScalarExpNode> getExpressions() {
		return this.expressions;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
