package wt.epm.query.parser.ast;

import java.util.List;
import wt.epm.query.QueryException;

public class FromNode extends Node {
	private List<Node> items;

	public FromNode(List<Node> items) {
		this.items = items;
	}

	public List<Node> getItems() {
		return this.items;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
