package com.ptc.core.meta.descriptor.common;

import com.ptc.core.meta.common.DefinitionIdentifier;

import wt.util.WTException;

public interface DefinitionDescriptorFactory
{
	DefinitionDescriptor get(DefinitionIdentifier definition) throws WTException;
}
