package wt.epm.query.parser.ast;

import java.util.List;
import wt.epm.query.QueryException;

public class SelectNode extends Node {
	private boolean distinct;
	private List<SelectItemNode> selectList;

	public SelectNode(boolean distinct, List<SelectItemNode> selectList) {
		this.distinct = distinct;
		this.selectList = selectList;
	}

	public boolean isDistinct() {
		return this.distinct;
	}

	public List<SelectItemNode> getSelectList() {
		return this.selectList;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
