package com.ptc.core.meta.common;

public interface AttributeDefinitionReadViewInterface
{
	AttributeTypeIdentifier getAttributeTypeIdentifier();

	AttributeDefinitionReadViewInterface getTranslatedTextAttribute();
}
