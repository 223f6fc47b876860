package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.ApplicationIdentifier;
import com.ptc.core.meta.common.ApplicationTypeIdentifier;
import com.ptc.core.meta.common.ElementIdentifier;
import com.ptc.core.meta.common.impl.RuntimeConstraintIdentifier;
import com.ptc.core.meta.common.impl.RuntimeConstraintTypeIdentifier;

public class StandardConstraintObjectFactory implements ConstraintObjectFactory
{
	private static final StandardConstraintObjectFactory INSTANCE = new StandardConstraintObjectFactory();

	protected StandardConstraintObjectFactory()
	{
	}

	public static ConstraintObjectFactory getInstance()
	{
		return INSTANCE;
	}

	public RuntimeConstraintTypeIdentifier newRuntimeConstraintTypeIdentifier(int bindingType, String enforcementRuleClassname,
			String attributeName, ApplicationTypeIdentifier application)
	{
		return new RuntimeConstraintTypeIdentifier(ConstraintContainer.getBindingRuleClassname(bindingType), enforcementRuleClassname,
				attributeName, application);
	}

	public RuntimeConstraintIdentifier newRuntimeConstraintIdentifier(RuntimeConstraintTypeIdentifier definition, ElementIdentifier context,
			ApplicationIdentifier application)
	{
		return new RuntimeConstraintIdentifier(definition, context, application);
	}
}
