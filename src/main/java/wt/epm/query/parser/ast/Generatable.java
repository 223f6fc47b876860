package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public interface Generatable {
	public void generate(Generator generator) throws QueryException;
}
