package wt.rule;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface RuleService {

	Rule enableRule(Rule rule) throws WTException;

	Rule disableRule(Rule rule) throws WTException;
}
