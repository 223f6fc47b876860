package com.ptc.core.meta.type.mgmt.server.impl;

import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCacheFactoryInterface;

public class TypeDefinitionCacheFactory implements TypeDefinitionCacheFactoryInterface
{
	public TypeDefinitionCacheFactory()
	{
	}

	public TypeDefinitionCache getTypeDefinitionCache()
	{
		return StandardTypeDefinitionCache.getInstance();
	}
}
