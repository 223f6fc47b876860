package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public abstract class QueryContainer extends Node {
	public abstract QuerySpecNode getQueryStatement() throws QueryException;
}
