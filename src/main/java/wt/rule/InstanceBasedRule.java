package wt.rule;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public class InstanceBasedRule extends AbstractPersistentRule {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = InstanceBasedRule.class.getName();

	public static InstanceBasedRule newInstanceBasedRule(String name, RuleType ruleType, WTContainerRef containerReference) throws WTException {
		InstanceBasedRule rule = new InstanceBasedRule();
		rule.initialize(name, ruleType, containerReference);
		return rule;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
