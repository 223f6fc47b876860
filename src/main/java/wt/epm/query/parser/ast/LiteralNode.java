package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;
import wt.epm.query.QueryProcessorContext;

public abstract class LiteralNode extends AtomNode {
	private Object value;

	protected LiteralNode(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return this.value;
	}

	public Object getValue(QueryProcessorContext context, ValueConverter converter) throws QueryException {
		return converter == null ? this.value : converter.convert(this.value);
	}

	public String toString() {
		return super.toString() + ", value=" + this.value;
	}
}
