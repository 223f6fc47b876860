package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;
import wt.epm.query.QueryProcessorContext;

public class ClassDefinition {
	private String className;
	private boolean inludeDescendants;

	public ClassDefinition(String className, boolean inludeDescendants) {
		this.className = className;
		this.inludeDescendants = inludeDescendants;
	}

	public Class<?> getJavaClass(QueryProcessorContext context) throws QueryException {
		Class<?> javaClass = context.findJavaClass(this.className);
		if (javaClass == null)
			throw new QueryException("Invalid class name: \"" + this.className + "\"");
		return javaClass;
	}

	public boolean isInludeDescendants() {
		return this.inludeDescendants;
	}

	public String toString() {
		return this.className + (this.inludeDescendants ? "" : " no descendants");
	}
}
