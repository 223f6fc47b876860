package wt.epm.query.pom;

import java.util.List;

import wt.epm.query.QueryException;
import wt.epm.query.pom.impl.POMProcessor;
import wt.epm.query.pom.impl.QuerySpecPOMScope;
import wt.query.QuerySpec;

public class RuleHandlerContext {
	private POMProcessor processor;
	private List parameters;
	private QuerySpec querySpec;
	private String iteratedAlias;
	private int iteratedSelectIndex;
	private QuerySpecPOMScope scope;

	public RuleHandlerContext(POMProcessor processor, List parameters, QuerySpec querySpec, String iteratedAlias, int iteratedSelectIndex,
			QuerySpecPOMScope scope) {
		this.processor = processor;
		this.parameters = parameters;
		this.querySpec = querySpec;
		this.iteratedAlias = iteratedAlias;
		this.iteratedSelectIndex = iteratedSelectIndex;
		this.scope = scope;
	}

	public POMProcessor getProcessor() {
		return this.processor;
	}

	public List getParameters() {
		return this.parameters;
	}

	public QuerySpec getQuerySpec() {
		return this.querySpec;
	}

	public String getIteratedAlias() {
		return this.iteratedAlias;
	}

	public int getIteratedSelectIndex() {
		return this.iteratedSelectIndex;
	}

	public int getFromIndex(String alias) throws QueryException {
		return this.scope.getFromItemIndex(alias);
	}
}
