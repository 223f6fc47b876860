package wt.epm.query.parser.ast;

import wt.epm.query.AbstractQuery;
import wt.epm.query.QueryException;
import wt.epm.query.QueryProcessorContext;

public class ParameterNode extends AtomNode {
	private String name;

	public ParameterNode(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public Object getValue(QueryProcessorContext context, ValueConverter converter) throws QueryException {
		Object value = context.getParam(this.name);
		if (value == null)
			AbstractQuery.parameterIsNotAssigned(this.name);
		return converter == null ? value : converter.convert(value);
	}

	public String toString() {
		return super.toString() + ", name=" + this.name;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
