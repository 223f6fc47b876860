package com.ptc.core.meta.container.common;

import java.util.Map;

import com.ptc.core.meta.common.ConstraintIdentifier;

public class StandardMetaContainerFactory
{
	private static final StandardMetaContainerFactory INSTANCE = new StandardMetaContainerFactory();

	protected StandardMetaContainerFactory()
	{
	}

	public static StandardMetaContainerFactory getInstance()
	{
		return INSTANCE;
	}

	public ConstraintContainer newConstraintContainer(Map<ConstraintIdentifier, ConstraintData> constraints, Map<ConstraintIdentifier, Boolean> enabled)
	{
		return new ConstraintContainer(constraints, enabled);
	}
}
