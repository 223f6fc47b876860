package com.ptc.core.meta.common;

public interface TypeInstanceIdentifier extends ElementIdentifier
{
	String getPersistenceIdentifier();

	TypeIdentifier getDefinitionIdentifier();

	boolean isInstanceOf(TypeIdentifier type);

	boolean isInitialized();
}
