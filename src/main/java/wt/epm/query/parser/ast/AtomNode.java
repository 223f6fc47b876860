package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;
import wt.epm.query.QueryProcessorContext;

public abstract class AtomNode extends ScalarExpNode {
	public abstract Object getValue(QueryProcessorContext context, ValueConverter converter) throws QueryException;
}
