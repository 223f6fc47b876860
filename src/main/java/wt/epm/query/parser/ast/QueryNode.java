package wt.epm.query.parser.ast;

import wt.epm.query.QueryException;

public class QueryNode extends QueryContainer {
	private QueryContainer queryContainer;
	private ConfigSpecNode configSpec;

	public QueryNode(QueryContainer queryContainer, ConfigSpecNode configSpec) {
		this.queryContainer = queryContainer;
		this.configSpec = configSpec;
	}

	public QuerySpecNode getQueryStatement() throws QueryException {
		return this.queryContainer.getQueryStatement();
	}

	public QueryContainer getQueryContainer() {
		return this.queryContainer;
	}

	public ConfigSpecNode getConfigSpec() {
		return this.configSpec;
	}

	public void generate(Generator generator) throws QueryException {
		generator.generate(this);
	}
}
