package com.ptc.core.meta.common;

public interface AssociationTypeIdentifier extends AttributeTypeIdentifier
{
	TypeIdentifier getTail();
}
