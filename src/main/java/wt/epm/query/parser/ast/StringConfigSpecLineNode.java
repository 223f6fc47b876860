package wt.epm.query.parser.ast;

import java.util.List;
import wt.epm.query.QueryException;

public class StringConfigSpecLineNode extends Node {
	private String name;
	private List<AtomNode> params;

	public StringConfigSpecLineNode(String name, List<AtomNode> params) {
		this.name = name;
		this.params = params;
	}

	public String getName() {
		return this.name;
	}

	public List<AtomNode> getParams() {
		return this.params;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
