package com.ptc.core.meta.common;

public interface ElementIdentifier extends Identifier
{
	Identifier getDefinitionIdentifier();

	default boolean isEquivalentTypeInstanceIdentifier(ElementIdentifier other)
	{
		return equals(other);
	}
}
