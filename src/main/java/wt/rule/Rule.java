package wt.rule;

import wt.util.WTPropertyVetoException;

public interface Rule {

	String getName();

	boolean isEnabled();

	RuleType getRuleType();

	void setDefaultRule(boolean defaultRule) throws WTPropertyVetoException;

	void setContents(String contents) throws WTPropertyVetoException;
}
