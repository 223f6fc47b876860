package com.ptc.core.meta.common;

public interface AttributeTypeIdentifier extends Identifier
{
	String getAttributeName();

	TypeIdentifier getContext();

	String toExternalForm();
}
