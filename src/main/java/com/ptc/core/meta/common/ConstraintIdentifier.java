package com.ptc.core.meta.common;

public interface ConstraintIdentifier extends Identifier
{
	DefinitionIdentifier getDefinitionIdentifier();

	String getBindingRuleClassname();

	String getEnforcementRuleClassname();
}
