package wt.epm.query.pom.impl;

import java.util.List;

import wt.epm.query.QueryException;
import wt.epm.query.pom.RuleHandlerContext;
import wt.epm.query.pom.WTConfigurationRuleHandler;
import wt.util.WTException;

public class ConfigurationRuleEvaluator {
	private WTConfigurationRuleHandler handler;
	private List<Object> params;

	public ConfigurationRuleEvaluator(WTConfigurationRuleHandler handler, List<Object> params) {
		this.handler = handler;
		this.params = params;
	}

	public List<? extends Object> process(RuleHandlerContext handlerContext) throws QueryException {
		try {
			return this.handler.process(handlerContext);
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}

	public List<Object> getParams() {
		return this.params;
	}
}
