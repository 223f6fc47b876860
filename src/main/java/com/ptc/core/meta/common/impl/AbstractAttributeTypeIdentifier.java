package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

public abstract class AbstractAttributeTypeIdentifier implements AttributeTypeIdentifier
{
	static final long serialVersionUID = 1;
}
