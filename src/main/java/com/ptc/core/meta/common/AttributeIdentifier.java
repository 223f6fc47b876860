package com.ptc.core.meta.common;

public interface AttributeIdentifier extends ElementIdentifier
{
	ElementIdentifier getContext();
}
