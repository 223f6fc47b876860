package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public interface ValueConverter {
	public Object convert(Object value) throws QueryException;
}
