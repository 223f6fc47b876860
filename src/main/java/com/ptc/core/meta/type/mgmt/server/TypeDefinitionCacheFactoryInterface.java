package com.ptc.core.meta.type.mgmt.server;

public interface TypeDefinitionCacheFactoryInterface
{
	TypeDefinitionCache getTypeDefinitionCache();
}
