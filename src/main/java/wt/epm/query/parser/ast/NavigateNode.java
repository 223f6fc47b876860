package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class NavigateNode extends Node {
	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
