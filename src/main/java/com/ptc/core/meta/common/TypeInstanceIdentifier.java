package com.ptc.core.meta.common;

public interface TypeInstanceIdentifier extends Identifier
{
	String getPersistenceIdentifier();

	TypeIdentifier getDefinitionIdentifier();

	boolean isInstanceOf(TypeIdentifier type);
}
