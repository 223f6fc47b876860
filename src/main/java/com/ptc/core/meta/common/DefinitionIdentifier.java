package com.ptc.core.meta.common;

public interface DefinitionIdentifier extends Identifier
{
	String toExternalForm();
}
