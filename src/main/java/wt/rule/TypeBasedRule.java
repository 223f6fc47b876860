package wt.rule;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public class TypeBasedRule extends AbstractPersistentRule {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = TypeBasedRule.class.getName();

	public static TypeBasedRule newTypeBasedRule(String name, RuleType ruleType, WTContainerRef containerReference) throws WTException {
		TypeBasedRule rule = new TypeBasedRule();
		rule.initialize(name, ruleType, containerReference);
		return rule;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
