package com.ptc.core.meta.type.mgmt.server.impl;

import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCache;

public class StandardTypeDefinitionCache extends AbstractTypeDefinitionCache
{
	private static final StandardTypeDefinitionCache INSTANCE = new StandardTypeDefinitionCache();

	protected StandardTypeDefinitionCache()
	{
	}

	public static TypeDefinitionCache getInstance()
	{
		return INSTANCE;
	}

	protected boolean includesWorkingCopies()
	{
		return false;
	}
}
