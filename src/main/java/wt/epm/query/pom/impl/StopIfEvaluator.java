package wt.epm.query.pom.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.epm.query.QueryException;
import wt.epm.query.parser.QueryContext;
import wt.epm.query.parser.ast.StopIfNode;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.query.QuerySpec;
import wt.util.WTException;

public class StopIfEvaluator extends AbstractEvaluator {
	private StopIfNode node;
	private Set<List<Object>> stoppedRows = new HashSet<List<Object>>();

	public StopIfEvaluator(POMProcessor processor, StopIfNode node) {
		super(processor);
		this.node = node;
	}

	public void appendFilter(QueryContext context, QuerySpec querySpec) throws QueryException {
		POMProcessor processor = getProcessor();
		ScopeSupport scopeSupport = processor.getScopeSupport();
		QuerySpec stopSpec = (QuerySpec) querySpec.clone();
		scopeSupport.pushScope(this.node, new QuerySpecPOMScope(scopeSupport.getCurrentQuerySpecScope(), stopSpec));
		try {
			processor.appendWhere(this.node.getCondition());
		} finally {
			scopeSupport.popScope();
		}
		this.stoppedRows.clear();
		for (Object row : processor.execute(stopSpec))
			this.stoppedRows.add(rowKey(row));
	}

	public boolean stopIf(Long id, Object result) {
		return this.stoppedRows.contains(rowKey(result));
	}

	private static List<Object> rowKey(Object row) {
		Object[] values = row.getClass().isArray() ? (Object[]) row : new Object[] { row };
		List<Object> key = new ArrayList<Object>(values.length);
		for (Object value : values)
			key.add(value instanceof Persistable ? PersistenceHelper.getObjectIdentifier((Persistable) value) : value);
		return key;
	}

	public void execute(wt.fc.ResultProcessor resultProcessor) throws QueryException {
		throw new QueryException("Stop condition is evaluated only inside a recursion.");
	}
}
