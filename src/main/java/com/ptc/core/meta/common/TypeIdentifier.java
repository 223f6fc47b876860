package com.ptc.core.meta.common;

public interface TypeIdentifier extends DefinitionIdentifier
{
	String getTypename();

	default String getClassnameFromTypename()
	{
		String name = getTypename();
		int start = name.indexOf('|') + 1;
		int end = name.indexOf('|', start);
		return (end < 0) ? name.substring(start) : name.substring(start, end);
	}

	boolean isDescendedFrom(TypeIdentifier ancestor);

	String toExternalForm();

	boolean isEquivalentTypeIdentifier(TypeIdentifier other);

	default TypeInstanceIdentifier newTypeInstanceIdentifier()
	{
		return new com.ptc.core.meta.common.impl.WCTypeInstanceIdentifier(this, null);
	}
}
