package com.ptc.core.meta.descriptor.common;

import java.util.Locale;

import com.ptc.core.meta.common.DefinitionIdentifier;

import wt.util.WTException;

public interface DefinitionDescriptorFactory
{
	DefinitionDescriptor get(DefinitionIdentifier definition) throws WTException;

	DefinitionDescriptor get(DefinitionIdentifier definition, Object context, Locale locale) throws WTException;
}
