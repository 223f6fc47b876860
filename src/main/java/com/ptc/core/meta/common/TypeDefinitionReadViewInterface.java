package com.ptc.core.meta.common;

public interface TypeDefinitionReadViewInterface
{
	boolean isTranslatable();
}
