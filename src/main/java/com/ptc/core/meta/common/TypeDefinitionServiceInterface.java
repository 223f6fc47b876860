package com.ptc.core.meta.common;

import wt.util.WTException;

public interface TypeDefinitionServiceInterface
{
	TypeDefinitionReadViewInterface getTypeDefView(TypeIdentifier type) throws WTException;

	AttributeDefinitionReadViewInterface getAttributeDefView(AttributeTypeIdentifier attribute) throws WTException;
}
