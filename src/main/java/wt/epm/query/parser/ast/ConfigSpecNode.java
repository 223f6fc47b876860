package wt.epm.query.parser.ast;

import java.util.List;
import wt.epm.query.QueryException;

public class ConfigSpecNode extends Node {
	private AliasNode aliasNode;
	private List<Node> lines;
	private QuerySpecNode queryStatement;

	public ConfigSpecNode(AliasNode aliasNode, List<Node> lines, QuerySpecNode queryStatement) {
		this.aliasNode = aliasNode;
		this.lines = lines;
		this.queryStatement = queryStatement;
	}

	public AliasNode getAliasNode() {
		return this.aliasNode;
	}

	public List<Node> getLines() {
		return this.lines;
	}

	public QuerySpecNode getQueryStatement() {
		return this.queryStatement;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
