package wt.epm.query.parser.ast;

import java.util.List;
import wt.epm.query.QueryException;

public class GroupByNode extends Node {
	private List<ScalarExpNode> items;

	public GroupByNode(List<ScalarExpNode> items) {
		this.items = items;
	}

	public List<ScalarExpNode> getItems() {
		return this.items;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
