package com.ptc.core.meta.type.mgmt.server.impl;

import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCache;

public class AdminTypeDefinitionCache extends AbstractTypeDefinitionCache
{
	private static final AdminTypeDefinitionCache INSTANCE = new AdminTypeDefinitionCache();

	protected AdminTypeDefinitionCache()
	{
	}

	public static TypeDefinitionCache getInstance()
	{
		return INSTANCE;
	}

	protected boolean includesWorkingCopies()
	{
		return true;
	}
}
