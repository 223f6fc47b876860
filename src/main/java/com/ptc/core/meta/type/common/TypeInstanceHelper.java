package com.ptc.core.meta.type.common;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeIdentifier;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;

public final class TypeInstanceHelper
{
	private TypeInstanceHelper()
	{
	}

	/** The identifier of the single value of an attribute in a type's default view: every call for one attribute gives an equal one. */
	public static AttributeIdentifier acquireSingleAttributeIdentifier(TypeDefinitionDefaultView view, AttributeTypeIdentifier attribute)
	{
		return new InstanceBasedAttributeIdentifier(attribute, view.getIdentifier(), null);
	}
}
