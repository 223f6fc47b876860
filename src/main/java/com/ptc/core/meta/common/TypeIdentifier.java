package com.ptc.core.meta.common;

public interface TypeIdentifier extends DefinitionIdentifier
{
	String getTypename();

	boolean isDescendedFrom(TypeIdentifier ancestor);

	String toExternalForm();

	boolean isEquivalentTypeIdentifier(TypeIdentifier other);
}
