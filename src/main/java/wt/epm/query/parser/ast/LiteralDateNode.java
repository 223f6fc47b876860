package wt.epm.query.parser.ast;

import java.sql.Timestamp;
import wt.epm.query.QueryException;

public class LiteralDateNode extends LiteralNode {
	public LiteralDateNode(Timestamp value) {
		super(value);
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
