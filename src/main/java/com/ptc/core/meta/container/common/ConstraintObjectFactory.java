package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.ApplicationIdentifier;
import com.ptc.core.meta.common.ApplicationTypeIdentifier;
import com.ptc.core.meta.common.ElementIdentifier;
import com.ptc.core.meta.common.impl.RuntimeConstraintIdentifier;
import com.ptc.core.meta.common.impl.RuntimeConstraintTypeIdentifier;

public interface ConstraintObjectFactory
{
	RuntimeConstraintTypeIdentifier newRuntimeConstraintTypeIdentifier(int bindingType, String enforcementRuleClassname,
			String attributeName, ApplicationTypeIdentifier application);

	RuntimeConstraintIdentifier newRuntimeConstraintIdentifier(RuntimeConstraintTypeIdentifier definition, ElementIdentifier context,
			ApplicationIdentifier application);
}
