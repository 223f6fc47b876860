package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ElementIdentifier;

public class InstanceBasedAttributeIdentifier extends AbstractAttributeIdentifier
{
	static final long serialVersionUID = 1;

	private final String valueId;

	public InstanceBasedAttributeIdentifier(AttributeTypeIdentifier definition, ElementIdentifier context, String valueId)
	{
		super(definition, context);
		this.valueId = valueId;
	}

	public String getValueId()
	{
		return valueId;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		String other = ((InstanceBasedAttributeIdentifier) obj).valueId;
		return valueId == null ? other == null : valueId.equals(other);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + (valueId == null ? 0 : valueId.hashCode());
	}

	@Override
	public String toString()
	{
		return valueId == null ? super.toString() : super.toString() + "@" + valueId;
	}
}
