package com.ptc.core.meta.type.mgmt.server.impl;

import wt.fc.Persistable;

public interface TypeConstraint extends Persistable
{
	WTTypeDefinition getTypeDefinition();

	String getBindingRuleClassName();

	String getEnforcementRuleClassName();
}
