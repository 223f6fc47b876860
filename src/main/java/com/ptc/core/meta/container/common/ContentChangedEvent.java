package com.ptc.core.meta.container.common;

import java.util.EventObject;

import com.ptc.core.meta.common.AttributeIdentifier;

public class ContentChangedEvent extends EventObject
{
	static final long serialVersionUID = 1;

	private final AttributeIdentifier attributeIdentifier;

	public ContentChangedEvent(AttributeContainer source, AttributeIdentifier attributeIdentifier)
	{
		super(source);
		this.attributeIdentifier = attributeIdentifier;
	}

	public AttributeIdentifier getAttributeIdentifier()
	{
		return attributeIdentifier;
	}
}
