package wt.epm.query.parser.ast;

import java.util.List;
import wt.epm.query.QueryException;

public class OrderByNode extends Node {
	private List<OrderByItemNode> items;

	public OrderByNode(List<OrderByItemNode> items) {
		this.items = items;
	}

	public List<OrderByItemNode> getItems() {
		return this.items;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
