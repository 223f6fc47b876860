package wt.epm.query.parser.ast;

import java.util.Collection;

import wt.epm.query.parser.QueryContext;

public abstract class Node implements Generatable {
	private QueryContext context;

	public QueryContext getContext() {
		return this.context;
	}

	public void setContext(QueryContext context) {
		this.context = context;
	}

	protected static String getCollectioinSize(Collection<?> collection, String name) {
		return name + "=" + (collection == null ? 0 : collection.size());
	}

	public String toString() {
		return getClass().getSimpleName();
	}
}
