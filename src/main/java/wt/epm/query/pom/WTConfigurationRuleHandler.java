package wt.epm.query.pom;

import java.util.List;

import wt.util.WTException;

public interface WTConfigurationRuleHandler {
	public List<? extends Object> process(RuleHandlerContext handlerContext) throws WTException;
}
