package com.ptc.core.meta.descriptor.common.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ptc.core.meta.common.DefinitionIdentifier;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptor;

public final class DescriptorCache
{
	private static final Map<DefinitionIdentifier, DefinitionDescriptor> DESCRIPTORS = new ConcurrentHashMap<DefinitionIdentifier, DefinitionDescriptor>();

	private DescriptorCache()
	{
	}

	public static void flush()
	{
		DESCRIPTORS.clear();
	}
}
