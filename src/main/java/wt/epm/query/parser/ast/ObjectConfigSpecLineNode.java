package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class ObjectConfigSpecLineNode extends Node {
	private ParameterNode parameter;

	public ObjectConfigSpecLineNode(ParameterNode parameter) {
		this.parameter = parameter;
	}

	public ParameterNode getParameter() {
		return this.parameter;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
