package com.ptc.core.meta.common;

import com.ptc.core.lwc.common.view.AttributeDefinitionReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;

import wt.util.WTException;

public class MetaDataHelper
{
	public static Identifier buildIdentifierFromString(String attributeName, String typeName) throws WTException
	{
		TypeDefinitionReadView type = TypeDefinitionServiceHelper.service.getTypeDefView(typeName);
		AttributeDefinitionReadView attribute = (type == null) ? null : type.getAttributeByName(attributeName);
		return (attribute == null) ? null : attribute.getAttributeTypeIdentifier();
	}
}
