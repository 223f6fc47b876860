package com.ptc.core.meta.common;

public interface AttributeTypeIdentifier extends DefinitionIdentifier
{
	String getAttributeName();

	TypeIdentifier getContext();

	String toExternalForm();
}
